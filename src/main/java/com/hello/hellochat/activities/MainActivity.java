/*
 * Runs the home screen of a random video-chat matcher: it loads the signed-in QuickBlox chat user,
 * reads gender, ad and point values from that user's custom JSON data, and lets the user start or
 * cancel matching. A version check against a REST endpoint gates the Socket.IO connection, which
 * is opened only when the server's version number is not higher than the installed one. Matching
 * emits a JSON request, resends it without the country suffix if nothing arrives within 3 seconds,
 * and a "news" reply carrying an opponent id either starts a WebRTC video call or waits for the
 * other side to call. Points are deducted or refunded for opposite-gender matching and added by
 * rewarded video ads, each time written into the custom data and pushed through
 * requestExecutor.updateInUser. SharedPreferences flags such as isCallCome and isAccept are
 * written here and read back in onResume and in the acceptance timer.
 */
package com.hello.hellochat.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.hello.hellochat.R;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.hello.hellochat.utils.UrlRestClient;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.sample.core.gcm.GooglePlayServicesHelper;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RewardedVideoAdListener so the rewarded ad callbacks at the end of the class (closed,
 * rewarded) come back to this activity; the listener is attached in onCreate and again in
 * onActivityResult.
 */
public class MainActivity extends BaseActivity implements RewardedVideoAdListener{
    private static final String LOGTAG = "Main";
    private static final String LAST_CONFERENCE_DATA = "LAST_CONFERENCE_DATA";
    /**
     * Request code for the CallActivity launch in startNotPushCall; onActivityResult uses it to
     * choose the after-call ad branch.
     */
    public static final int MAIN_ACTIVITY = 1;
    /**
     * Created only in conneted, which runs only when compareUpdateCheck finds no newer server
     * version, so it stays null until then; the emits in cancelRoom, joinSocketPut and
     * onNewMessage all check for null.
     */
    private Socket mSocket;

    private Spinner genderSpiner;
    private ImageView genderIc;

    /**
     * Either "M" or "W", derived in genderDropDownView from the user's own gender and sent as the
     * gender field of every match request.
     */
    private String genderstr;

    /**
     * The 3-second retry timer started by joinRoom; cancelRoom, a "news" reply and onDestroy
     * cancel it.
     */
    private Timer mTimer;
    /**
     * The 12-second timer in initRoom that waits for the opponent to accept when this side is not
     * the caller.
     */
    private Timer mTimer1;
    private TimerTask mTask;
    private TimerTask mTask1;

    /**
     * Opponent id as a string, taken from the first argument of a "news" event; initRoom compares
     * it with the current user's id to decide which side places the call.
     */
    private String oppID = null;
    private Button mbuttonjoinroom;
    private Button mbuttoncancelroom;

    /**
     * Set by the first back press and cleared by mHandler two seconds later; finish runs only for
     * a back press that arrives while it is true.
     */
    private boolean canExit = false;
    /**
     * Either "Whole" or "OtherGender", set by the spinner; "OtherGender" requires enough points,
     * forces matchType "1" and makes initRoom deduct (and possibly refund) points.
     */
    private String genderinfo = "Whole";
    private Integer count_ad = 0;
    /**
     * Set true when a "news" reply arrives; the retry task reads it so a match that came first
     * stops the country-free resend.
     */
    private boolean isMatching = false;
    /**
     * When true, joinSocketPut sends appName without the country code; set by the retry task and
     * reset by joinRoom and onResume.
     */
    private boolean isglobalSwitch = false;



    /**
     * Mirrors the user_isads custom data value; after a call it decides whether the interstitial
     * screen may open.
     */
    private Boolean isads = true;

    private ProgressDialog progressDialog;

    private AVLoadingIndicatorView avLoadingIndicatorView;
    private LinearLayout mainLoadingLayout;


    private InterstitialAd mInterstitialAd;
    /**
     * Raw strings read from the user's custom data; getuser_point holds only the digits, and every
     * point comparison parses it with Integer.parseInt.
     */
    private String getuser_gender = null;
    private String getuser_isads = null;
    private String getuser_point = null;
    private String getuser_nation = null;
    public SharedPreferences sharedPreferences;
    private String countryCode;
    private String gender;
    private ProgressBar progressBar;

    protected Toolbar toolbar;
    private ImageButton settingBtn;
    private TextView cashPointText;
    private ImageButton doublePoint;

    private GooglePlayServicesHelper googlePlayServicesHelper;
    private QBUser currentUser;

