/*
 * Signs a device-bound account in to the chat backend, or signs one up with a chosen gender, then
 * hands the user to a login service. onCreate first stores the first-launch time or sets the
 * popup-ad flag, then tries to sign in with a login built from the device id. A failed sign-in
 * shows gender buttons, and a tap signs up a new user with profile JSON in custom data. Either
 * path ends in loginToChat, which keeps the user in userForSave and starts CallService. The
 * service's reply arrives in onActivityResult, which saves the user and moves on, or reports the
 * error and closes.
 */
package com.hello.hellochat.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.hello.hellochat.R;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.services.CallService;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.hello.hellochat.utils.UsersUtils;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.helper.Utils;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText chatRoomNameEditText;
    private EditText userNameEditText;
    private QBUser userForSave;
    private String TAG = LoginActivity.class.getSimpleName();
    /**
     * Set by whichever gender button was tapped, before createQBUserWithCurrentData reads it into
     * the custom data.
     */
    private String gender ="MEN";
    /**
     * Preferences key for the first-launch time in epoch milliseconds; a stored 0 or a missing key
     * means it has not been recorded yet.
     */
    private String IS_INIT= "init-date";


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

        // The preferences file is named after the app name string resource.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // getLong falls back to 0 when the key is absent, so this branch runs only on the first
        // launch and records the current time.
        if(prefs.getLong(IS_INIT, 0) == 0){
            SharedPreferences.Editor editor = prefs.edit();

            editor.putLong(IS_INIT,Calendar.getInstance().getTime().getTime());
            editor.commit();
        }else {
            // Popup ads become visible once two days have passed since the first launch
            Long startTime = prefs.getLong(IS_INIT, 0);
            long difference = Calendar.getInstance().getTime().getTime() - startTime;
            // Integer division gives whole days, e.g. 190,000,000 ms / 86,400,000 = 2, which sets
            // the flag, while 172,799,999 ms gives 1 and leaves it unchanged.
            long Days = difference / (1000 * 60 * 60 * 24);
            if(Days>= 2)
                AppConst.POPUPADVISIBLE =true;

        }

        // Sign-in is tried on every create; the sign-up layout appears only when it fails, through
        // init in the error callback.
        startSignInUser(loginCurrentData());
    }

    /**
     * Each listener sets gender before building the user, because createQBUserWithCurrentData
     * reads that field rather than taking a parameter.
     */
    private void init(){
        showSignupLayout();
        View.OnClickListener gender_btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = "MEN";
                startSignUpNewUser(createQBUserWithCurrentData());
            }
        };
        View.OnClickListener gender_FemalebtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = "WOMEN";
                startSignUpNewUser(createQBUserWithCurrentData());
            }
        };
        findViewById(R.id.gender_malebtn).setOnClickListener(gender_btnListener);
        findViewById(R.id.gender_femalebtn).setOnClickListener(gender_FemalebtnListener);
    }
    private void startSignInUser(final QBUser newUser) {
        showProgressDialog(R.string.dlg_login_user);

        // On success the user goes to chat login, migrating tag data first when needed; on any
        // error the device is treated as having no account yet.
        requestExecutor.signInUser(newUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                Log.d("KKK","KKK : "+result.getCustomData());
                Log.d("KKK","KKK : "+result.getTags());
                // Move profile data stored in tags into custom data
                if(result.getCustomData() == null && result.getTags() != null) {
                    // Reads tags at indexes 1 to 4, so at least five tags are expected; index 0 is
                    // not copied.
                    StringifyArrayList<String> userTags = result.getTags();
                    JSONObject userCustomdata = new JSONObject();
                    try {
                        userCustomdata.put("user_gender", userTags.get(1));
                        userCustomdata.put("user_isads", userTags.get(2));
                        userCustomdata.put("user_point", userTags.get(3));
                        userCustomdata.put("user_nation", userTags.get(4));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StringifyArrayList<String> dumuserTags = new StringifyArrayList<String>();
                    // Tags are replaced with an empty list and custom data is filled, so the
                    // migration condition no longer holds on later sign-ins.
                    result.setTags(dumuserTags);
                    result.setCustomData(userCustomdata.toString());
                    // The password is cleared only on the object sent in the update; loginToChat
                    // sets it again before the chat login.
                    result.setPassword(null);
                    requestExecutor.updateInUser(result, new QBEntityCallbackImpl<QBUser>() {
                        @Override
                        public void onSuccess(QBUser userFromRest, Bundle params) {
                            Log.d("XXX","success");
                            loginToChat(userFromRest);
                        }

                        @Override
                        public void onError(QBResponseException responseException) {
                            Toaster.longToast(R.string.sign_in_error_with_error);                                    finish();

                        }
                    });
                }else {
                    loginToChat(result);
                }

            }

            @Override
            public void onError(QBResponseException e) {
                // Hides the sign-in progress and shows the gender buttons so a new account can be
                // created.
                hideProgressDialog();
                init();
            }
        });
    }

    /**
     * A successful sign-up goes straight to chat login without a separate sign-in; a failure shows
     * a toast and closes the activity.
     */
    private void startSignUpNewUser(final QBUser newUser) {
        showProgressDialog(R.string.dlg_creating_new_user);
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        hideProgressDialog();
                        Toaster.longToast(R.string.sign_up_error);
                        finish();

                    }
                }
        );
    }


    private void loginToChat(final QBUser qbUser) {
        Log.d("DDDDD","DD : "+qbUser);
        // The password is set again because the user object passed in came back from the server.
        qbUser.setPassword("<qb_user_password>");
        // Kept for onActivityResult, since the service's login result arrives later and without
        // the user.
        userForSave = qbUser;
        startLoginService(qbUser);

    }



    private void startOpponentsActivity() {
        // Starts AdInterstitialActivity with isfirst set, then finishes so Back does not return to
        // login.
        Intent intent = new Intent(this,AdInterstitialActivity.class);
        intent.putExtra("isfirst", true);
        startActivity(intent);
        finish();
    }

    /**
     * Stores a fixed room name and the user, which are read after this activity closes.
     */
    private void saveUserData(QBUser qbUser) {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.save("current_room_name", "livetalk");
        sharedPrefsHelper.saveQbUser(qbUser);
    }



    /**
     * Uses the same login rule as createQBUserWithCurrentData, so a device signs in to the account
     * it created: device id plus the suffix resource, or a fixed login under the admin package
     * name.
     */
    private QBUser loginCurrentData() {
        QBUser qbUser = new QBUser();
        if(getPackageName().equals("com.hello.helloadmin"))
            qbUser.setLogin("helloadmin");
        else
            qbUser.setLogin(getCurrentDeviceId() + getString(R.string.LOGIN_CHAT_CODE));
        qbUser.setPassword("<qb_user_password>");

        Log.d("XX","XX : "+qbUser);
        return qbUser;
    }

    private QBUser createQBUserWithCurrentData() {
        // The country code comes from the current locale, e.g. "US", stored below as "NUS".
        String countryCode = getResources().getConfiguration().locale.getCountry();

        QBUser qbUser = new QBUser();
        JSONObject userCustomdata = new JSONObject();
        try {
                userCustomdata.put("user_gender", gender);
                userCustomdata.put("user_isads", "true");
                // Points carry a "P" prefix, e.g. "P100" when INIT_POINT is 100;
                // LastConversationListAdapter strips it before parsing.
                userCustomdata.put("user_point", "P"+AppConst.INIT_POINT);
                userCustomdata.put("user_nation", "N"+countryCode);
            } catch (JSONException e) {
                e.printStackTrace();
        }
        qbUser.setCustomData(userCustomdata.toString());
        qbUser.setFullName("livetalk");

        if(getPackageName().equals("com.hello.helloadmin"))
            qbUser.setLogin("helloadmin");
        else
            qbUser.setLogin(getCurrentDeviceId() + getString(R.string.LOGIN_CHAT_CODE));
        qbUser.setPassword("<qb_user_password>");
        Log.d("XXXXX","XXX + "+qbUser);

        return qbUser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The service's PendingIntent delivers LOGIN_RESULT_CODE as the result code; any other
        // result is ignored here.
        if (resultCode==CallService.LOGIN_RESULT_CODE){
            // A missing extra counts as failure.
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");

            if (isLoginSuccess) {
                // userForSave was set in loginToChat before the service started.
                saveUserData(userForSave);
                startOpponentsActivity();

                hideProgressDialog();
            } else {
                Log.d("XXX","error : "+errorMessage);
                hideProgressDialog();
                Toaster.longToast(getString(R.string.login_chat_login_error) + errorMessage);
                finish();
            }
        }
    }

    /**
     * Signs the user in, then either deletes that account on the server or opens the next
     * activity, chosen by deleteCurrentUser.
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
        // Deletes the account on the server by id; local data is cleared only after the deletion
        // succeeds, and a failure only shows a toast.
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
        // createPendingResult routes the service's reply to this activity's onActivityResult.
        PendingIntent pendingIntent = createPendingResult(CallService.LOGIN_RESULT_CODE, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }



    private String getCurrentDeviceId() {
        return Utils.generateDeviceId(this);
    }

    /**
     * Swaps the intro view for the sign-up views.
     */
    private void showSignupLayout() {
        findViewById(R.id.login_view).setVisibility(View.VISIBLE);
        findViewById(R.id.login_background).setVisibility(View.VISIBLE);
        findViewById(R.id.login_intro).setVisibility(View.GONE);

    }



}
