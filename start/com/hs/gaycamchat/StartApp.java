package com.hs.gaycamchat;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app from its launcher on a played device, prints each screen it shows and saves the last one.
 * With -Dvariant=hellochat it starts the hellochat variant from its own launcher and picks a gender.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean hellochat = "hellochat".equals(System.getProperty("variant"));
        Class<? extends Activity> launcher = hellochat ? com.hello.hellochat.activities.LoginActivity.class
                : com.hs.gaycamchat.activities.LoginActivity.class;
        Class<? extends Activity> main = hellochat ? com.hello.hellochat.activities.MainActivity.class
                : com.hs.gaycamchat.activities.MainActivity.class;
        Device device = new Device().printScreens(System.out);
        device.launch(launcher, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, launcher.getName()));
        if (hellochat) {
            device.runUntil(() -> device.top().findViewById(R.id.gender_malebtn).isShown(), 20000);
            device.click(R.id.gender_malebtn);
        }
        device.waitFor(main, 20000);
        device.run(3000);
        File png = new File(hellochat ? "target/start-hellochat.png" : "target/start.png");
        device.savePng(png);
        System.out.println("saved " + png.getAbsolutePath());
        device.close();
    }
}
