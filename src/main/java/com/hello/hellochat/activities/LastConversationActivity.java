/*
 * Lists the current user's past conversation entries, read from the user_lastconversation field of
 * the QuickBlox user's custom data, in reverse of the stored order. onCreate splits that field
 * into comma-separated entries, reverses them, and splits each on dots into three parallel arrays
 * that loadNextDataFromApi feeds to the list adapter. The trash buttons ask for confirmation, then
 * blank the field on the server and swap in an empty adapter. When there is no stored history, a
 * description view is shown instead.
 */
package com.hello.hellochat.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hello.hellochat.adapters.LastConversationListAdapter;
import com.hello.hellochat.scroll.EndlessScrollListener;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LastConversationActivity extends BaseActivity {

    /**
     * Static, so it holds the user fetched by the latest onCreate, and the delete handler edits
     * this same object.
     */
    public static QBUser currentUser;

    private LastConversationListAdapter  adapter;
    private ListView listview;
    /**
     * Counts rows added to the adapter; the scroll listener loads more only while it is below
     * lastuserBlockLength.
     */
    private Integer userNum = 0;
    private Integer lastuserBlockLength = 0;
    private Integer i;

    private TextView lastConversationNoneDesc;

    /**
     * True only during the first pass through onCreate, which clears it at its end.
     */
    private boolean isFirst = true;

    /**
     * Raw field text, null when the field is missing or empty; the three arrays below hold the
     * parsed pieces of each entry at the same index, and dum_data is scratch space for one entry.
     */
    String LastConversation = null;
    String [] lastConversationArr = null;
    String [] lastConversationArr_date = null;
    String [] lastConversationArr_name = null;
    String [] dum_data = null;

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_last_conversation);



        // Read once at creation; later edits go through this same object.
        currentUser = QBChatService.getInstance().getUser();

        lastConversationNoneDesc = (TextView) findViewById(R.id.lastConversation_none_desc);

        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater mInflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View actionbar = mInflater.inflate(R.layout.lastconversation_toolbar, null);
        mActionBar.setCustomView(actionbar);
        Toolbar parent = (Toolbar) actionbar.getParent(); // remove 16dp margin on the left
        parent.setContentInsetsAbsolute(0, 0);

        adapter = new LastConversationListAdapter(this);

        listview = (ListView) findViewById(R.id.lastConversationList);
        listview.setAdapter(adapter);
        listview.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                if( userNum < lastuserBlockLength) { loadNextDataFromApi(); }

                return true;
            }



        });

        View.OnClickListener exit_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        findViewById(R.id.lastconversation_exit).setOnClickListener(exit_btn);
        findViewById(R.id.lastconversation_btn).setOnClickListener(exit_btn);


        // Shared by both trash views, so either one opens the confirmation dialog.
        View.OnClickListener trash_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(LastConversationActivity.this);
                alert_confirm.setMessage(getString(R.string.delete_LastConversation)).setCancelable(false).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 'YES'

                                try {

                                    JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
                                    // An empty string is what onCreate treats as having no
                                    // history.
                                    currentUser_jsonobject.put("user_lastconversation", "");
                                    currentUser.setCustomData(currentUser_jsonobject.toString());
                                    currentUser.setPassword(null);

                                    // The dialog stays up until either update callback hides it.
                                    showProgressDialog(R.string.dlg_ad_loading);
                                    requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>() {
                                        @Override
                                        public void onSuccess(QBUser result, Bundle params) {
                                            Log.d("XXX", "success");
                                            // A fresh empty adapter clears the visible list
                                            // without re-reading the field.
                                            adapter = new LastConversationListAdapter(LastConversationActivity.this);
                                            listview.setAdapter(adapter);
                                            hideProgressDialog();
                                               }

                                            @Override
                                            public void onError (QBResponseException responseException){
                                                Log.d("XXX ", "XXX : " + responseException);
                                                Toaster.longToast(R.string.update_error);
                                                hideProgressDialog();
                                          }
                                      });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Action for 'NO' Button

                    }
                });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            }
        };

        findViewById(R.id.lastconversation_trash).setOnClickListener(trash_btn);
        findViewById(R.id.lastconversation_trashbtn).setOnClickListener(trash_btn);



        try {
            // If the custom data lacks the key, the JSONException is printed and LastConversation
            // stays null, so the empty-state text shows.
            JSONObject currentUser_jsonobject = new JSONObject(currentUser.getCustomData());
            LastConversation = currentUser_jsonobject.getString("user_lastconversation");
            // An empty stored string is handled the same as a missing one.
            if(LastConversation.equals(""))
                LastConversation = null;

        } catch (JSONException e) {
            e.printStackTrace();

        }

        if(LastConversation != null) {
            // Example: "a.1.x,b.2.y" splits into ["a.1.x","b.2.y"], is reversed to
            // ["b.2.y","a.1.x"], and the loop then leaves ids ["b","a"], second pieces ["2","1"]
            // and third pieces ["y","x"].
            lastConversationArr = LastConversation.split(",");


            Log.d("LastConversation ", "LastConversation : " + LastConversation.length());

            List<String> list = Arrays.asList(lastConversationArr);
            // Arrays.asList is backed by the array, so reversing the list reverses
            // lastConversationArr in place; the copy below keeps that order.
            Collections.reverse(list);
            lastConversationArr = list.toArray(new String[list.size()]);


            // Sized one larger than the entry count, so the last slot always stays null.
            lastConversationArr_date = new String[lastConversationArr.length + 1];

            lastConversationArr_name = new String[lastConversationArr.length + 1];


            for (int i = 0; i < lastConversationArr.length; i++) {
                dum_data = lastConversationArr[i].split("\\.");           //. 기준으로 쪼개기

                // An entry with fewer than three dot-separated pieces stops parsing; it and every
                // later entry keep their raw text with null second and third pieces.
                if(dum_data.length < 3)   //error
                    break;

                lastConversationArr_date[i] = dum_data[1] ;
                lastConversationArr_name[i] = dum_data[2] ;

                // The entry is replaced by its first piece only after its split, so the raw text
                // is not needed again.
                lastConversationArr[i] = dum_data[0];

            }
        }

        // lastConversationArr is non-null whenever LastConversation is, so the empty-state text
        // appears only when no history is stored.
        if(LastConversation == null || (lastConversationArr == null && isFirst))
        {
            lastConversationNoneDesc.setVisibility(View.VISIBLE);
        }
        else
            loadNextDataFromApi();

        isFirst = false;

    }


    // Adds every parsed conversation entry to the list
    public void loadNextDataFromApi() {

        // Adds every entry, including any left unparsed by the break in onCreate, and bumps
        // userNum once per row.
        for(int i = 0; i < lastConversationArr.length; i++) {

            adapter.addItem(lastConversationArr[i], lastConversationArr_date[i], lastConversationArr_name[i]);
            userNum = userNum + 1;
            adapter.notifyDataSetChanged();

        }

    }


}
