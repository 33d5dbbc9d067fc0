/*
 * Base for the app's activities: on creation it takes the shared request executor from App, and it
 * offers one reusable progress dialog that the user cannot dismiss. Subclasses must supply a
 * snackbar anchor view and pair each showProgressDialog with hideProgressDialog.
 */
package com.hello.hellochat.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.hello.hellochat.App;
import com.hello.hellochat.utils.QBResRequestExecutor;

public abstract class BaseActivity extends AppCompatActivity {

    protected QBResRequestExecutor requestExecutor;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App.getInstance() is set in App.onCreate, which Android runs before any activity is
        // created, so it is not null here.
        requestExecutor = App.getInstance().getQbResRequestExecutor();
    }

    protected abstract View getSnackbarAnchorView();

    protected void showProgressDialog(@StringRes int messageId) {
        // Built once per activity and reused; later calls only swap the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Prevent dialog close on back press button
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