    /**
     * Static, so shared by every MainActivity instance; each onCreate adds the new instance to it.
     */
    public static ArrayList<Activity> activityList = new ArrayList<>();

    /**
     * serverVersion comes from the keygen response, or "0" when the key is missing or the request
     * fails; deviceVersion is the installed versionName.
     */
    private String serverVersion;
    private String deviceVersion;

    /**
     * Rewarded video ad instance; loaded ahead of time so the double-point button can show it at
     * once.
     */
    private RewardedVideoAd mAd;


    /**
     * 메세지를 담아 메인 화면을 시작한다.
     *
     * @param context
     * @param message 전달할 메세지
     */
    public static void start(Context context, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }

    @Override
    protected View getSnackbarAnchorView() {
        // Supplies the anchor the base class asks for; the view exists only after setContentView
        // in onCreate.
        return findViewById(R.id.main_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Clears isCallCome and isMathing at creation so values left from an earlier run start as
        // false; commit writes synchronously before the screen continues.
        sharedPreferences = getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome", false);
        editor.putBoolean("isMathing", false);
        editor.commit();

        /**
         * 광고 - 영상광고 보상형 광고
         */
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        // Rewarded ad callbacks are routed to this activity; onRewarded is where the ad's point
        // bonus is granted.
        mAd.setRewardedVideoAdListener(this);

        /**
         * 액티비티 리스트에 담기
         */
        activityList.add(this);


        /**
         * 구글 플레이 서비스 체크 및 푸시 리시버 등록
         */
        googlePlayServicesHelper = new GooglePlayServicesHelper();
        // Checks Play Services and registers the local push receiver, which onDestroy unregisters.
        registerReceiver();


        /**
         * 상단 액션 바 커스터마이징
         */
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View actionbar = inflater.inflate(R.layout.main_toolbar, null);
        mActionBar.setCustomView(actionbar);
        // setCustomView attaches the inflated bar to the support Toolbar, so its parent is that
        // Toolbar; zero insets let the custom view span the full width.
        Toolbar parent =(Toolbar) actionbar.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        /**
         * 현재 유저를 불러온다.
         */
        currentUser = QBChatService.getInstance().getUser();
        // Without a logged-in chat user nothing below can run, so the screen shows a network error
        // and exits before any view lookups.
        if(currentUser == null){
            Toaster.longToast(R.string.network_error);
            finish();
            return;
        }

        // A user whose full name equals the fixed string compared here must pick a nickname first;
        // the dialog can't be cancelled by touch or back.
        if(currentUser.getFullName().equals("livetalk")){
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.edit_nickname))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            d.setView(input);
            // The positive button gets its listener inside onShow because a listener given through
            // the builder always closes the dialog; this way an invalid nickname keeps the dialog
            // open.
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String changedStatusString = input.getText().toString();
                            // Accepts 4 to 15 characters inclusive: "abc" only shows a toast,
                            // "abcd" is saved; a failed update closes the whole screen.
                            if ((changedStatusString.length() >= 4)&&(changedStatusString.length() <= 15)) {
                                currentUser.setFullName(changedStatusString);
                                currentUser.setPassword(null);
                                showProgressDialog(R.string.dlg_ad_loading);
                                requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                                    @Override
                                    public void onSuccess(QBUser result, Bundle params) {
                                        d.dismiss();
                                        hideProgressDialog();
                                    }

                                    @Override
                                    public void onError(QBResponseException responseException) {
                                        Toaster.longToast(R.string.network_not_connected);
                                        hideProgressDialog();
                                        finish();
                                    }
                                });
                            }else{
                                Toaster.longToast(R.string.login_error_nickname);
                            }
                        }
                    });
                }
            });
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.show();
        }


        /**
         * 태그를 기준으로 유저데이터 받음
         */
        try {
            // Parses the custom data JSON; a missing key throws at that key, leaving that field
            // and all later ones in this block unset.
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            // Stores the point value without its prefix, e.g. "P120" becomes "120"; writers add
            // the "P" back before saving.
            getuser_point = currentUser_jsonobject.getString("user_point").replace("P", "");
            getuser_nation = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX", "XXX : " + currentUser_jsonobject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        mainLoadingLayout = (LinearLayout) findViewById(R.id.mainLoadingLayout);

        avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);

        // For the two package names compared here the loading indicator keeps its layout color;
        // any other package gets main_color.
        if(getPackageName().equals("com.softlab.livetalk") || getPackageName().equals("com.hs.justtalk")){

        }else{
            avLoadingIndicatorView.setIndicatorColor(R.color.main_color);
        }


        /**
         * 매칭 시작 및 취소 버튼 클릭 이벤트
         */
        View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes isMathing true before joinRoom sends the first match request.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isMathing",true);
                editor.commit();
                joinRoom();
            }
        };

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes isMathing false, then cancelRoom(true) stops the retry, resets the
                // buttons and sends cancelmatch.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isMathing",false);
                editor.commit();
                cancelRoom(true);
            }
        };

        mbuttonjoinroom = (Button) findViewById(R.id.btn_start);
        mbuttonjoinroom.setOnClickListener(startClickListener);

        mbuttoncancelroom = (Button) findViewById(R.id.btn_cancel);
        mbuttoncancelroom.setOnClickListener(cancelClickListener);



        /**
         * 광고를 유무 체크함 애드몹 적용, 애드몹에 광고유닛을 생성해야 합니다.
         */

        if(getuser_isads.equals("true")){
            // Only the exact string "true" in user_isads turns ads on and loads the banner; any
            // other value leaves the banner unloaded and isads false.
            isads = true;
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
              isads = false;
        }



        genderSpiner = (Spinner) findViewById(R.id.select_gender);
        genderIc = (ImageView) findViewById(R.id.select_gender_ic);

        /**
         * 미리 비디어 광고를 한번 온로드 한다.
         */
        loadRewardedVideoAd();

        /**
         * 포인트 두배로를 클릭한다.
         */
        doublePoint = (ImageButton) findViewById(R.id.double_point);
        // Cancels any matching and resets the buttons, then hides this button so it is used once
        // per offer; the video shows only if already loaded, and the bonus itself arrives in
        // onRewarded.
        doublePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelRoom(true);
                doublePoint.setVisibility(View.GONE);
                if(mAd.isLoaded()){
                    mAd.show();
                }
            }
        });


        /**
         * 국가코드를 불러옵니다.
         */
        countryCode = getResources().getConfiguration().locale.getCountry();
        // countryCode is the locale's country (such as "US") that joinSocketPut appends to
        // appName; genderDropDownView relies on getuser_gender parsed above.
        genderDropDownView();

        /**
         * 대화방 들어가는 버튼 이벤트
         */
        View.OnClickListener last_conversation_btn = new View.OnClickListener() {
            public void onClick(View v) {


                // Stops the retry timer and sends cancelmatch before opening the conversation
                // list, so no search stays open behind it.
                cancelRoom(true);
                Intent intent = new Intent(MainActivity.this, LastConversationActivity.class);
                MainActivity.this.startActivity(intent);
            }
        };

        /**
         * 마지막 대화방 클릭 이벤트
         */
        findViewById(R.id.last_conversataion_view).setOnClickListener(last_conversation_btn);
        findViewById(R.id.last_conversataion_btn).setOnClickListener(last_conversation_btn);

        /**
         * 세팅 버튼 클릭 이벤트
         */
        View.OnClickListener setting_btn = new View.OnClickListener() {
            public void onClick(View v) {
                // Same cancel-then-open order as the conversation button, here for the settings
                // screen.
                cancelRoom(true);
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(intent);
            }
        };
        findViewById(R.id.setting_view).setOnClickListener(setting_btn);
        findViewById(R.id.setting_btn).setOnClickListener(setting_btn);

        /**
         * 포인트 클릭 이벤트
         */
        if(findViewById(R.id.cash_point) != null){
            ((TextView)findViewById(R.id.cash_point)).setText(getuser_point);
        }

        View.OnClickListener cash_point_Section = new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the point screen does not cancel matching, unlike the settings and
                // conversation buttons.
                Intent intent = new Intent(MainActivity.this, CashPointActivity.class);
                MainActivity.this.startActivity(intent);
            }
        };
        findViewById(R.id.cash_point_section).setOnClickListener(cash_point_Section);
        findViewById(R.id.cash_point).setOnClickListener(cash_point_Section);

        /**
         * 현재 서버의 업데이트 버전을 체크한다.
         */
        UrlRestClient.get("keygen", null, new JsonHttpResponseHandler() {
            // The keygen response may arrive as a JSON object or an array; both read
            // updateVersion_hellochat (the array from its first element), a missing key counts as
            // "0" like any failure, and every path ends in compareUpdateCheck, the only place the
            // socket gets connected.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                String updateVersion;
                try {
                    updateVersion =  response.getString("updateVersion_hellochat");
                }catch (JSONException e) {
                    updateVersion = "0";
                    Log.i("xx","updateVersion : " + updateVersion);
                }
                serverVersion = updateVersion;
                Log.i("xx","serverVersion : " + serverVersion);
                compareUpdateCheck();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                String updateVersion;
                try {
                    // An empty array makes get(0) throw JSONException, which falls into the "0"
                    // branch.
                    JSONObject firstEvent = (JSONObject)timeline.get(0);
                    updateVersion =  firstEvent.getString("updateVersion_hellochat");
                }catch (JSONException e) {
                    updateVersion = "0";
                    Log.i("xx","updateVersion : " + updateVersion);
                }
                serverVersion = updateVersion;
                Log.i("xx","serverVersion : " + serverVersion);
                compareUpdateCheck();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On either failure form the version counts as "0", which never exceeds a device
                // number, so the socket still connects.
                serverVersion = "0";
                compareUpdateCheck();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                serverVersion = "0";
                compareUpdateCheck();
            }
        });

        /**
         * 마시멜로 권한 체크하는곳
         */
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {

            }
        };

        // Requests microphone and camera, which the video call uses; both listener methods are
        // empty, so the outcome changes nothing here beyond the library's own denied message.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA)
                .check();


    }

    /**
     * 현재 업데이트 버전 상태를 체크한다.
     */
    private void compareUpdateCheck() {


        try {
            // If the package lookup throws, deviceVersion keeps its previous value.
            deviceVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Strips everything but digits before comparing: server "1.0.5" becomes "105" and device
        // "1.0.4" becomes "104".
        String storeVersionNum = serverVersion.replaceAll("[^0-9]", "");
        String deviceVersionNum = deviceVersion.replaceAll("[^0-9]", "");

        Log.i("xx", "storeVersion : " + storeVersionNum);
        Log.i("xx", "deviceVersion : " + deviceVersionNum);
        Log.i("xx","pakgeName : " + getPackageName());
        // With those numbers 105 > 104, so the update dialog shows and conneted is never called,
        // leaving mSocket null; equal or lower server numbers connect instead.
        if (Integer.parseInt(storeVersionNum) > Integer.parseInt(deviceVersionNum)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_DeviceDefault_Light));
            alertDialogBuilder.setTitle(getString(R.string.upate_title));
            alertDialogBuilder.setMessage(getString(R.string.upate_content)).setPositiveButton(
                    getString(R.string.upate_btntitle),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // For a CN locale the button only closes the dialog; elsewhere it
                            // opens the market: URI and falls back to the Play Store web page when
                            // no app handles that URI.
                            if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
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
            // Neither an outside touch nor back closes the dialog; only the update button does.
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else {
            conneted();
        }
    }

    /**
     * 서버에 연결합니다. 소켓을 연결하고, 미리 온메세지 리스너를 정의합니다.
     */
    public void conneted(){
        try {
            Log.i("xx","start");
            // Opens the match server socket; "news" events carry match results and are handled by
            // onNewMessage on the UI thread.
            mSocket = IO.socket("http://match.example/");
            mSocket.connect();
            mSocket.on("news", onNewMessage);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 매칭 타이머를 취소하고 서버에 매칭 취소를 알린다.
     * @param visible - 버튼과 로딩 화면을 처음 상태로 되돌릴지 정한다.
     */
    public void cancelRoom(boolean visible){
        // Stops a pending retry so a cancelled search is not resent three seconds later.
        if(mTimer != null){
            mTimer.cancel();
        }

        // Passing false keeps the searching UI, which the retry task in joinRoom needs while it
        // resends globally.
        if(visible ==  true){
            mbuttoncancelroom.setEnabled(false);
            mbuttoncancelroom.setVisibility(View.INVISIBLE);
            mainLoadingLayout.setVisibility(View.INVISIBLE);
            mbuttonjoinroom.setEnabled(true);
            mbuttonjoinroom.setVisibility(View.VISIBLE);
        }

        // Resends the last payload built by joinSocketPut as cancelmatch; before any join obj has
        // no matchType, so nothing is sent.
        if(!obj.isNull("matchType") && mSocket != null)
            mSocket.emit("cancelmatch", obj);

    }


    /**
     * 매칭을 요청하고, 3초 안에 매칭되지 않으면 국가 구분 없이 다시 요청한다.
     */
    public void joinRoom(){


        // Opposite-gender matching needs at least SELECT_GENDER points; below that only a toast
        // shows and no request is sent.
        if(genderinfo.equals("OtherGender")){
            Integer point = Integer.parseInt(getuser_point);
            if(point <AppConst.SELECT_GENDER){
                Toaster.longToast(R.string.othergender_matching_not_point);
                return;
            }
        }
        // Each start begins with a country-specific request and no match recorded.
        isglobalSwitch = false;
        isMatching = false;
        count_ad++;

        // Swaps to the searching state: cancel button and loading layout shown, start button
        // hidden and disabled.
        mbuttoncancelroom.setEnabled(true);
        mbuttoncancelroom.setVisibility(View.VISIBLE);
        mainLoadingLayout.setVisibility(View.VISIBLE);
        mbuttonjoinroom.setVisibility(View.INVISIBLE);
        mbuttonjoinroom.setEnabled(false);


        // First request uses the country suffix, since isglobalSwitch was just cleared.
        joinSocketPut();


        // Timer runs on its own thread, so the task hops to the UI thread; if no "news" reply has
        // set isMatching within 3000 ms, it cancels the country request without touching the UI
        // and resends without the country code. Only this one retry is scheduled.
        mTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isMatching == false) {
                            cancelRoom(false);
                            isglobalSwitch = true;
                            joinSocketPut();
                        }
                    }
                });
            }
        };

        mTimer = new Timer();
        mTimer.schedule(mTask, 3000);
    }

   /**
    * One payload object reused by every request; put overwrites the same keys, so it always holds
    * the most recent request, which cancelRoom sends back as cancelmatch.
    */
   JSONObject obj = new JSONObject();
   public void joinSocketPut(){

       String countryCodeSwitch = countryCode;

       // Global mode drops the suffix: countryCode "US" gives appName "hellochatUS", global gives
       // "hellochat".
       if(isglobalSwitch == true){
           countryCodeSwitch = "";
       }

       Log.d("XXX","global : " + isglobalSwitch);
       try {
           // "OtherGender" always sends matchType "1"; "Whole" picks the type at random below.
           switch (genderinfo) {
               case "OtherGender":
                   obj.put("matchType", "1");
                   obj.put("gender", genderstr);
                   obj.put("appName", "hellochat"+countryCodeSwitch);
                   obj.put("userId", currentUser.getId());
                   break;
               default:
                   // nextInt(10) yields 0 to 9 and only 0 passes, so one request in ten sends
                   // matchType "1" and the rest send "0".
                   int randomNum = new Random().nextInt(10);
                   if(randomNum < 1){
                       obj.put("matchType", "1");
                       obj.put("gender", genderstr);
                       obj.put("appName", "hellochat"+countryCodeSwitch);
                       obj.put("userId", currentUser.getId());
                   }else{
                       obj.put("matchType", "0");
                       obj.put("gender", genderstr);
                       obj.put("appName", "hellochat"+countryCodeSwitch);
                       obj.put("userId", currentUser.getId());
                   }
                   break;
           }
       } catch (JSONException e) {
           e.printStackTrace();
       }

       // matchType is set by any successful put above, so in practice this skips the emit only
       // while the socket doesn't exist.
       if(!obj.isNull("matchType") && mSocket != null)
           mSocket.emit("match", obj);
   }



    /**
     * 매칭이 완료되면 통화를 시작하거나 상대의 수락을 기다린다.
     */
    public void initRoom(){

        // Cancels a wait left from an earlier match before a new one can start.
        if(mTimer1 != null){
            mTimer1.cancel();
        }

        // The connecting dialog stays until onResume sees isCallCome or the acceptance timer hides
        // it.
        showProgressDialog(R.string.dlg_connect);

        // When the received id differs from this user's id, this side places the call; when it
        // equals it, this side waits for an incoming call.
        if(!oppID.equals(currentUser.getId().toString())){
            startNotPushCall();
        }else{
            // isAccept starts false; nothing in this class sets it true, so only a write from
            // outside within 12 seconds prevents the timeout branch.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isAccept",false);
            editor.commit();

            mTask1 = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                                // After 12000 ms without acceptance the dialog closes with a
                                // disconnected toast, and opposite-gender searches get their
                                // points back.
                                boolean isAccept = sharedPreferences.getBoolean("isAccept",false);
                                if(isAccept == false){
                                    Toaster.longToast(R.string.text_status_disconnected);
                                    hideProgressDialog();
                                    // The refund reads getuser_point after the deduction below has
                                    // already run: with "50" points and REWARD_OHERGENDER 10, the
                                    // deduction leaves "40" and the refund writes "P50".
                                    if(genderinfo.equals("OtherGender")){
                                        Integer point = Integer.parseInt(getuser_point);
                                        Integer pointAdd = point + AppConst.REWARD_OHERGENDER;
                                        getuser_point = pointAdd.toString();
                                        try {
                                            JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                                            userCustomdata.put("user_point", "P" + pointAdd.toString());
                                            currentUser.setCustomData(userCustomdata.toString());
                                            currentUser.setPassword(null);

                                            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                                                @Override
                                                public void onSuccess(QBUser result, Bundle params) {
                                                    Log.d("XXX", "success");
                                                }

                                                @Override
                                                public void onError(QBResponseException responseException) {
                                                    Log.d("XXX ", "XXX : " + responseException);
                                                }
                                            });

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        }
                    });
                }
            };
            mTimer1 = new Timer();
            mTimer1.schedule(mTask1, 12000);

        }

        // Deducts for opposite-gender matching on both sides, whether calling or waiting, and
        // saves "P" plus the new value, e.g. "50" minus 10 stores "P40".
        if(genderinfo.equals("OtherGender")){
            Integer point = Integer.parseInt(getuser_point);
            Integer pointMinus = point - AppConst.REWARD_OHERGENDER;
            getuser_point = pointMinus.toString();
            try {
                JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                userCustomdata.put("user_point", "P" + pointMinus.toString());
                currentUser.setCustomData(userCustomdata.toString());
                currentUser.setPassword(null);

                requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        Log.d("XXX","success");
                    }

                    @Override
                    public void onError(QBResponseException responseException) {
                        Log.d("XXX ","XXX : " + responseException);
                        Toaster.longToast(R.string.update_error);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }




        Log.i(LOGTAG, "join room button clicked.");
        // Returns the buttons to the idle state now that the search is over.
        mbuttoncancelroom.setEnabled(false);
        mbuttoncancelroom.setVisibility(View.INVISIBLE);
        mainLoadingLayout.setVisibility(View.INVISIBLE);
        mbuttonjoinroom.setEnabled(true);
        mbuttonjoinroom.setVisibility(View.VISIBLE);

    }

    /**
     * 현재 유저의 성별 정보에 따라서 현재 선호 성별을 선택하는 함수.
     */
    void genderDropDownView(){
        gender = getuser_gender;
        genderstr = gender;

        // Any gender other than "MEN" maps to "W".
        if(genderstr.equals("MEN")){
            genderstr = "M";
        }else{
            genderstr = "W";
        }
        ArrayAdapter<String> spinnerArrayAdapter = null;
        // Position 0 is both genders and position 1 is the gender opposite to the user's own, so
        // position 1 always means opposite-gender matching.
        if("MEN".equals(gender)){
           spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                   new String[] {getString(R.string.main_select_gender_both),getString(R.string.login_select_gender_female)}
           );
        }else {
            spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                    new String[] {getString(R.string.main_select_gender_both),getString(R.string.login_select_gender_male)}
            );
        }

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpiner.setAdapter(spinnerArrayAdapter);

        genderSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Both-genders choice is free: text hidden, both icon, genderinfo "Whole".
                if(position == 0){
                    findViewById(R.id.select_gender_text).setVisibility(View.GONE);
                    genderIc.setImageResource(R.drawable.ic_both);
                    genderinfo = "Whole";

                }
                else{

                    // Position 1 needs SELECT_GENDER points; below that, genderinfo falls back to
                    // "Whole", the selected row view is hidden, the hint text shows and a dialog
                    // explains.
                    Integer point = Integer.parseInt(getuser_point);
                    if(point < AppConst.SELECT_GENDER){

                        genderIc.setImageResource(R.drawable.ic_both);
                        genderinfo = "Whole";
                        selectedItemView.setVisibility(View.GONE);
                        findViewById(R.id.select_gender_text).setVisibility(View.VISIBLE);

                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                        alert.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        alert.setMessage(R.string.other_gender_matching_not_point);

                        alert.show();


                    }else{
                        // With enough points the choice sticks and the icon shows the opposite
                        // gender; points are charged only later in initRoom when a match arrives.
                        genderinfo = "OtherGender";
                        if("MEN".equals(gender)){
                            genderIc.setImageResource(R.drawable.ic_female);
                        }else {
                            genderIc.setImageResource(R.drawable.ic_male);
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                        alert.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                        alert.setMessage(R.string.other_gender_matching);

                        alert.show();
                    }

                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isCallCome is true after startNotPushCall launched CallActivity, so returning here hides
        // the connecting dialog shown by initRoom.
        boolean isCallCome = sharedPreferences.getBoolean("isCallCome",false);
        if(isCallCome == true){
            hideProgressDialog();
        }

        // Clears the call, matching and point flags on every resume so each visit starts idle.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome",false);
        editor.putBoolean("isMathing",false);
        editor.putBoolean("isCallPoint",false);
        editor.commit();

        isglobalSwitch = false;

        // Re-reads the custom data so point changes written into currentUser, as in onRewarded and
        // initRoom, show on the point label.
        try {
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            getuser_gender = currentUser_jsonobject.getString("user_gender");
            getuser_isads = currentUser_jsonobject.getString("user_isads");
            getuser_point = currentUser_jsonobject.getString("user_point").replace("P", "");
            getuser_nation  = currentUser_jsonobject.getString("user_nation");
            Log.d("XXXXX","XXX : " + currentUser_jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.cash_point)).setText(getuser_point);

        // Recomputes isads from the freshly read value with the same exact "true" test as
        // onCreate.
        if(getuser_isads.equals("true")){
            isads = true;
        }else{
            isads = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /** 푸시 리시버를 해제하는곳**/
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver);
        // cancelRoom(false) sends cancelmatch for the last request before the socket disconnects;
        // any exception in this block is caught and ignored, so teardown never throws.
        try {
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


    public void customObjectCreate(){

        // Builds a "Matching" custom object holding the country code and gender; the result is
        // only logged.
        QBCustomObject newRecord = new QBCustomObject("Matching");

        HashMap<String, Object> fields = new HashMap<String, Object>();

        fields.put("country", countryCode);
        fields.put("gender", gender);

        newRecord.setFields(fields);
        QBCustomObjects.createObject(newRecord).performAsync(new QBEntityCallback<QBCustomObject>() {

            @Override
            public void onSuccess(QBCustomObject object, Bundle params) {
                Log.i("XXX", "onSuccess : " + object);
            }

            @Override
            public void onError(QBResponseException errors) {
                Log.d("XXX", "onError : " + errors);
            }
        });
    }

    /**
     * 푸시알림없이 화상통화를 시작하는 함수
     */
    public void startNotPushCall(){


        // Marks that a call screen is being opened so onResume hides the connecting dialog on
        // return.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCallCome",true);
        editor.commit();

        ArrayList<Integer> opponentsList = new ArrayList<Integer>();
        // oppID is parsed as an integer user id; a non-numeric id would throw
        // NumberFormatException here.
        opponentsList.add(Integer.parseInt(oppID));
        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());
        // A one-opponent video session is created and set as the current session before
        // CallActivity starts.
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        Intent intent = new Intent(this, CallActivity.class);
        // Extras tell CallActivity the call came from this screen and is not a conversation call.
        intent.putExtra("conversation_reason", false);
        intent.putExtra("whIncome","MAIN");

        startActivityForResult(intent, MainActivity.MAIN_ACTIVITY);

    }

    /**
     * 뒤로가기 버튼 클릭 이벤트 - 두번 눌러야 종료된다.
     */
    @Override
    public void onBackPressed() {
        // Example: a press at 0 s sets canExit and toasts; a press at 1 s finishes; with no second
        // press, the message at 2 s clears canExit.
        if(canExit == true){
            finish();
        }else{
            canExit = true;
            Toast.makeText(getApplicationContext(),getString(R.string.doubleclick_exit),Toast.LENGTH_SHORT).show();
        }
        // Every press posts another reset, so an earlier pending reset can clear canExit sooner
        // than two seconds after the latest press.
        mHandler.sendEmptyMessageDelayed(1,2000);
    }

    /**
     * 2초뒤에 취소
     */
    public Handler mHandler = new Handler()
    {
        // Created at field initialization on the main thread, so it runs on the main looper; only
        // what 1 is handled.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Clears the exit flag two seconds after a back press.
                case 1: //mHandler.sendEmptyMessageDelayed(1, 2000) 반응
                    canExit=false;
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Socket.IO invokes listeners off the main thread, so the handler posts its work to the UI
     * thread before touching views or timers.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first event argument is taken as the opponent id and compared with this
                    // user's id in initRoom.
                    oppID = args[0].toString();
                    // Cancels the 3-second retry; isMatching also stops a retry task that has
                    // already been posted to the UI thread.
                    if(mTimer != null){
                        mTimer.cancel();
                    }
                    isMatching = true;
                    initRoom();
                    if(mSocket != null){
                        // Tells the server to leave the room once the match is handled.
                        mSocket.emit("leaveroom");
                    }

                }
            });
        }
    };

    /**
     * Any "new-push-event" local broadcast rewrites user_gender to "MEN" and sends the update,
     * then closes the screen without waiting for the update's result.
     */
    private BroadcastReceiver pushBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                userCustomdata.put("user_gender", "MEN");
                currentUser.setCustomData(userCustomdata.toString());
                currentUser.setPassword(null);

                requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        Log.d("XXX","success");
                    }

                    @Override
                    public void onError(QBResponseException responseException) {
                        Log.d("XXX ","XXX : " + responseException);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }



            // The toast and finish run whether the JSON step succeeded or threw.
            Toaster.longToast(getString(R.string.network_error));
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-attaches the listener and preloads a video after any returning activity, so the
        // double-point offer below can be shown.
        mAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        if (requestCode == MAIN_ACTIVITY) {
            // nextInt(10) < 7 covers 0 to 6, seventy percent of returns from a call: that branch
            // hides the double-point button and may open the interstitial; 7 to 9 show the button
            // only if a video is ready.
            int randomNum = new Random().nextInt(10);
            if(randomNum < 7){
                doublePoint.setVisibility(View.GONE);
                // The interstitial screen needs both the global POPUPADVISIBLE switch and this
                // user's ad setting.
                if(AppConst.POPUPADVISIBLE && isads){
                    Intent intent = new Intent(this, AdInterstitialActivity.class);
                    intent.putExtra("isfirst",false);
                    MainActivity.this.startActivity(intent);
                }
            } else {
                if(mAd.isLoaded()){
                    doublePoint.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    private void loadRewardedVideoAd() {
        // Skips loading when a video is already loaded, so repeated calls don't start a second
        // request.
        if(!mAd.isLoaded()){
            mAd.loadAd(getString(R.string.video_ad_unit_id),
                    new AdRequest.Builder().build());
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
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

    @Override
    public void onRewardedVideoAdClosed() {
        // Loads the next video once one closes, so the next offer can be shown.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Adds REWARD_ADS_POINT_DOUBLE to the current points, e.g. "40" plus 20 saves "P60";
        // getuser_point itself is not changed here, and onResume reads the new value back from the
        // custom data.
        Integer point = Integer.parseInt(getuser_point);
        Integer pointAdd = point + AppConst.REWARD_ADS_POINT_DOUBLE;
        try {
            JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
            userCustomdata.put("user_point", "P" + pointAdd.toString());
            currentUser.setCustomData(userCustomdata.toString());
            currentUser.setPassword(null);

            // The progress dialog is created once and reused by later rewards.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes the back key so the dialog can't be dismissed while the update
                        // runs.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                };
                progressDialog.setOnKeyListener(keyListener);
            }

            progressDialog.setMessage(getString(R.string.dlg_point_user));
            progressDialog.show();

            // On success a toast confirms the points and the dialog closes; on error an
            // update-error toast shows.
            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser result, Bundle params) {
                    Toaster.longToast(getString(R.string.put_point));
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onError(QBResponseException responseException) {
                    Log.d("XXX ","XXX : " + responseException);
                    Toaster.longToast(R.string.update_error);
                    progressDialog.dismiss();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    private void registerReceiver() {
        // Checks Play Services, then listens for the local "new-push-event" action handled by
        // pushBroadcastReceiver.
        googlePlayServicesHelper.checkPlayServicesAvailable(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushBroadcastReceiver,
                new IntentFilter("new-push-event"));
    }

    private void sendPushMessage() {


        // Builds a push event with message "gender" for the development environment, addressed
        // only to the user id of the current session.
        QBEvent qbEvent = new QBEvent();
        qbEvent.setNotificationType(QBNotificationType.PUSH);
        qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);
        qbEvent.setMessage("gender");

        StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
        userIds.add(QBSessionManager.getInstance().getSessionParameters().getUserId());
        Log.d("SDF","SDF : " + QBSessionManager.getInstance().getSessionParameters().getUserId());

        qbEvent.setUserIds(userIds);

        QBPushNotifications.createEvent(qbEvent).performAsync(new QBEntityCallback<QBEvent>() {
            @Override
            public void onSuccess(QBEvent qbEvent, Bundle bundle) {
                Log.d("s","qbEvent : " + qbEvent);
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d("e","error : " + e);
            }
        });
    }

}
