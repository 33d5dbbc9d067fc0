/*
 * Shows the chat app's settings screen for the signed-in chat user and turns each tap into a local
 * preference change, a remote user update, an ad or a store purchase. onCreate reads the user's
 * custom-data JSON into cached strings, binds the in-app billing service, loads a rewarded video
 * ad and wires every section's click listener. Gender, point and ad-removal changes are written
 * into the same user object's custom data and sent through requestExecutor.updateInUser, which is
 * why onResume can re-read them from that object. Push on/off is kept in SharedPreferences and
 * mirrored to a "pushCheck" custom object. Buy and onActivityResult share request code 1001, so a
 * completed purchase flips "user_isads" and closes the screen.
 */
package com.hello.hellochat.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.hello.hellochat.R;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.util.IabHelper;
import com.hello.hellochat.util.IabResult;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the rewarded-video listener, so ad callbacks such as onRewarded arrive on this
 * activity and add points to the same cached user.
 */
public class SettingActivity extends BaseActivity implements RewardedVideoAdListener {

    /**
     * Preferences file "PrefName", holding the flags isPushNoti (default true), isappGender and
     * isappReview (both default false).
     */
    public SharedPreferences sharedPreferences;
    /**
     * Billing helper whose setup runs in InappInit; onActivityResult gives it the first chance to
     * handle a purchase result.
     */
    IabHelper mHelper;
    /**
     * Set by mServiceConn when the billing service connects and reset to null on disconnect; Buy
     * and AlreadyPurchaseItems call through it, and any exception there is only printed.
     */
    IInAppBillingService mService;
    /**
     * Records the product id last passed to Buy from the ad-removal dialog.
     */
    public String id_itemContent = null;
    /**
     * User from the chat service session; every remote update edits this same object's custom data
     * before sending it.
     */
    QBUser currentUser;
    /**
     * Created lazily in onRewarded and reused on later rewards.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout cash_Section, cash_Store_Section, push_Section,gender_change_Section;
    private RelativeLayout cash_video_ads, ads_delete_Section, app_support_Section, account_delete_Section, apptest_Section;
    private TextView cashPointText;

    private String userSn = null;
    /**
     * Cached values from the user's custom-data JSON, refreshed in onCreate and onResume;
     * getuser_point holds only the digits, with pointPrefix() stripped.
     */
    private String getuser_gender = null;
    private String getuser_isads = null;
    private String getuser_point = null;
    private String getuser_nation = null;

    //Ads 관련 Video
    private RewardedVideoAd mAd;
    /**
     * Push switch; its checked state always follows the isPushNoti preference rather than the
     * touch itself.
     */
    private Switch  switch_btn;

