/*
 * Backs a list of past conversation partners and lets the user video-call one of them. addItem
 * fills the list, and getView binds each row's name and date and wires its chat button. A tap
 * looks up the partner's record in the "pushCheck" custom object class. It asks for confirmation
 * when push is on or no record exists, and otherwise shows a notice. After confirmation, the
 * current user's points from LastConversationActivity.currentUser are checked. If they are high
 * enough, it creates a video session with the partner, registers it with WebRtcSessionManager,
 * starts CallActivity and records "isCallPoint" in preferences.
 */
package com.hello.hellochat.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hello.hellochat.activities.CallActivity;
import com.hello.hellochat.activities.LastConversationActivity;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.item.LastConversationListItem;
import com.hello.hellochat.model.LastConversationListVO;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LastConversationListAdapter extends BaseAdapter {
    /**
     * Indexed directly by the position values passed to getView, getItem and deleteItem.
     */
    private ArrayList<LastConversationListItem> listViewItemList = new ArrayList<LastConversationListItem>();
    private ProgressDialog progressDialog;
    private ImageView iconImageView;
    /**
     * Overwritten on every getView call, so it holds only the most recently bound row's data.
     */
    private LastConversationListVO LastConversationListVO;
    Activity thisActivity;
    public SharedPreferences sharedPreferences;

    public LastConversationListAdapter(Activity thisActivity) {
        this.thisActivity = thisActivity;

    }

    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int pos = position;
        final Context context = parent.getContext();

        // Set on every row bind; trueAlert relies on it, which holds because its button only
        // exists in a bound row.
        sharedPreferences = thisActivity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on each call; convertView is not reused.
        convertView = inflater.inflate(R.layout.last_conversation_list_item, parent, false);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.last_conversation_name);
        TextView dateTextView = (TextView) convertView.findViewById(R.id.last_conversation_date);

        final LastConversationListItem listViewItem = listViewItemList.get(position);


        LastConversationListVO = listViewItem.getChatHistoryListVO();
        nameTextView.setText(LastConversationListVO.getUserName());
        dateTextView.setText(LastConversationListVO.getDate());

        Button chatButton = (Button) convertView.findViewById(R.id.btn_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = ProgressDialog.show(thisActivity, "", context.getString(R.string.dlg_ad_loading), true);

                // Check whether the opponent accepts push notifications before calling
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                // Filters on the userId field using this row's user key.
                requestBuilder.or("userId", listViewItemList.get(pos).getChatHistoryListVO().getUserKey());
                Log.d("sdfs", "sd : " + listViewItemList.get(pos).getChatHistoryListVO().getUserKey());
                QBCustomObjects.getObjects("pushCheck", requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
                    @Override
                    public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                        progressDialog.dismiss();
                        if (customObjects.size() > 0) {
                            // Only the first matching record is checked, and only a value equal to
                            // Boolean true allows the call; a string such as "true" leads to
                            // falseAlert.
                            if (customObjects.get(0).getFields().get("ispush").equals(true)) {
                                trueAlert(pos);
                            } else {
                                falseAlert();
                            }
                        } else {
                            // A partner with no record is treated as accepting push.
                            trueAlert(pos);
                        }
                    }

                    @Override
                    public void onError(QBResponseException errors) {
                        // On a failed lookup no call is offered; only a toast is shown.
                        progressDialog.dismiss();
                        Toaster.longToast(R.string.network_error);
                    }
                });
            }
        });


        return convertView;
    }

    public void trueAlert(int position) {

        final int pos = position;

        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(thisActivity);
        alert_confirm.setMessage(thisActivity.getString(R.string.request_LastConversation)).setCancelable(false).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // user_point is stored as "P" plus a number, so "P120" becomes 120 and
                            // is compared with LASTCONVERSATION_CALL_POINT.
                            String getuser_point = new JSONObject(LastConversationActivity.currentUser.getCustomData()).getString("user_point").replace("P","");
                            Integer point = Integer.parseInt(getuser_point);
                            if(point < AppConst.LASTCONVERSATION_CALL_POINT){
                                Toaster.longToast(R.string.othergender_matching_not_point);
                            }else {
                                ArrayList<Integer> opponentsList = new ArrayList<Integer>();
                                // The user key must be a numeric chat user id, because it is
                                // parsed with Integer.parseInt.
                                opponentsList.add(Integer.parseInt(listViewItemList.get(pos).getChatHistoryListVO().getUserKey()));
                                QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
                                QBRTCClient qbrtcClient = QBRTCClient.getInstance(thisActivity.getApplicationContext());
                                QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
                                WebRtcSessionManager.getInstance(thisActivity).setCurrentSession(newQbRtcSession);

                                Intent intent = new Intent(thisActivity, CallActivity.class);
                                intent.putExtra("conversation_reason", false);
                                // Request code 1; conversation_reason false is passed to
                                // CallActivity.
                                thisActivity.startActivityForResult(intent, 1);

                                // The flag is written only after CallActivity has been started,
                                // not when points are too low.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("isCallPoint", true);
                                editor.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Custom data that cannot be parsed or has no user_point is reported
                            // with the network error message.
                            Toaster.longToast(R.string.network_error);
                        }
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

    /**
     * Tells the user that this partner does not accept push, so no call is made; confirming just
     * closes the dialog.
     */
    public void falseAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.setMessage(R.string.push_false_alert);
        builder.show();

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift after deleteItem.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position);
    }

    /**
     * Appends without notifying observers, unlike deleteItem.
     */
    public void addItem(String oppKey, String stringdate, String nickname) {
        LastConversationListItem item = new LastConversationListItem();
        LastConversationListVO model = new LastConversationListVO();

        model.setUserKey(oppKey);
        model.setDate(stringdate);
        model.setUserName(nickname);
        item.setChatHistoryListVO(model);
        listViewItemList.add(item);
    }


    public void deleteItem(int position) {
        // Removes by index, shifting later rows up, then refreshes the list.
        listViewItemList.remove(position);
        notifyDataSetChanged();
    }
}
