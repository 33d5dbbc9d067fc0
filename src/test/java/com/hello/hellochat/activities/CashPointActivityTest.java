/*
 * Drives the point store screen under Robolectric for a signed-in user whose custom data starts at
 * P10. It checks that the six buttons show the product labels, and that the stored points change
 * only after a successful billing round trip. Each test launches the screen through Device and
 * taps a product button. In the paid cases the test then hands an activity result with request
 * code 1001 back to the screen by hand. PaidBilling replaces the default billing service so that a
 * buy request returns a pending intent and records which SKU was asked for.
 */
package com.hello.hellochat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.android.vending.billing.UnpaidBillingService;
import com.hello.hellochat.R;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CashPointActivityTest {
    /**
     * Parallel to TEXTS: BUTTONS[i] must show the text of TEXTS[i], so both arrays have to keep
     * the same order and a length of six.
     */
    private static final int[] BUTTONS = {R.id.innappbtn_1, R.id.innappbtn_2, R.id.innappbtn_3,
            R.id.innappbtn_4, R.id.innappbtn_5, R.id.innappbtn_6};
    private static final int[] TEXTS = {R.string.in_app_product_1, R.string.in_app_product_2,
            R.string.in_app_product_3, R.string.in_app_product_4, R.string.in_app_product_5, R.string.in_app_product_6};
    private Device device;
    private QBUser user;

    /**
     * Answers every buy request with response code 0 and a pending intent for an empty Intent,
     * which lets the screen go on to launch the purchase flow. The sku field keeps the last
     * requested product so a test can check which button maps to which product.
     * SettingActivityTest reuses this class.
     */
    static class PaidBilling extends UnpaidBillingService {
        String sku;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.sku = sku;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }

    @Before
    public void setUp() {
        // A fresh Device for each test. The user is signed in to chat before any screen starts, so
        // the store reads this user's custom data; the password is set on the returned object
        // because that object is what login receives.
        device = new Device();
        user = StandInServer.addUser("me", "pw", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"P10\",\"user_nation\":\"NUS\"}");
        user.setPassword("pw");
        QBChatService.getInstance().login(user, null);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void theSixProductsAreListedAndUnpaidTapBuysNothing() throws Exception {
        CashPointActivity store = device.launch(CashPointActivity.class);
        for (int i = 0; i < 6; i++) {
            assertEquals(device.app.getString(TEXTS[i]), ((Button) store.findViewById(BUTTONS[i])).getText().toString());
        }
        // No billing service is bound here, so tapping a product must start no purchase intent,
        // must leave the screen open and must keep the points at P10.
        device.click(R.id.innappbtn_3);
        assertNull(shadowOf(store).getLastIntentSenderRequest());
        assertFalse(store.isFinishing());
        assertEquals("P10", stored(user, "user_point"));
    }

    @Test
    public void aPaidPurchaseAddsTheProductsPointsOnlyWhenTheStoreAnswersOk() throws Exception {
        PaidBilling billing = new PaidBilling();
        device.bindBilling(billing);
        CashPointActivity store = device.launch(CashPointActivity.class);
        device.click(R.id.innappbtn_3);
        // The third button maps to the product id point_2500, and 1001 is the request code the
        // screen later expects back in onActivityResult.
        assertEquals("point_2500", billing.sku);
        assertEquals(1001, shadowOf(store).getLastIntentSenderRequest().requestCode);

        // A cancelled result must change nothing, even after 100 ms of run time.
        shadowOf(store).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        device.run(100);
        assertFalse(store.isFinishing());
        assertEquals("P10", stored(user, "user_point"));

        // Only RESULT_OK adds the product's points: P10 plus 2500 gives P2510, after which the
        // screen shows the put_point toast and finishes.
        shadowOf(store).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(device.runUntil(store::isFinishing, 5000));
        assertEquals("P2510", stored(user, "user_point"));
        assertEquals(device.app.getString(R.string.put_point), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidPurchaseForCustomDataWithoutAGenderClosesTheStoreWithAnError() {
        // Custom data without user_gender: after a paid result the screen is expected to show
        // network_error and finish instead of crediting points.
        user.setCustomData("{\"user_point\":\"P10\"}");
        device.bindBilling(new PaidBilling());
        CashPointActivity store = device.launch(CashPointActivity.class);
        device.click(R.id.innappbtn_3);
        shadowOf(store).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(device.runUntil(store::isFinishing, 5000));
        assertEquals(device.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
