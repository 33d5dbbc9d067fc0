/*
 * Launch screen that logs the device into the chat backend without asking for credentials.
 * onCreate records the first-launch time in preferences and, on later launches, sets the AppConst
 * flags from the days elapsed. It then signs in with a login derived from the device id. If
 * sign-in fails, it signs up a new user with default custom data. Both success paths go through
 * loginToChat, which starts CallService with a pending result. onActivityResult then saves the
 * user and opens the ad screen, or shows an error and finishes.
 */
package com.hs.gaycamchat.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.hello.hellochat.activities.BaseActivity;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.services.CallService;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.hello.hellochat.utils.UsersUtils;
import com.hs.gaycamchat.R;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Utils;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText userNameEditText;
    private EditText chatRoomNameEditText;
    /**
     * Carries the user from loginToChat to onActivityResult. It is saved only when CallService
     * reports success.
     */
    private QBUser userForSave;
    private String TAG = LoginActivity.class.getSimpleName();
    /**
     * Defaults to "MEN", so a user created after a failed sign-in gets this value unless a gender
     * button set it first.
     */
    private String gender = "MEN";
    /**
     * Preference key for the first-launch time in epoch milliseconds. The default 0 means nothing
     * has been stored yet.
     */
    private String IS_INIT = "init-date";
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.root_login_activity);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        getSupportActionBar().hide();

        SharedPreferences pref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);


        // On the first launch, only the time is stored and both AppConst flags keep their
        // defaults.
        if(pref.getLong(IS_INIT,0L) == 0L){

            SharedPreferences.Editor editor = pref.edit();

            editor.putLong(IS_INIT,(Calendar.getInstance().getTime().getTime()));
            editor.commit();
        }
        else {
            //일단 비교를 해본다....

            long startTime = pref.getLong(IS_INIT,0L);
            long endTime = Calendar.getInstance().getTime().getTime();

            // Integer division drops partial days. For example, 47 hours is 169,200,000 ms, and
            // dividing by 86,400,000 gives 1. The divisor fits in an int.
            long diffDays = (endTime - startTime)/ (1000 * 60 * 60 * 24);

            if(diffDays >= 2){ //2일이상일때 팝업 띄워준다.
                AppConst.POPUPADVISIBLE = true;
            }
            Log.d("DDD", "DDD : " + (int) pref.getLong("isdayenergy",1L));
            Log.d("DDD", "DDD : " + diffDays);
            // The stored threshold defaults to 1 and is then moved to diffDays + 1. For example,
            // at diffDays 3 it stores 4, so a later launch still at day 3 skips this and day 4
            // triggers it again.
            if( diffDays >= (int) pref.getLong("isdayenergy",1L)){
                AppConst.DAYENERGY = true;

                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("isdayenergy",diffDays + 1L);
                editor.commit();
            }
        }


            // Sign-in runs on every launch, whichever branch above was taken.
            startSignInUser(loginCurrentData());



    }

    /**
     * Shows the signup views and wires the two gender buttons. Each button sets gender before
     * building and signing up a user, since createQBUserWithCurrentData reads that field.
     */
    private void init() {
        showSignupLayout();
        View.OnClickListener gender_btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "MEN";

                startSignUpNewUser(createQBUserWithCurrentData());
            }
        };

        View.OnClickListener gender_FemalebtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "WOMEN";
                startSignUpNewUser(createQBUserWithCurrentData());
            }
        };

        findViewById(R.id.gender_malebtn).setOnClickListener(gender_btnListener);
        findViewById(R.id.gender_femalebtn).setOnClickListener(gender_FemalebtnListener);
    }


    private void startSignInUser(final QBUser newUser) {
        showProgressDialog(R.string.dlg_login_user);
        // Any sign-in error is treated as having no account yet, and signup follows with the
        // current gender value.
        requestExecutor.signInUser(newUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                loginToChat(result);
            }

            @Override
            public void onError(QBResponseException e) {

                // The login dialog is hidden before signup shows its own dialog.
                hideProgressDialog();
                startSignUpNewUser(createQBUserWithCurrentData());
            }
        });
    }


    private void startSignUpNewUser(final QBUser newUser) {
        showProgressDialog(R.string.dlg_creating_new_user);
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // A failed signup ends the activity after the toast, with no retry.
                        hideProgressDialog();
                        Toaster.longToast(R.string.sign_up_error);
                        finish();
                    }
                }
        );
    }

    private void loginToChat(final QBUser qbUser) {
        // The user from the server is given the fixed chat password again before CallService
        // receives it.
        qbUser.setPassword("<CHAT_PASSWORD>");
        userForSave = qbUser;
        startLoginService(qbUser);
    }

    private void startOpponentsActivity() {
        // Goes through the ad screen with isfirst set, so MainActivity opens after the ad. finish
        // removes this screen from the back stack.
        Intent intent = new Intent(LoginActivity.this, AdInterstitialActivity.class);
        intent.putExtra("isfirst", true);
        startActivity(intent);
        finish();
    }

    private void saveUserData(QBUser qbUser) {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.save("current_room_name", "livetalk");
        sharedPrefsHelper.saveQbUser(qbUser);
    }



    private QBUser loginCurrentData() {
        QBUser qbUser = new QBUser();

        // The login is the device id plus an app code, so the same device maps to the same account
        // on each launch. It must match the login built in createQBUserWithCurrentData.
        qbUser.setLogin(getCurrentDeviceId() + getString(R.string.LOGIN_CHAT_CODE));
        qbUser.setPassword("<CHAT_PASSWORD>");
        Log.d("XX", "XX : " + qbUser);
        return qbUser;
    }


    private QBUser createQBUserWithCurrentData() {
        // The locale's country code is stored with an "N" prefix; for example, "US" becomes "NUS".
        String countryCode = getResources().getConfiguration().locale.getCountry();
        QBUser qbUser = new QBUser();
        JSONObject userCustomdata = new JSONObject();
        try {
            userCustomdata.put(AppConst.USERCUSTOMDATA_GENDER, gender);
            userCustomdata.put(AppConst.USERCUSTOMDATA_ISADS, "true");
            userCustomdata.put(AppConst.USERCUSTOMDATA_POINT, "AG5");
            userCustomdata.put(AppConst.USERCUSTOMDATA_NATION, "N"+countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The custom data is sent as one serialized JSON string whose keys come from AppConst.
        qbUser.setCustomData(userCustomdata.toString());
        qbUser.setFullName("livetalk");
        qbUser.setLogin(getCurrentDeviceId() + getString(R.string.LOGIN_CHAT_CODE));
        qbUser.setPassword("<CHAT_PASSWORD>");
        Log.d("XXXXX", "XXX + " + qbUser);
        return qbUser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is compared to LOGIN_RESULT_CODE, the same value passed as the request code
        // to createPendingResult. Other results are ignored.
        if (resultCode == CallService.LOGIN_RESULT_CODE) {
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");
            if (isLoginSuccess) {
                // The user is saved before the next screen starts, and the dialog is hidden last.
                saveUserData(userForSave);
                startOpponentsActivity();
                hideProgressDialog();
            } else {
                Log.d("XXX", "error : " + errorMessage);
                hideProgressDialog();
                Toaster.longToast(getString(R.string.login_chat_login_error) + errorMessage);
                finish();
            }
        }
    }


    /**
     * Signs in an existing user. On success, it either deletes that account or continues to the ad
     * screen, depending on deleteCurrentUser.
     */
    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {

            requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser result, Bundle params) {
                    hideProgressDialog();
                    if (deleteCurrentUser) {
                        removeAllUserData(result);
                    } else {
                        startOpponentsActivity();
                    }
                }

                @Override
                public void onError(QBResponseException responseException) {
                    hideProgressDialog();
                    Toaster.longToast(R.string.sign_up_error);
                }
            });

    }

    private void removeAllUserData(final QBUser user) {
        // Deletes the account on the server by id. Local user data is cleared only after the
        // server reports success.
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                UsersUtils.removeUserData(getApplicationContext());
            }

            @Override
            public void onError(QBResponseException e) {
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }

    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, CallService.class);
        // createPendingResult routes CallService's reply back into onActivityResult of this
        // activity.
        PendingIntent pendingIntent = createPendingResult(CallService.LOGIN_RESULT_CODE, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }


    private String getCurrentDeviceId() {
        // The device id is the stable part of the login built for both sign-in and signup.
        return Utils.generateDeviceId(this);
    }

    /**
     * Replaces the intro view with the login view and its background.
     */
    private void showSignupLayout() {
        findViewById(R.id.login_view).setVisibility(View.VISIBLE);
        findViewById(R.id.login_background).setVisibility(View.VISIBLE);
        findViewById(R.id.login_intro).setVisibility(View.GONE);

    }
}
