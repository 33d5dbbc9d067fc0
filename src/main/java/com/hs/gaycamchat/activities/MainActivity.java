/*
 * Runs the home screen of a video-chat matcher. It reads the signed-in user's profile from the
 * chat service, keeps an energy balance in that profile's custom data, and pairs users through a
 * socket server before handing a paired call to CallActivity. onCreate reads the profile, wires
 * the buttons and checks the app version, and only then opens the socket; start runs joinRoom,
 * which sends a country-scoped match request and falls back to a global one after three seconds. A
 * news socket event carries the opponent id into initRoom, which places or awaits the call and
 * charges one point, and each custom-data write here puts all four profile keys. Play billing and
 * rewarded video ads feed back into the same balance and ad flag.
 */
package com.hs.gaycamchat.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.hello.hellochat.activities.BaseActivity;
import com.hello.hellochat.activities.CallActivity;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.util.IabHelper;
import com.hello.hellochat.util.IabResult;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.hello.hellochat.utils.UrlRestClient;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.hs.gaycamchat.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements RewardedVideoAdListener{

    private static final String LOGTAG = "Main";
    /**
     * Used both as the request code for CallActivity and as the Handler message code that ends the
     * back-press exit window, so onActivityResult and mHandler both depend on this one value.
     */
    public final static int MAIN_ACTIVITY = 1;
    /**
     * Static list that each created MainActivity appends itself to in onCreate; being static, it
     * lives beyond any single activity instance.
     */
    public static ArrayList<Activity> activityList = new ArrayList<>();

    private ImageView genderIc;
    private Spinner genderSpiner;

    /**
     * Signed-in chat user; its custom data JSON is the local copy of gender, ad flag, points and
     * nation, and each write in this class replaces that JSON as a whole.
     */
    private QBUser currentUser;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Gives the base activity the root view to anchor its snackbars on.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.main_view);
    }

    private ImageButton settingBtn;

    private Button mbuttonjoinroom;
    private Button mbuttoncancelroom;
    protected Toolbar toolbar;


    /**
     * Fallback timer from joinRoom: after three seconds without a match it switches the request to
     * global matching; cancelRoom and the match listener cancel it.
     */
    private Timer mTimer ;
    private TimerTask mTask ;

    /**
     * Timeout timer from initRoom for the waiting side; it refunds a point if no call is accepted
     * within twelve seconds.
     */
    private Timer mTimer1 ;
    private TimerTask mTask1 ;

    /**
     * Play billing service binder, null until mServiceConn connects and again after a disconnect;
     * Buy and AlreadyPurchaseItems call it directly.
     */
    IInAppBillingService mService;
    IabHelper mHelper;

    private String countryCode;
    private LinearLayout mainLoadingLayout;

    /**
     * Opponent id string from the last socket match event; initRoom compares it with the own user
     * id and startNotPushCall parses it as an int.
     */
    private String oppID=null;
    /**
     * True after a first back press until the delayed handler message resets it; a second press in
     * that window finishes the activity.
     */
    private boolean canExit = false;
    private AVLoadingIndicatorView avLoadingIndicatorView;

    private ProgressDialog progressDialog;
    private RewardedVideoAd mAd;
    private ImageButton doublePoint;

    private String gender;
    private TextView cashPointText;
    public SharedPreferences sharedPreferences;

    private String genderinfo="Whole";
    private Integer count_ad = 0;
    /**
     * Set by the match listener so a fallback timer task already posted to the UI thread skips the
     * switch to global matching.
     */
    private boolean isMatching = false;
    /**
     * When true, joinSocketPut sends the request with an empty country suffix so users from any
     * region can be paired.
     */
    private boolean isglobalSwitch = false;
    /**
     * Mirrors the profile's user_isads value; when true, matching needs points and the banner,
     * energy display and post-call ads apply.
     */
    private Boolean isads = true;
    private String deviceVersion;
    private String serverVersion;
    /**
     * Match payload reused for every match and cancelmatch emit; put overwrites keys, and the
     * presence of matchType is how cancelRoom knows a request was ever sent.
     */
    JSONObject obj = new JSONObject();

    private Socket mSocket;

    private String genderstr;
    /**
     * Profile custom-data values as strings, filled in onCreate and onResume; getuser_point holds
     * the point count without its AG prefix.
     */
    private String getuser_gender = null;
    private String getuser_isads = null;
    private String getuser_point = null;
    private String getuser_nation = null;

    private static final String LAST_CONFERENCE_DATA = "LAST_CONFERENCE_DATA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The rewarded video instance is set up first because onRewarded, onActivityResult and the
        // double-point button all use mAd.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        // Clears the call and matching flags at launch so values left from an earlier session do
        // not affect onResume.
        sharedPreferences = getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome",false);
        editor.putBoolean("isMathing",false);
        editor.commit();

        // Picks one of eight backgrounds by the current minute: characters 14 and 15 of the
        // formatted time are the minute, e.g. 12:40:05 gives 40, which falls in 37 to 44 and
        // selects app_background5; the last branch covers 52 to 59.
        long currendTime = Calendar.getInstance().getTime().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String today_second = format.format(currendTime);
        Log.d("XXX","XXX : "+today_second.substring(14,16));
        Integer today_clock_int = Integer.parseInt(today_second.substring(14,16));

        if(today_clock_int<=8){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background);
        }else if(today_clock_int<=15){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background1);
        }else if(today_clock_int<=22){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background2);
        }else if(today_clock_int<=29){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background3);
        }else if(today_clock_int<=36){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background4);
        }else if(today_clock_int<=44){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background5);
        }else if(today_clock_int<=51){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background6);
        }else if(today_clock_int<=60){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background7);
        }

        // Without a logged-in chat user nothing below can work, so the activity closes;
        // mServiceConn is nulled because onDestroy only unbinds a non-null connection.
        currentUser = QBChatService.getInstance().getUser();
        if (currentUser == null) {
            Toaster.longToast(R.string.network_error);
            mServiceConn = null; // never bound
            finish();
            return;
        }

        // Creates a pushCheck record only while isGpush is true; the flag defaults to true and is
        // set false only after the record is saved, so a failed save is tried again on the next
        // launch.
        Boolean isGpush = sharedPreferences.getBoolean("isGpush",true);
        if(isGpush){
            QBCustomObject newRecord = new QBCustomObject("pushCheck");
            HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("ispush", false);
            fields.put("userId", currentUser.getId());
            newRecord.setFields(fields);
            showProgressDialog(R.string.dlg_ad_loading);
            QBCustomObjects.createObject(newRecord).performAsync(new QBEntityCallback<QBCustomObject>() {
                @Override
                public void onSuccess(QBCustomObject object, Bundle arg1) {
                    Log.i("XXX","onSuccess : "+object);
                    hideProgressDialog();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isGpush",false);
                    editor.commit();
                }

                @Override
                public void onError(QBResponseException errors) {
                    Log.d("XXX","onError : "+errors);
                    hideProgressDialog();
                }
            });
        }

        // A full name equal to livetalk triggers a nickname prompt before the user continues.
        if (currentUser.getFullName().equals("livetalk")){
            final AlertDialog d2 = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.edit_nickname))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            d2.setView(input);

            // The OK listener is replaced after the dialog is shown because a listener passed to
            // the builder would always dismiss it; this way the dialog stays open until a valid
            // name is saved.
            d2.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = d2.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String changedStatusString = input.getText().toString();
                            // Accepts 4 to 15 characters inclusive; e.g. a 3-letter name only
                            // shows the nickname error and leaves the dialog open.
                            if (changedStatusString.length() >= 4 && changedStatusString.length() <= 15) {
                                currentUser.setFullName(changedStatusString);
                                currentUser.setPassword(null);
                                showProgressDialog(R.string.dlg_ad_loading);
                                requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                                    @Override
                                    public void onSuccess(QBUser result, Bundle params) {
                                        d2.dismiss();
                                        hideProgressDialog();
                                    }
                                    @Override
                                    public void onError(QBResponseException responseException) {
                                        Toaster.longToast(R.string.network_not_connected);
                                        hideProgressDialog();
                                    }
                                });
                            } else {
                                Toaster.longToast(R.string.login_error_nickname);
                            }
                        }
                    });
                }
            });
            d2.show();

        }

        // Custom data is a JSON object with user_gender, user_isads, user_point and user_nation;
        // the AG prefix is stripped so getuser_point holds a plain number, e.g. AG5 becomes 5.
        try {
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            getuser_point = currentUser_jsonobject.getString("user_point").replace("AG","");
            getuser_nation = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX","XXX : "+currentUser_jsonobject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // An ad flag of exactly true loads the banner ad; any other value switches to ad-free
        // mode.
        if(getuser_isads.equals("true")){
            isads = true;
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            isads = false;
        }

        // Grants one point while the static AppConst.DAYENERGY flag is set, only for users with
        // ads, then clears the flag so recreating the activity does not grant it again; e.g. a
        // stored AG5 is written back as AG6.
        if(AppConst.DAYENERGY && isads) {
            Integer point = Integer.parseInt(getuser_point);
            point = point + 1;
            JSONObject userCustomdata = new JSONObject();
            try {
                userCustomdata.put("user_gender",getuser_gender);
                userCustomdata.put("user_isads",getuser_isads);
                userCustomdata.put("user_point",("AG")+point.toString());
                userCustomdata.put("user_nation",getuser_nation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            currentUser.setCustomData(userCustomdata.toString());
            currentUser.setPassword(null);

            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                        @Override
                        public void onSuccess(QBUser result, Bundle params) {
                            Log.d("XXX", "success");
                            Toaster.longToast(R.string.today_add_energy);
                            ((TextView)findViewById(R.id.cash_point)).setText(getuser_point);
                        }

                        @Override
                        public void onError(QBResponseException responseException) {
                            Log.d("XXX ", "XXX : " + responseException);
                        }
                    });
            AppConst.DAYENERGY = false;
        }

        // Binds the billing service here; onDestroy's unbind pairs with this call.
        InappInit();
        activityList.add(MainActivity.this);

        // Replaces the action bar content with the main_toolbar layout and removes the toolbar's
        // content insets so the custom view spans the full width.
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionbar = mInflater.inflate(R.layout.main_toolbar, null);
        mActionBar.setCustomView(actionbar);
        Toolbar parent =(Toolbar) actionbar.getParent();
        parent.setContentInsetsAbsolute(0,0);

        mainLoadingLayout = (LinearLayout)findViewById(R.id.mainLoadingLayout);
        avLoadingIndicatorView = (AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView);

        // Start sets the isMathing preference before matching and cancel clears it; onCreate and
        // onResume also reset it, so the key spelling must match in all places.
        OnClickListener startClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isMathing",true);
                editor.commit();
                joinRoom();
            }
        };

        OnClickListener cancelClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isMathing",false);
                editor.commit();
                cancelRoom(true);
            }
        };

        mbuttonjoinroom = (Button)findViewById(R.id.btn_start);
        mbuttonjoinroom.setOnClickListener(startClickListener);

        mbuttoncancelroom = (Button)findViewById(R.id.btn_cancel);
        mbuttoncancelroom.setOnClickListener(cancelClickListener);

        loadRewardedVideoAd();

        // The double-point button stops any pending match and plays the rewarded video if one is
        // loaded; the reward itself arrives in onRewarded.
        doublePoint = (ImageButton)findViewById(R.id.double_point);
        doublePoint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRoom(true);
                doublePoint.setVisibility(View.GONE);
                if (mAd.isLoaded()) {
                    mAd.show();
                }
            }
        });

        // Country code from the device locale, used as the suffix of the match room name in
        // joinSocketPut.
        countryCode = getResources().getConfiguration().locale.getCountry();

        findViewById(R.id.select_gender_layout).setVisibility(View.GONE);
        findViewById(R.id.last_conversataion_view).setVisibility(View.GONE);

        // Opening settings cancels a pending match first so no request is left open on the server.
        OnClickListener setting_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRoom(true);
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        };

        findViewById(R.id.setting_view).setOnClickListener(setting_btn);
        findViewById(R.id.setting_btn).setOnClickListener(setting_btn);

        Log.d("XXXX","isads : "+isads);
        // Ad-free users have no energy balance to show, so the point section and the settings
        // entry are hidden.
        if(isads){
            ((TextView)findViewById(R.id.cash_point)).setText(getuser_point);
        }else{
            findViewById(R.id.cash_point_section).setVisibility(View.GONE);
            findViewById(R.id.setting_view).setVisibility(View.GONE);
        }

        // Tapping the balance offers the upgrade purchase; Buy starts the Play purchase flow and
        // onActivityResult handles its request code 1001.
        OnClickListener cash_point_Section = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
                alert_confirm.setMessage(getString(R.string.pro_upgrade_dlg)).setCancelable(false).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'YES'
                                id_itemContent = getString(R.string.shufflepoint_master);
                                Buy(getString(R.string.shufflepoint_master));

                            }
                        }).setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                                return;
                            }
                        });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            }
        };

        findViewById(R.id.cash_point_section).setOnClickListener(cash_point_Section);
        findViewById(R.id.cash_point).setOnClickListener(cash_point_Section);

        // Fetches the server's expected version; every outcome, including a missing key or a
        // failed request, ends in compareUpdateCheck, with 0 standing for no update required.
        UrlRestClient.get("keygen", null, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String updateVersion ="";
                try {
                    updateVersion = response.getString("updateVersion_hellochat");
                } catch (JSONException e) {
                    updateVersion = "0";
                    Log.i("xx","updateVersion : " + updateVersion);
                }
                serverVersion = updateVersion;
                Log.i("xx","serverVersion : " + serverVersion);
                compareUpdateCheck();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                String updateVersion ="";
                try {
                    JSONObject firstEvent = (JSONObject) timeline.get(0);
                    updateVersion = firstEvent.getString("updateVersion_hellochat");
                } catch (JSONException e) {
                    updateVersion = "0";
                    Log.i("xx","updateVersion : " + updateVersion);
                }
                serverVersion = updateVersion;
                Log.i("xx","serverVersion : " + serverVersion);
                compareUpdateCheck();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                serverVersion = "0";
                compareUpdateCheck();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                serverVersion = "0";
                compareUpdateCheck();
            }
        });

        // Requests camera and microphone for video calls; both listener methods are empty, so the
        // library's denied message is the only feedback.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .check();
    }

    /**
     * Compares versions as digit strings: all non-digits are removed and the rest parsed as one
     * integer, e.g. server 1.2.3 gives 123 and device 1.2.0 gives 120, so the update dialog
     * appears. Only when no update is needed does conneted open the socket, so matching cannot
     * start while the non-cancelable dialog is up.
     */
    private void compareUpdateCheck() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            deviceVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String storeVersionNum = serverVersion.replaceAll("[^0-9]", "");
        String deviceVersionNum = deviceVersion.replaceAll("[^0-9]", "");
        Log.i("xx","storeVersion : " + storeVersionNum);
        Log.i("xx","deviceVersion : " + deviceVersionNum);
        Log.i("xx","pakgeName : " + getPackageName());

        if(Integer.parseInt(storeVersionNum) > Integer.parseInt(deviceVersionNum)) {
            AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
            alertDialogBuilder.setTitle(getString(R.string.upate_title));
            alertDialogBuilder.setMessage(getString(R.string.upate_content))
                    .setPositiveButton(getString(R.string.upate_btntitle), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // No store link is opened for China
                            if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
                                // Opens the Play Store app if it is installed, otherwise the store
                                // web page.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }

                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }else{
            conneted();
        }
    }

    /**
     * Opens the socket connection and subscribes onNewMessage to news events, which carry match
     * results. A URI error is only logged, and mSocket then stays null.
     */
    public void conneted(){
        try {
            Log.i("xx","start");
            mSocket = IO.socket("http://chat.example/");
            mSocket.connect();
            mSocket.on("news", onNewMessage);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the fallback timer and, when visible is true, restores the start button and hides the
     * loading view; false is passed when matching continues or the screen closes. The cancelmatch
     * emit is skipped until a match request has filled obj.
     */
    public void cancelRoom(boolean visible) {
        if(mTimer != null){
            mTimer.cancel();
        }
        if(visible){
            mbuttoncancelroom.setEnabled(false);
            mbuttoncancelroom.setVisibility(View.INVISIBLE);
            mainLoadingLayout.setVisibility(View.INVISIBLE);
            mbuttonjoinroom.setEnabled(true);
            mbuttonjoinroom.setVisibility(View.VISIBLE);
        }

        if(!obj.isNull("matchType") && mSocket != null){
            mSocket.emit("cancelmatch",obj);
        }
    }

    /**
     * Users with ads need at least one point to start; ad-free users skip the check. The point is
     * charged later, in initRoom, not here.
     */
    public void joinRoom(){
        if(isads) {
            Integer point = Integer.parseInt(getuser_point);
            if (point <= 0) {
                Toaster.longToast(R.string.anergy_matching_not_point);
                return;
            }
        }

        // Each attempt starts as local and unmatched so flags left by the previous attempt cannot
        // skip the fallback or force global mode.
        isglobalSwitch = false;
        isMatching = false;
        count_ad = count_ad + 1;
        mbuttoncancelroom.setEnabled(true);
        mbuttoncancelroom.setVisibility(View.VISIBLE);
        mainLoadingLayout.setVisibility(View.VISIBLE);
        mbuttonjoinroom.setVisibility(View.INVISIBLE);
        mbuttonjoinroom.setEnabled(false);
        
        joinSocketPut();
        // Fall back to global matching if no local match arrives in time
        mTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread like the match listener, so isMatching is read on
                        // the thread that sets it; cancelRoom(false) withdraws the local request
                        // without touching the buttons before the global one is sent.
                        if(!isMatching) {
                            cancelRoom(false);
                            isglobalSwitch = true;
                            joinSocketPut();
                        }
                    }
                });
            }
        };
        mTimer = new Timer();
        // 3000 ms, e.g. a start pressed at t=0 with no match by t=3 s re-sends the request with
        // the global room name.
        mTimer.schedule(mTask, 3000);
    }

    /**
     * Fills the shared payload and emits match; the room name is the app prefix plus the locale
     * country, e.g. US gives hellochatUS, or just hellochat in global mode. gender is always sent
     * as M here, and nothing is sent until conneted has created the socket.
     */
    public void joinSocketPut(){
        String countryCodeSwitch = countryCode;
        if(isglobalSwitch){
            countryCodeSwitch = "";
        }
        Log.d("XXX","global : "+isglobalSwitch);
        try {
            obj.put("matchType", "1");
            obj.put("gender", "M");
            obj.put("appName", "hellochat" + countryCodeSwitch);
            obj.put("userId", currentUser.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!obj.isNull("matchType") && mSocket != null){
            mSocket.emit("match",obj);
        }
    }

    /*
    Called when the server reports a match.
     */
    public void initRoom() {
        // Cancels any earlier acceptance timeout so only one refund check can be pending.
        if(mTimer1 != null){
            mTimer1.cancel();
        }
        showProgressDialog(R.string.dlg_connect);

        // If the received id is another user's, this side places the call to it; if it equals the
        // own id, this side only waits for an incoming call.
        if(!oppID.equals(currentUser.getId().toString())){
            startNotPushCall();
        }else {
            // isAccept is cleared here and read again after 12 seconds; the timer refunds only if
            // it is still false then.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isAccept",false);
            editor.commit();
            mTask1 = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Boolean isAccept = sharedPreferences.getBoolean("isAccept",false);
                            // No call accepted in time: the point charged below is returned, e.g.
                            // a balance of 4 after the charge goes back to 5, and the profile is
                            // written again.
                            if(!isAccept){
                                Toaster.longToast(R.string.text_status_disconnected);
                                hideProgressDialog();
                                //return energy
                                Integer point = Integer.parseInt(getuser_point);
                                point = point + 1;
                                getuser_point = point.toString();
                                JSONObject userCustomdata = new JSONObject();
                                try {
                                    userCustomdata.put("user_gender",getuser_gender);
                                    userCustomdata.put("user_isads",getuser_isads);
                                    userCustomdata.put("user_point",("AG")+point.toString());
                                    userCustomdata.put("user_nation",getuser_nation);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                currentUser.setCustomData(userCustomdata.toString());
                                currentUser.setPassword(null);
                                requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                                    @Override
                                    public void onSuccess(QBUser result, Bundle params) {
                                        Log.d("XXX","success");
                                    }
                                    @Override
                                    public void onError(QBResponseException responseException) {
                                        Log.d("XXX ", "XXX : " + responseException);
                                    }
                                });
                            }
                        }
                    });
                }
            };
            // 12000 ms timeout for the waiting side.
            mTimer1 = new Timer();
            mTimer1.schedule(mTask1, 12000);
        }

        // Each match costs one point on both sides right away, whether or not the user has ads,
        // e.g. a balance of 5 becomes 4; the stored value gets its AG prefix back.
        Integer point = Integer.parseInt(getuser_point);
        point = point - 1;
        getuser_point = point.toString();
        JSONObject userCustomdata = new JSONObject();
        try {
            userCustomdata.put("user_gender",getuser_gender);
            userCustomdata.put("user_isads",getuser_isads);
            userCustomdata.put("user_point",("AG")+point.toString());
            userCustomdata.put("user_nation",getuser_nation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentUser.setCustomData(userCustomdata.toString());
        currentUser.setPassword(null);

        requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                Log.d("XXX","success");
            }
            @Override
            public void onError(QBResponseException responseException) {
                Log.d("XXX ", "XXX : " + responseException);
                Toaster.longToast(R.string.update_error);
            }
        });

        Log.i(LOGTAG, "join room button clicked.");

        // The match step is done, so the start button is shown again for when the user returns
        // from the call.
        mbuttoncancelroom.setEnabled(false);
        mbuttoncancelroom.setVisibility(View.INVISIBLE);
        mainLoadingLayout.setVisibility(View.INVISIBLE);
        mbuttonjoinroom.setEnabled(true);
        mbuttonjoinroom.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every return, including from CallActivity and SettingActivity. The connecting dialog
     * is closed if a call was started, the match flags are reset, and the profile values are
     * re-read from currentUser, whose custom data earlier updates replaced locally, so the balance
     * text follows them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Boolean isCallCome = sharedPreferences.getBoolean("isCallCome",false);
        if(isCallCome){
            hideProgressDialog();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome",false);
        editor.putBoolean("isMathing",false);
        editor.commit();
        isglobalSwitch = false;

        try {
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            getuser_point = currentUser_jsonobject.getString("user_point").replace("AG","");
            getuser_nation = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX","XXX : "+currentUser_jsonobject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Same minute-based background choice as in onCreate, so the picture can change each time
        // the screen comes back.
        long currendTime = Calendar.getInstance().getTime().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String today_second = format.format(currendTime);
        Log.d("XXX","XXX : "+today_second.substring(14,16));

        Integer today_clock_int = Integer.parseInt(today_second.substring(14,16));
        if(today_clock_int<=8){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background);
        }else if(today_clock_int<=15){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background1);
        }else if(today_clock_int<=22){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background2);
        }else if(today_clock_int<=29){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background3);
        }else if(today_clock_int<=36){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background4);
        }else if(today_clock_int<=44){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background5);
        }else if(today_clock_int<=51){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background6);
        }else if(today_clock_int<=60){
            findViewById(R.id.flow_image).setBackgroundResource(R.drawable.app_background7);
        }
        ((TextView)findViewById(R.id.cash_point)).setText(getuser_point);
        if(getuser_isads.equals("true")){
            isads = true;
        }else{
            isads = false;
        }

    }

    /**
     * Unbinds billing only if it was bound, then withdraws any match request and closes the
     * socket; the catch absorbs failures such as a socket that was never created because the
     * update dialog kept conneted from running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
        try{
            cancelRoom(false);
            mSocket.disconnect();
            mSocket.off("news", onNewMessage);
            if(mTimer != null){
                mTimer.cancel();
            }
            if(mTimer1 != null){
                mTimer1.cancel();
            }
        }catch (Exception e){
            e.getMessage();
        }
    }

    /**
     * Socket callbacks arrive off the UI thread, so the match result is posted to it before views
     * and timers are touched. It stops the fallback, marks the attempt matched, sets up the call,
     * then emits leaveroom.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oppID = args[0].toString();
                    if(mTimer != null){
                        mTimer.cancel();
                    }
                    isMatching = true;
                    initRoom();
                    if(mSocket != null){
                        mSocket.emit("leaveroom");
                    }
                }
            });
        }
    };

    /**
     * Keeps mService in step with the billing service binding started in InappInit.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Saves a Matching record with the locale country and the gender field; the result is only
     * logged.
     */
    public void customObjectCreate(){
        QBCustomObject newRecord = new QBCustomObject("Matching");
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("country", countryCode);
        fields.put("gender", gender);
        newRecord.setFields(fields);
        QBCustomObjects.createObject(newRecord).performAsync(new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject object, Bundle arg1) {
                Log.i("XXX","onSuccess : "+object);
            }
            @Override
            public void onError(QBResponseException errors) {
                Log.d("XXX","onError : "+errors);
            }
        });
    }

    /**
     * Sets isCallCome so onResume hides the connecting dialog on return, builds a one-to-one video
     * session with the opponent id, stores it as the current session in WebRtcSessionManager, and
     * starts CallActivity with MAIN_ACTIVITY so onActivityResult runs the post-call ad logic.
     */
    public void startNotPushCall() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome",true);
        editor.commit();
        ArrayList<Integer> opponentsList = new ArrayList<Integer>();
        opponentsList.add(Integer.parseInt(oppID));
        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("conversation_reason", false);
        startActivityForResult(intent, MAIN_ACTIVITY);
    }

    /**
     * Binds the Play billing service used by Buy and sets up IabHelper with the app's public key;
     * once setup finishes, successful or not, owned items are consumed.
     */
    public void InappInit(){
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.buy_error),
                            Toast.LENGTH_SHORT).show();
                }
                AlreadyPurchaseItems();

            }
        });
    }

    /**
     * Consumes each in-app item the billing service reports as owned so it can be bought again;
     * API version 3 and response code 0 follow the Play billing interface. Any exception,
     * including mService still being null, is printed and the loop stops.
     */
    public void AlreadyPurchaseItems(){
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] tokens = new String[purchaseDataList.size()];
                for (int i=0; i<purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    tokens[i] = new JSONObject(purchaseData).getString("purchaseToken");
                    mService.consumePurchase(3,getPackageName(),tokens[i]);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Product id of the last purchase started from the upgrade dialog.
     */
    public String id_itemContent=null;
    /**
     * Asks the billing service for a purchase intent for the given product and launches it with
     * request code 1001; the last getBuyIntent argument is passed as the developer payload. If no
     * intent comes back, nothing is shown.
     */
    public void Buy(String id_item){
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    id_item, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if(pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0,
                        0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each press schedules the reset message 2 s later, e.g. presses at 0 s and 1.5 s close the
     * screen, while a second press at 2.5 s only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (canExit) {
            finish();
        } else {
            canExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.doubleclick_exit),
                    Toast.LENGTH_SHORT).show();
        }
        mHandler.sendEmptyMessageDelayed(MAIN_ACTIVITY, 2000);
    }

    /**
     * Main-thread handler whose MAIN_ACTIVITY message closes the back-press exit window.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MAIN_ACTIVITY:
                    canExit = false;
                    break;
            }
        }
    };

    /**
     * A successful purchase result with code 1001 that IabHelper did not handle marks the profile
     * ad-free while keeping the points, then finishes the activity once the update is saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            JSONObject userCustomdata = new JSONObject();
            try {
                userCustomdata.put("user_gender",getuser_gender);
                userCustomdata.put("user_isads","false");
                userCustomdata.put("user_point",("AG")+getuser_point);
                userCustomdata.put("user_nation",getuser_nation);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            currentUser.setCustomData(userCustomdata.toString());
            currentUser.setPassword(null);

            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser result, Bundle params) {
                    Toaster.longToast(R.string.proupdatedText);
                    finish();
                }
                @Override
                public void onError(QBResponseException responseException) {
                    Toaster.longToast(R.string.update_error);
                }

            });
        }
        // The listener is set again and a video requested whenever any result comes back, so an ad
        // can be ready for the next double-point offer.
        mAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        // After a call, nextInt(10) picks 0 to 9: values 0 to 6, seven in ten, hide the
        // double-point button and may show an interstitial; values 7 to 9, three in ten, show the
        // button if a video is loaded and ads apply.
        if(requestCode == MAIN_ACTIVITY){
            Random rand = new Random();
            if(rand.nextInt(10)<7){
                doublePoint.setVisibility(View.GONE);
                if(AppConst.POPUPADVISIBLE && isads) {
                    Intent intent = new Intent(this, AdInterstitialActivity.class);
                    intent.putExtra("isfirst", false);
                    startActivity(intent);
                }
            }else{
                if(mAd.isLoaded() && isads){
                    doublePoint.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Requests a video only when none is loaded, so repeated calls do not replace a ready ad.
     */
    private void loadRewardedVideoAd() {
        if (!mAd.isLoaded()) {
            mAd.loadAd(getString(R.string.video_ad_unit_id), new AdRequest.Builder().build());
        }
    }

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
     * Loads the next video after one is closed, whether or not it paid a reward.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    /**
     * Adds AppConst.REWARD_ADS_POINT to the balance in the profile JSON; getuser_point itself is
     * not changed here, and onResume re-reads it from currentUser's custom data.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        Integer point = Integer.parseInt(getuser_point);
        point = point + AppConst.REWARD_ADS_POINT;
        JSONObject userCustomdata = new JSONObject();
        try {
            userCustomdata.put("user_gender",getuser_gender);
            userCustomdata.put("user_isads",getuser_isads);
            userCustomdata.put("user_point",("AG")+point.toString());
            userCustomdata.put("user_nation",getuser_nation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentUser.setCustomData(userCustomdata.toString());
        currentUser.setPassword(null);


        // The progress dialog is created once and reused; its key listener consumes the back key
        // so the dialog stays up until the update finishes.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Prevent dialog close on back press button
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            };
            progressDialog.setOnKeyListener(keyListener);
        }
        progressDialog.setMessage(getString(R.string.dlg_energy_user));
        progressDialog.show();
        // Both the success and the error callback dismiss the dialog; only success shows the
        // energy toast.
        requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                Toaster.longToast(R.string.add_energy_two);
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
            @Override
            public void onError(QBResponseException responseException) {
                Log.d("XXX ", "XXX : " + responseException);
                Toaster.longToast(R.string.update_error);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

}