    /**
     * Returns the setting_view layout as the anchor view the base class asks for.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.setting_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Registers this screen in the shared list, so the account-delete success path finishes it
        // along with the other listed screens.
        mainActivities().add(this);
        //=======================================================================
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        // Listener is set before the first load so the closed and rewarded callbacks reach this
        // activity.
        mAd.setRewardedVideoAdListener(this);

        // Starts loading early so an ad is more likely to be ready when cash_video_ads is tapped.
        loadRewardedVideoAd();
        //=======================================================================

        currentUser = QBChatService.getInstance().getUser();
        // Without a session user, nothing below can run; the activity closes right after the
        // toast.
        if (currentUser == null) {
            Toaster.longToast(R.string.network_error);
            // Clearing the connection makes onDestroy skip unbindService, since InappInit was
            // never reached on this path.
            mServiceConn = null; // never bound
            finish();
            return;
        }

        // A missing key throws JSONException, which is only printed, so any of the cached strings
        // can stay null.
        try {
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            // Strips the prefix so the value can be parsed as an integer later; for example, a
            // stored "P120" becomes "120".
            getuser_point = currentUser_jsonobject.getString("user_point").replace(pointPrefix(), "");
            getuser_nation = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX", "XXX : " + currentUser_jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //==============================
        // 인앱 결제 설정
        //==============================
        InappInit();


        // Chatting main header
        //
        final ActionBar mActionBar = getSupportActionBar();
        // Replaces the default action bar content with the store_toolbar layout, hiding title,
        // home and up affordances.
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View actionbar = mInflater.inflate(R.layout.store_toolbar, null);
        mActionBar.setCustomView(actionbar);
        // Zero content insets let the custom view span the full toolbar width.
        Toolbar parent = (Toolbar) actionbar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        //
        // Chatting main header
        View.OnClickListener exit_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        // Two separate views share one exit handler that simply finishes this screen.
        findViewById(R.id.chatexit_store).setOnClickListener(exit_btn);
        findViewById(R.id.chatexitbtn_store).setOnClickListener(exit_btn);

        // Same preferences file and mode as the gender-change and review flags below rely on.
        sharedPreferences = getSharedPreferences("PrefName",MODE_PRIVATE);

        cash_Section = (RelativeLayout) findViewById(R.id.cash_section);
        cash_Store_Section = (RelativeLayout) findViewById(R.id.cash_store_section);
        cashPointText = (TextView) findViewById(R.id.cash_point);

        push_Section = (RelativeLayout) findViewById(R.id.push_section);
        switch_btn = (Switch) findViewById(R.id.push_switch_btn);

        gender_change_Section = (RelativeLayout) findViewById(R.id.gender_change_section);

        cash_video_ads = (RelativeLayout) findViewById(R.id.cash_video_ads);
        apptest_Section = (RelativeLayout) findViewById(R.id.apptest_section);
        ads_delete_Section = (RelativeLayout) findViewById(R.id.adsdelete_section);
        app_support_Section = (RelativeLayout) findViewById(R.id.app_support_section);
        account_delete_Section = (RelativeLayout) findViewById(R.id.account_delete_section);

        //충전
        if (cash_Section != null) {
            // This section and cash_Store_Section both open CashPointActivity.
            cash_Section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingActivity.this, CashPointActivity.class);
                    SettingActivity.this.startActivity(intent);
                }
            });
        }

        //충전
        if (cash_Store_Section != null) {
            cash_Store_Section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingActivity.this, CashPointActivity.class);
                    SettingActivity.this.startActivity(intent);
                }
            });
        }

        //포인트 설정
        if (cashPointText != null) {
            // Shows the point count without its prefix; onResume sets it again after returning
            // from other screens.
            cashPointText.setText(getuser_point);
        }

        if (switch_btn != null) {
            // Push defaults to on when the key has never been written.
            Boolean isPushNoti = sharedPreferences.getBoolean("isPushNoti", true);
            if (isPushNoti) {
                switch_btn.setChecked(true);
            } else {
                switch_btn.setChecked(false);
            }
        }

        //푸시 알림 설정
        if (push_Section != null) {
            // The listener sits on the switch itself but is only attached when push_Section
            // exists; push_Section's own click forwards here.
            switch_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Decides from the stored flag, not from the switch state, so each click flips
                    // the preference exactly once.
                    Boolean isPushNoti = sharedPreferences.getBoolean("isPushNoti", true);
                    // When push was on, this branch turns it off locally first and then mirrors
                    // false to the server.
                    if (isPushNoti) {
                        editor.putBoolean("isPushNoti", false);
                        switch_btn.setChecked(false);
                        // Looks up this user's "pushCheck" records by userId before deciding
                        // whether to update or create one.
                        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                        requestBuilder.or("userId", currentUser.getId());
                        // The dialog is hidden in every success and error callback of the nested
                        // requests.
                        showProgressDialog(R.string.dlg_ad_loading);
                        QBCustomObjects.getObjects("pushCheck", requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
                            @Override

                            public void onSuccess(final ArrayList<QBCustomObject> customObjects, Bundle params) {
                                // 푸시 설정 레코드 확인후 없으면 생성 있으면 업데이트
                                Log.d("XXXX", "XXX : " + customObjects);
                                // An existing record is overwritten in place, using the id of the
                                // first result; any further matches are left untouched.
                                if (customObjects.size() > 0) {
                                    QBCustomObject record = new QBCustomObject("pushCheck");
                                    HashMap<String, Object> fields = new HashMap<>();
                                    fields.put("ispush", false);
                                    fields.put("userId", currentUser.getId());
                                    record.setFields(fields);
                                    // Setting the custom object id makes updateObject target that
                                    // record instead of creating a new one.
                                    record.setCustomObjectId(customObjects.get(0).getCustomObjectId().toString());

                                    QBCustomObjects.updateObject(record).performAsync(new QBEntityCallback<QBCustomObject>() {
                                        @Override
                                        public void onSuccess(QBCustomObject object, Bundle params) {

                                            Log.i("XXX", "onSuccess : " + object);
                                            hideProgressDialog();
                                        }

                                        @Override
                                        public void onError(QBResponseException errors) {
                                            Log.d("XXX", "onError : " + errors);
                                            hideProgressDialog();
                                        }
                                    });
                                } else {
                                    // No record yet for this user, so one is created with ispush
                                    // false.
                                    QBCustomObject newRecord = new QBCustomObject("pushCheck");
                                    HashMap<String, Object> fields = new HashMap<>();
                                    fields.put("ispush", false);
                                    fields.put("userId", currentUser.getId());
                                    newRecord.setFields(fields);
                                    QBCustomObjects.createObject(newRecord).performAsync(new QBEntityCallback<QBCustomObject>() {
                                        @Override
                                        public void onSuccess(QBCustomObject object, Bundle params) {
                                            Log.i("XXX", "onSuccess : " + object);
                                            hideProgressDialog();
                                        }

                                        @Override
                                        public void onError(QBResponseException errors) {
                                            Log.d("XXX", "onError : " + errors);
                                            hideProgressDialog();
                                        }
                                    });
                                }

                            }

                            // A failed lookup leaves the local preference already flipped; only a
                            // toast reports the network error.
                            @Override
                            public void onError(QBResponseException errors) {
                                hideProgressDialog();
                                Toaster.longToast(R.string.network_error);
                            }
                        });
                    } else {
                        // Mirror of the branch above with ispush true, taken when push was off.
                        editor.putBoolean("isPushNoti", true);
                        switch_btn.setChecked(true);
                        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                        requestBuilder.or("userId", currentUser.getId());
                        showProgressDialog(R.string.dlg_ad_loading);
                        // Same lookup-then-update-or-create sequence as the off branch.
                        QBCustomObjects.getObjects("pushCheck", requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
                            @Override

                            public void onSuccess(final ArrayList<QBCustomObject> customObjects, Bundle params) {
                                // 푸시 설정 레코드 확인후 없으면 생성 있으면 업데이트
                                Log.d("XXXX", "XXX : " + customObjects);
                                // Updates the first matching record with ispush true.
                                if (customObjects.size() > 0) {
                                    QBCustomObject record = new QBCustomObject("pushCheck");
                                    HashMap<String, Object> fields = new HashMap<>();
                                    fields.put("ispush", true);
                                    fields.put("userId", currentUser.getId());
                                    record.setFields(fields);
                                    record.setCustomObjectId(customObjects.get(0).getCustomObjectId().toString());

                                    QBCustomObjects.updateObject(record).performAsync(new QBEntityCallback<QBCustomObject>() {
                                        @Override
                                        public void onSuccess(QBCustomObject object, Bundle params) {

                                            Log.i("XXX", "onSuccess : " + object);
                                            hideProgressDialog();
                                        }

                                        @Override
                                        public void onError(QBResponseException errors) {
                                            Log.d("XXX", "onError : " + errors);
                                            hideProgressDialog();
                                        }
                                    });
                                } else {
                                    QBCustomObject newRecord = new QBCustomObject("pushCheck");
                                    HashMap<String, Object> fields = new HashMap<>();
                                    fields.put("ispush", true);
                                    fields.put("userId", currentUser.getId());
                                    newRecord.setFields(fields);
                                    QBCustomObjects.createObject(newRecord).performAsync(new QBEntityCallback<QBCustomObject>() {
                                        @Override
                                        public void onSuccess(QBCustomObject object, Bundle params) {
                                            Log.i("XXX", "onSuccess : " + object);
                                            hideProgressDialog();
                                        }

                                        @Override
                                        public void onError(QBResponseException errors) {
                                            Log.d("XXX", "onError : " + errors);
                                            hideProgressDialog();
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onError(QBResponseException errors) {
                                hideProgressDialog();
                                Toaster.longToast(R.string.network_error);
                            }
                        });

                    }

                    // Runs synchronously right after the requests are queued, so the new flag is
                    // stored before any server reply arrives.
                    editor.commit();
                }
            });

            // Tapping anywhere on the row behaves like tapping the switch.
            push_Section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callOnClick runs the switch's listener without a real touch event.
                    switch_btn.callOnClick();
                }
            });
        }

        //성별 변경은 한번만 할 수 있다
        Boolean isGenderChange = sharedPreferences.getBoolean("isappGender", false);
        // Gender may be changed only once: after a successful update the flag set in
        // showGenderPicker hides this row on every later visit.
        if(isGenderChange){
           gender_change_Section.setVisibility(View.GONE);
        }else {
            //성별 변경
            if (gender_change_Section != null) {
                // The listener is attached only while the flag is still false.
                gender_change_Section.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGenderPicker();
                    }
                });
            }
        }


        // Tapping shows the rewarded video if one has loaded; points are granted later in
        // onRewarded, not here.
        if (cash_video_ads != null) {
            cash_video_ads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isLoaded stays false until the load started in loadRewardedVideoAd finishes,
                    // so early taps get the ads_lack toast.
                    if (mAd.isLoaded()) {
                        mAd.show();
                    } else {
                        Toaster.longToast(R.string.ads_lack);
                    }
                }
            });
        }

        // 어플 리뷰 설정
        apptest_Section.setVisibility(View.GONE);
        // The review row is set to GONE just above, but its listener is still attached here.
        if (apptest_Section != null) {
            apptest_Section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor is final because the store branch below commits through it.
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Reads the review flag, not the push flag, despite the local variable name.
                    Boolean isPushNoti = sharedPreferences.getBoolean("isappReview", false);
                    // Already reviewed: only a confirm dialog appears and no points are added.
                    if (isPushNoti) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SettingActivity.this);
                        alert.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setMessage(R.string.chat_report);
                        alert.show();
                    } else {
                        // 스토어로 이동한다.
                        try {
                            // Tries the store app's market scheme first and falls back to the web
                            // store page when no app can handle it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e1) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        // The flag is committed before the point update, so the reward branch runs
                        // at most once per installation even if the update fails.
                        editor.putBoolean("isappReview", true);
                        editor.commit();

                        // Parses the cached digits; for example, "120" plus AppConst.REWARD_REVIEW
                        // is written back as pointPrefix() followed by the sum.
                        Integer point = Integer.parseInt(getuser_point);
                        point += AppConst.REWARD_REVIEW;

                        try {
                            // Edits the existing custom data so other keys such as user_gender and
                            // user_isads are kept.
                            JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                            userCustomdata.put("user_point", pointPrefix() + point.toString());
                            currentUser.setCustomData(userCustomdata.toString());
                            // The password is cleared on the user object before it is sent with
                            // the update.
                            currentUser.setPassword(null);

                            showProgressDialog(R.string.dlg_point_user);
                            // Only the progress dialog reacts to success; the new point value is
                            // shown when onResume re-reads the user object.
                            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {

                                @Override
                                public void onSuccess(QBUser result, Bundle params) {
                                    hideProgressDialog();
                                }

                                @Override
                                public void onError(QBResponseException responseException) {
                                    Log.d("XXX ", "XXX : " + responseException);
                                    Toaster.longToast(R.string.update_error);
                                    hideProgressDialog();
                                }
                            });
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            });
        }

        // Unlike most sections, this listener is attached without a null check on the view.
        ads_delete_Section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "false" in user_isads means ads are already removed, so only a notice is shown
                // and no purchase starts.
                if (getuser_isads.equals("false")) {
                    Toaster.longToast(R.string.ads_remove_confirm);
                } else {
                    // The dialog cannot be cancelled by touching outside; only OK starts the
                    // purchase, while No just closes it.
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(SettingActivity.this);
                    alert_confirm.setMessage(getString(R.string.ads_remove)).setCancelable(false).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The product id comes from a string resource and is both
                                    // saved in id_itemContent and passed to Buy.
                                    id_itemContent = getString(R.string.shufflepoint_1);
                                    Buy(getString(R.string.shufflepoint_1));
                                }
                            }).setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert = alert_confirm.create();
                    alert.show();
                }
            }
        });

        //메일 문의하기
        if (app_support_Section != null) {
            // Builds a support mail that carries the user's id, login and device details for the
            // reply.
            app_support_Section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_mail_subject)+getString(R.string.app_name));
                    // The leading blank lines leave room for the user's message above the dashed
                    // block of diagnostic fields.
                    intent.putExtra(Intent.EXTRA_TEXT,  "\n\n\n\n\n\n\n\n\n\n------------------------------------------------\n"
                            + getString(R.string.setting_mail_text)
                            +"\nuser-id : " + currentUser.getId()
                            +"\nuser-login : " + currentUser.getLogin()
                            +"\nuser-sdk : " + Build.VERSION.SDK_INT
                            + "\nuser-device : " + Build.DEVICE
                            + "\nuser-model : " + Build.MODEL +
                            "\n------------------------------------------------\n");
                    // EXTRA_EMAIL expects an array of addresses, here the single support address
                    // from resources.
                    String[] address = { getString(R.string.support_email) };
                    intent.putExtra(Intent.EXTRA_EMAIL, address);

                    SettingActivity.this.startActivity(intent);
                }
            });
        }

        //회원 탈퇴
        account_delete_Section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account deletion is confirmed in a dialog that cannot be cancelled by an outside
                // touch.
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(SettingActivity.this);
                alert_confirm.setMessage(getString(R.string.account_delete_confirm)).setCancelable(false).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'YES'
                                requestExecutor.deleteCurrentUser(currentUser.getId(), new QBEntityCallback<Void>() {
                                            // After the server deletes the user, the login screen
                                            // is opened and every registered screen is closed.
                                            @Override
                                            public void onSuccess(Void aVoid, Bundle bundle) {
                                                // loginActivity() is a hook, so a subclass can
                                                // choose which sign-in screen is opened.
                                                Intent intent = new Intent(SettingActivity.this, loginActivity());
                                                // CLEAR_TOP and NO_HISTORY, plus the "exit" extra,
                                                // are passed to the login screen, which decides how
                                                // to use them.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                intent.putExtra("exit", true);
                                                SettingActivity.this.startActivity(intent);

                                                // Finishes every activity in the shared list,
                                                // including this one, which onCreate registered.
                                                for (int i = 0; i < mainActivities().size(); i++) {
                                                    mainActivities().get(i).finish();
                                                }
                                            }

                                            @Override
                                            public void onError(QBResponseException e) {
                                                Toaster.longToast(R.string.sign_up_error);
                                            }
                                        }
                                );
                            }
                        }).setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                            }
                        });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            }

        });


    }


    /**
     * Re-parses the same user object on each resume, so point changes made through it on this or
     * other screens appear in cashPointText.
     */
    @Override
    protected void onResume(){
        super.onResume();
        try {
            // currentUser is read here without a null check.
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            getuser_point = currentUser_jsonobject.getString("user_point").replace(pointPrefix(), "");
            getuser_nation = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX", "XXX : " + currentUser_jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //포인트 설정
        cashPointText.setText(getuser_point);
    }

    /**
     * Opens a two-choice gender picker; confirming sends the new gender and, once the server
     * accepts it, locks further changes.
     */
    private void showGenderPicker () {
        final Dialog ageDialog = new Dialog(this);
        ageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ageDialog.setContentView(R.layout.dialog);

        Button okBtn = (Button) ageDialog.findViewById(R.id.birthday_btn_ok);
        Button cancelBtn = (Button) ageDialog.findViewById(R.id.birthday_btn_cancel);
        final NumberPicker np = (NumberPicker) ageDialog.findViewById(R.id.birthdayPicker);

        // Index 0 is male and index 1 is female; the picker range 0..1 below follows this array's
        // length.
        final String[] arrayPicker ={getString(R.string.login_select_gender_male),getString(R.string.login_select_gender_female)} ;
        // setDisplayedValues needs the min and max range to match the array length, so the range
        // is set first.
        np.setMinValue(0);
        np.setMaxValue(arrayPicker.length -1);
        np.setDisplayedValues(arrayPicker);

        // Recolors the picker's divider line to white through reflection.
        setDividerColor(np,getResources().getColor(android.R.color.white));
        // The change listener is empty; the value is read only when OK is pressed.
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, value 1 selects the female label, which maps to "WOMEN" below.
                int pos = np.getValue();
                String genderString  = arrayPicker[pos];

                // Compares against the localized label to map the choice onto the stored codes
                // "MEN" or "WOMEN".
                if (genderString .equals(getString(R.string.login_select_gender_male))) {
                    genderString  = "MEN";
                } else {
                    genderString  = "WOMEN";
                }

                try {
                    // Only user_gender is replaced; the rest of the custom data is kept.
                    JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                    userCustomdata.put("user_gender", genderString);
                    currentUser.setCustomData(userCustomdata.toString());
                    currentUser.setPassword(null);

                    showProgressDialog(R.string.dlg_gender_user);
                    // The one-time lock is written only in onSuccess, so a failed update leaves
                    // the row available for another try.
                    requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {

                        @Override
                        public void onSuccess(QBUser result, Bundle params) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // With this flag true, onCreate hides gender_change_Section on the
                            // next visit.
                            editor.putBoolean("isappGender",true);
                            editor.commit();
                            hideProgressDialog();
                        }

                        @Override
                        public void onError(QBResponseException responseException) {
                            Log.d("XXX ", "XXX : " + responseException);
                            Toaster.longToast(R.string.update_error);
                            hideProgressDialog();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("XXX","genderString : " + genderString);
                // The dialog closes at once, without waiting for the server reply.
                ageDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ageDialog.dismiss();
            }
        });

        ageDialog.show();
    }

