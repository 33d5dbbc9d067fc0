package com.hs.gaycamchat;

import android.content.Intent;

import com.hs.gaycamchat.activities.LoginActivity;
import com.hs.gaycamchat.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts the app from its launcher on a played device, prints each screen it shows and saves the last one. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = new Device().printScreens(System.out);
        device.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, LoginActivity.class.getName()));
        device.waitFor(MainActivity.class, 20000);
        device.run(3000);
        File png = new File("target/start.png");
        device.savePng(png);
        System.out.println("saved " + png.getAbsolutePath());
        device.close();
    }
}
