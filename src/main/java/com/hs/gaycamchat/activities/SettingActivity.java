package com.hs.gaycamchat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.hs.gaycamchat.R;

import java.util.ArrayList;

// The flavor's settings: the hellochat ones in energy ("AG…"), with the flavor's main and sign-in, and no store
public class SettingActivity extends com.hello.hellochat.activities.SettingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.cash_section).setOnClickListener(null);
        findViewById(R.id.cash_store_section).setVisibility(View.GONE);
    }

    @Override
    protected String pointPrefix() {
        return "AG";
    }

    @Override
    protected Class<? extends Activity> loginActivity() {
        return LoginActivity.class;
    }

    @Override
    protected ArrayList<Activity> mainActivities() {
        return MainActivity.activityList;
    }
}