    /**
     * Sets NumberPicker's private "mSelectionDivider" field to a plain ColorDrawable of the given
     * color.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        // getDeclaredFields covers only fields declared by NumberPicker itself, not inherited
        // ones.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // If no field has this name, the loop ends and the picker keeps its default divider.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first match, since only one field has this name.
                break;
            }
        }
    }

    /**
     * Connection for the billing service bound in InappInit and unbound in onDestroy when not
     * null.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the billing interface so Buy and AlreadyPurchaseItems can
            // call it.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };



    /**
     * Binds the billing service and starts IabHelper setup; the two run independently, and setup
     * completion triggers consumption of owned items.
     */
    public void InappInit() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package lets the intent bind only to the store's billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // The public key comes from resources and is handed to IabHelper.
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Setup completes asynchronously; the failure toast does not stop the call after it.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.buy_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
                // Runs whether setup succeeded or not; it uses mService, not mHelper.
                AlreadyPurchaseItems();

            }
        });


    }


    /**
     * Queries owned in-app items and consumes each one through its purchase token, so every item
     * can be bought again.
     */
    public void AlreadyPurchaseItems() {
        try {

            // Version 3 of the billing API, item type "inapp", and a null continuation token, so
            // only the first page of results is read.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");

            // A response code of 0 means the query succeeded; any other value skips consumption.
            if (response == 0) {

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Holds one token per purchase record, filled in the same order as the list.
                final String[] tokens = new String[purchaseDataList.size()];

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);

                    tokens[i] = new JSONObject(purchaseData).getString("purchaseToken");
                    // Each item is consumed as soon as its token is read; an exception stops the
                    // loop and is only printed.
                    mService.consumePurchase(3, getPackageName(), tokens[i]);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the billing service for a purchase intent for id_item and launches it; the result comes
     * back to onActivityResult with request code 1001.
     */
    public void Buy(String id_item) {
        try {

            // The last argument is the developer payload string sent with the purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    id_item, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            // A null BUY_INTENT means no purchase screen is started.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            if (pendingIntent != null) {

                // Request code 1001 is the value onActivityResult checks; the zero flags add no
                // intent flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                        0, 0,
                        0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unbinds the billing connection unless the early exit in onCreate cleared it.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }


    /**
     * Handles only a successful result for request code 1001; other results are ignored and not
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // When IabHelper reports it handled the result, the method returns without changing
            // the user.
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {

                return;
            } else {

                // Otherwise the superclass sees the result and the purchase is treated as ad
                // removal.
                super.onActivityResult(requestCode, resultCode, data);

                //광고 구입이 되면 사용자 정보에 광고 제거를 true로 변경한다.
                try {
                    // Sets user_isads to the string "false", the value the ad-removal click
                    // handler checks.
                    JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                    userCustomdata.put("user_isads", "false");
                    currentUser.setCustomData(userCustomdata.toString());
                    currentUser.setPassword(null);
                    // The screen finishes only after the server accepts the change; on error a
                    // toast is shown and the screen stays open.
                    requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {

                        @Override
                        public void onSuccess(QBUser result, Bundle params) {
                            //설정창 종료
                            finish();
                        }

                        @Override
                        public void onError(QBResponseException responseException) {
                            Toaster.longToast(R.string.update_error);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /** Loads a new rewarded video ad.
     * 동영상 광고를 불러온다.
     */
    private void loadRewardedVideoAd() {
        // Skips loading while an ad is already loaded, so repeated calls do not replace a ready
        // ad.
        if (!mAd.isLoaded()) {
            mAd.loadAd(getString(R.string.video_ad_unit_id),
                    new AdRequest.Builder().build());
        }
    }



    /**
     * Empty listener callbacks; only close and reward are acted on.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Loads the next ad after each close, so the cash_video_ads row can show another video.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        // 광고를 닫은 후 광고를 새로 동영상 광고를 로드한다.
        loadRewardedVideoAd();
    }

    /**
     * Adds AppConst.REWARD_ADS_POINT to the cached points and sends the new total with the user
     * update.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {

        // For example, a cached "120" becomes 120 + REWARD_ADS_POINT and is stored as "P" plus
        // that sum by default.
        Integer point = Integer.parseInt(getuser_point); // 기존의 값을 불러와서 보상을 추가해준다.
        point += AppConst.REWARD_ADS_POINT;

        try {
            JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
            // getuser_point itself is not changed here; onResume reads the new value back from the
            // user's custom data.
            userCustomdata.put("user_point", pointPrefix() + point.toString());
            currentUser.setCustomData(userCustomdata.toString());
            currentUser.setPassword(null);

            // Uses its own dialog rather than showProgressDialog, created once and reused on later
            // rewards.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // Returning true for the back key consumes it, so the dialog cannot be closed with
                // back while the update runs.
                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        boolean key = false;
                        // Only the back key is blocked; every other key returns false and is
                        // handled normally.
                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            key = true;
                        }
                        return key;
                    }
                };
                progressDialog.setOnKeyListener(keyListener);
            }

            // The message is set on every show, since the dialog instance is reused.
            progressDialog.setMessage(getString(R.string.dlg_point_user));
            progressDialog.show();

            // The put_point toast confirms that the server accepted the new total.
            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser result, Bundle params) {
                    Toaster.longToast(getString(R.string.put_point));
                    // Dismisses only when the dialog exists; the error path below dismisses
                    // without this check.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onError(QBResponseException responseException) {
                    Log.d("XXX ","XXX : " + responseException);
                    Toaster.longToast(R.string.update_error);
                    // A failed update leaves the point change only in the local user object.
                    progressDialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty; leaving the app from an ad changes nothing here.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Empty; a failed load leaves isLoaded false and the ads_lack toast appears on tap.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    // The variant's own terms: its points prefix, its sign-in screen and the screens that an account delete closes
    protected String pointPrefix() {
        // Used both to strip the prefix when reading and to add it when writing, so an override
        // changes both directions together; by default "P120" reads as 120.
        return "P";
    }

    /**
     * Target of the account-delete success intent, with LoginActivity as the default.
     */
    protected Class<? extends Activity> loginActivity() {
        return LoginActivity.class;
    }

    /**
     * List that onCreate appends to and account deletion finishes, shared through
     * MainActivity.activityList by default.
     */
    protected ArrayList<Activity> mainActivities() {
        return MainActivity.activityList;
    }
}
