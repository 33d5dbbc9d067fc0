/*
 * Runs an in-app store screen: six buttons each launch a Google Play purchase for a product id
 * taken from string resources, and a completed purchase adds a matching number of points to the
 * current QuickBlox user's custom data. It binds to the Play billing service and sets up
 * IabHelper; once setup finishes, successful or not, it consumes every owned item so each product
 * can be bought again. The chosen product is kept in id_itemContent between Buy and
 * onActivityResult, which maps it to a point amount and saves the new total to the server.
 */
package com.hello.hellochat.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.hello.hellochat.R;
import com.hello.hellochat.util.IabHelper;
import com.hello.hellochat.util.IabResult;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CashPointActivity extends BaseActivity {


    /**
     * Set by the service connection callbacks and by InappInit; all purchase and consume calls go
     * through it.
     */
    IInAppBillingService mService;
    IabHelper mHelper;


    /**
     * Product id of the last button pressed, null until then; onActivityResult reads it to pick
     * the point amount, so each button sets it before calling Buy.
     */
    public String id_itemContent = null;

    /**
     * Only the point value among these feeds the update; the others are read from the same JSON
     * alongside it.
     */
    private String userSn;
    private String getuser_gender = null;
    private String getuser_isads = null;
    private String getuser_point = null;
    private String getuser_nation = null;

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.cashpoint_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cashpoint);


        // Bind to the Play billing service; mServiceConn stores the binder in mService
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // mServiceConn.onServiceConnected.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true); //billing 메시지 등등

        // InappInit stores the values it is given back into the fields and then starts the
        // helper's asynchronous setup.
        InappInit(mService, mHelper);

        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater mInflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View actionbar = mInflater.inflate(R.layout.store_toolbar,null);
        mActionBar.setCustomView(actionbar);
        Toolbar parent = (Toolbar) actionbar.getParent(); // remove 16dp margin on the left
        parent.setContentInsetsAbsolute(0, 0);


        //퇴장버튼 만들기
        View.OnClickListener exit_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.chatexit_store).setOnClickListener(exit_btn);
        findViewById(R.id.chatexitbtn_store).setOnClickListener(exit_btn);

        //버튼 텍스트 가져오기
        Button innapp1 = (Button) findViewById(R.id.innappbtn_1);
        innapp1.setText(getString(R.string.in_app_product_1));
        Button innapp2 = (Button) findViewById(R.id.innappbtn_2);
        innapp2.setText(getString(R.string.in_app_product_2));
        Button innapp3 = (Button) findViewById(R.id.innappbtn_3);
        innapp3.setText(getString(R.string.in_app_product_3));
        Button innapp4 = (Button) findViewById(R.id.innappbtn_4);
        innapp4.setText(getString(R.string.in_app_product_4));
        Button innapp5 = (Button) findViewById(R.id.innappbtn_5);
        innapp5.setText(getString(R.string.in_app_product_5));
        Button innapp6 = (Button) findViewById(R.id.innappbtn_6);
        innapp6.setText(getString(R.string.in_app_product_6));

        //버튼 눌렀을때의 내용
        innapp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product id is stored before Buy runs so the result handler can tell which
                // product was bought; the other five buttons follow the same pattern.
                id_itemContent = getString(R.string.shufflepoint_1);
                Buy(getString(R.string.shufflepoint_1));
            }
        });

        innapp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id_itemContent = getString(R.string.shufflepoint_2);
                Buy(getString(R.string.shufflepoint_2));
            }
        });

        innapp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id_itemContent = getString(R.string.shufflepoint_3);
                Buy(getString(R.string.shufflepoint_3));
            }
        });

        innapp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id_itemContent = getString(R.string.shufflepoint_4);
                Buy(getString(R.string.shufflepoint_4));
            }
        });

        innapp5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id_itemContent = getString(R.string.shufflepoint_5);
                Buy(getString(R.string.shufflepoint_5));
            }
        });

        innapp6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id_itemContent = getString(R.string.shufflepoint_6);
                Buy(getString(R.string.shufflepoint_6));
            }
        });



    }

   /**
    * Keeps mService in step with the binding: the AIDL proxy on connect, null on disconnect.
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
     * The parameters shadow the fields of the same names, so the this-qualified assignments are
     * needed to store them.
     */
    public void InappInit(IInAppBillingService mService, IabHelper mHelper){
        this.mService=mService;
        this.mHelper=mHelper;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup shows an error toast but still goes on to the consume step below.
                if (!result.isSuccess()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.buy_error) ,Toast.LENGTH_SHORT).show();
                }
                AlreadyPurchaseItems();


            }
        });

    }

    public void AlreadyPurchaseItems(){
        try {

            // getPurchases 는 Purchase돼있는 아이템 가져오기.
            // Every owned item is consumed so it can be bought again.

            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            // RESPONSE_CODE 0 is the billing API's success value; any other code skips consuming
            // entirely.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                // With a null continuation token only the first batch of purchases is returned;
                // later batches are not requested here.
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] tokens = new String[purchaseDataList.size()];
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject o = new JSONObject(purchaseData);
                    // Each purchase record is a JSON string, and its purchaseToken is the value
                    // consumePurchase needs.
                    tokens[i] = o.getString("purchaseToken");

                    mService.consumePurchase(3, getPackageName(), tokens[i]);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    public void Buy(String id_item){
        try {
            // API version 3 and type "inapp" ask Play for a purchase intent for this product; the
            // last argument is the developer payload that comes back with the purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),id_item, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // If Play returns no intent, no purchase screen opens and no result arrives.
            if (pendingIntent != null) {
                // Request code 1001 is the value onActivityResult matches; the three zeros are the
                // flag mask, flag values and extra flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0,
                        0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mServiceConn is set when the activity is constructed, so this check passes and the bind
        // from onCreate is undone here.
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only code 1001 with RESULT_OK is handled; cancelled or failed purchases add no points.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {

                // The point update runs only in the branch where IabHelper returns false, meaning
                // the helper did not take this result as its own.
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

                    // not handled by IAP lib. continue with normal onActivityResult.
                    super.onActivityResult(requestCode, resultCode, data);


                    // Stays 0 if id_itemContent matches none of the six ids, in which case the
                    // save below writes back the same total.
                    Integer addPoint = 0;
                    // Each product id maps to the point string with the same index, e.g.
                    // shufflepoint_3 gives point_3.
                    if (id_itemContent.equals(getString(R.string.shufflepoint_1))) {
                        addPoint = Integer.parseInt(getString(R.string.point_1));
                    } else if (id_itemContent.equals(getString(R.string.shufflepoint_2))) {
                        addPoint = Integer.parseInt(getString(R.string.point_2));
                    } else if (id_itemContent.equals(getString(R.string.shufflepoint_3))) {
                        addPoint = Integer.parseInt(getString(R.string.point_3));
                    } else if (id_itemContent.equals(getString(R.string.shufflepoint_4))) {
                        addPoint = Integer.parseInt(getString(R.string.point_4));
                    } else if (id_itemContent.equals(getString(R.string.shufflepoint_5))) {
                        addPoint = Integer.parseInt(getString(R.string.point_5));
                    } else if (id_itemContent.equals(getString(R.string.shufflepoint_6))) {
                        addPoint = Integer.parseInt(getString(R.string.point_6));
                    }


                    QBUser currentUser = QBChatService.getInstance().getUser();
                    // Without custom data there is no point field to update, so it warns and
                    // closes.
                    if (currentUser.getCustomData() == null) {
                        Toaster.longToast(R.string.network_error);
                        finish();
                        return;
                    }
                    try {
                        JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
                        getuser_gender = currentUser_jsonobject.getString("user_gender");
                        getuser_isads = currentUser_jsonobject.getString("user_isads");
                        // The stored point value carries a "P" prefix that is stripped before
                        // parsing, e.g. "P120" becomes "120".
                        getuser_point = currentUser_jsonobject.getString("user_point").replace("P", "");
                        getuser_nation = currentUser_jsonobject.getString("user_nation");

                        Log.d("XXXXX", "XXX : " + currentUser_jsonobject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toaster.longToast(R.string.network_error);
                        finish();
                        return;
                    }

                    // Worked example: a stored "P120" and a product worth 50 give 170, which is
                    // written back as "P170".
                    Integer point = Integer.parseInt(getuser_point);
                    point += addPoint;

                    try {
                        // The original custom data is re-parsed so every other key keeps its value
                        // and only user_point changes.
                        JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
                        userCustomdata.put("user_point", "P" + point.toString());

                        currentUser.setCustomData(userCustomdata.toString());
                        currentUser.setPassword(null);

                        requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                            @Override
                            public void onSuccess(QBUser result, Bundle params) {
                                // The activity closes only on success; on error it stays open
                                // after the toast.
                                Toaster.longToast(R.string.put_point);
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
    }
}
