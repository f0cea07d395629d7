/*
 * Robolectric tests of the main menu's routing and paid features. open builds and resumes one
 * MenuActivity per test, and close pauses it. tap clicks a view and returns what it started, or
 * null when the click only showed a dialog. Free or Pro screens are chosen by boolean keys in the
 * Sax preferences, which setPaid writes and purchases set. The menu's handler carries the
 * repeating banner-shine and order-light messages.
 */
package com.jaldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jaldetix.family.FamilyActivity;
import com.jaldetix.keychart.KeyChartActivity;
import com.jaldetix.keychart.KeyChartActivityPro;
import com.jaldetix.metronome.MetronomeActivity;
import com.jaldetix.scales.BluesScalesActivity;
import com.jaldetix.scales.BluesScalesActivityPro;
import com.jaldetix.scales.ScalesActivity;
import com.jaldetix.scales.ScalesActivityPro;
import com.jaldetix.transposition.TranspositionActivity;
import com.jaldetix.tuner.TunerActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
    }

    @After
    public void close() {
        // Each test ends paused, the counterpart of the resume that setup ran.
        controller.pause();
    }

    private void setPaid(String name, boolean paid) {
        // commit writes synchronously, so the very next tap already sees the new flag.
        menu.getSharedPreferences("Sax", Context.MODE_PRIVATE).edit().putBoolean(name, paid).commit();
    }

    private String tap(int id) {
        return tap(menu.findViewById(id));
    }

    private String tap(View view) {
        view.performClick();
        // Null means the click started no activity, as when a purchase dialog opened instead.
        Intent next = shadowOf(menu).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Returns the class name for explicit intents and the data URI for link intents.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    private View button(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by visible text and takes the first match; if nothing matches,
        // get(0) throws.
        menu.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static int resId(ImageView view) {
        // The resource id the drawable was created from, as Robolectric's shadow records it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachScreenOpensFreeOrProByPreference() {
        // Each row holds the button text, the preference key, the free screen and the Pro screen.
        String[][] routes = {
                {"Key Chart", "KeyChart", KeyChartActivity.class.getName(), KeyChartActivityPro.class.getName()},
                {"Scales", "Scales", ScalesActivity.class.getName(), ScalesActivityPro.class.getName()},
                {"Blues Scales", "BluesScales", BluesScalesActivity.class.getName(), BluesScalesActivityPro.class.getName()},
        };
        for (String[] route : routes) {
            // While unpaid, the button opens the free screen; once its key is true, the same
            // button opens the Pro one.
            assertEquals(route[2], tap(button(route[0])));
            setPaid(route[1], true);
            assertEquals(route[3], tap(button(route[0])));
        }
        assertEquals(FamilyActivity.class.getName(), tap(button("Family")));
        assertEquals(TranspositionActivity.class.getName(), tap(button("Transposition")));
        assertEquals("https://play.google.com/store/apps/details?id=com.saxophonescales.scalesfull&hl=en", tap(button("Learn Sax")));
        // The order link sits on the first child of the order text's parent, not on the text
        // itself.
        assertEquals("http://music-school.example/school.html", tap(((ViewGroup) button("Order music lessons").getParent()).getChildAt(0)));
    }

    @Test
    public void metronomeAndTunerAreSoldUntilBought() {
        // Each locked button's id paired with the picture its purchase dialog must show.
        int[][] paid = {{R.id.btnMetronome, R.drawable.pop_metronome}, {R.id.btnTuner, R.drawable.pop_tuner}};
        for (int[] item : paid) {
            assertEquals(R.drawable.menu_buy_button, shadowOf(menu.findViewById(item[0]).getBackground()).getCreatedFromResId());
            // A locked button starts nothing and shows a purchase dialog instead.
            assertNull(tap(item[0]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(item[1], resId((ImageView) dialog.findViewById(R.id.ivCenter)));
            assertTrue(((TextView) dialog.findViewById(R.id.tvDes)).getText().toString().startsWith("Do you want to buy"));
            dialog.findViewById(R.id.btnPopupCancel).performClick();
            assertFalse(dialog.isShowing());

            assertNull(tap(item[0]));
            // Every tap builds a new dialog, so the latest one is fetched again.
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btnPopupClose).performClick();
            assertFalse(dialog.isShowing());

            // The billing stand-in answers unpaid: Save closes the dialog and opens nothing.
            assertNull(tap(item[0]));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPopupSave).performClick();
            assertNull(shadowOf(menu).getNextStartedActivity());
            assertFalse(menu.getSharedPreferences("Sax", Context.MODE_PRIVATE).getBoolean("Metronome", false));
        }
    }

    @Test
    public void aPurchaseUnlocksItsScreen() throws Exception {
        // A purchase whose JSON names the metronome product with purchaseState 1 and has an empty
        // signature; it is fed straight to the listener.
        Purchase metronome = new Purchase("{\"productId\":\"metronome\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "");
        menu.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(metronome));

        assertTrue(menu.getSharedPreferences("Sax", Context.MODE_PRIVATE).getBoolean("Metronome", false));
        // Only the bought item's button loses the buy background; the tuner stays locked.
        assertEquals(R.drawable.menu_button_effect, shadowOf(menu.findViewById(R.id.btnMetronome).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.menu_buy_button, shadowOf(menu.findViewById(R.id.btnTuner).getBackground()).getCreatedFromResId());
        assertEquals(MetronomeActivity.class.getName(), tap(R.id.btnMetronome));

        Purchase tuner = new Purchase("{\"productId\":\"tuner\",\"purchaseToken\":\"t2\",\"purchaseState\":1}", "");
        // The same kind of purchase with USER_CANCELED unlocks nothing; only an OK result does.
        menu.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(),
                Collections.singletonList(tuner));
        assertNull(tap(R.id.btnTuner));
        menu.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(tuner));
        assertEquals(TunerActivity.class.getName(), tap(R.id.btnTuner));
    }

    @Test
    public void theBannerSwapsOnEachResumeAndOpensTheOneShown() {
        ImageView banner = menu.findViewById(R.id.ivBanner);
        assertEquals(R.drawable.ad_saxophone_banner, resId(banner));
        assertEquals("https://play.google.com/store/apps/details?id=com.saxophoneallin1pro", tap(banner));

        // Each pause and resume swaps the banner, and a tap opens the link of whichever banner is
        // shown.
        controller.pause().resume();
        assertEquals(R.drawable.ad_musicszone_banner, resId(banner));
        assertEquals("http://music-school.example/---main-page.html", tap(banner));

        controller.pause().resume();
        assertEquals(R.drawable.ad_saxophone_banner, resId(banner));
    }

    @Test
    public void theShineAndOrderLightComeBackAfterAScreenWasOpened() throws Exception {
        tap(button("Family"));
        controller.pause();
        // Clearing the queue while paused means any AD_START or ORDER_START found later was posted
        // by the resume.
        menu.handler.removeCallbacksAndMessages(null);
        controller.resume();
        // Up to 40 checks 50 ms apart, about two seconds of real time; the loop only sleeps and
        // checks.
        for (int i = 0; i < 40 && !(menu.handler.hasMessages(MenuActivity.AD_START)
                && menu.handler.hasMessages(MenuActivity.ORDER_START)); i++) {
            Thread.sleep(50);
        }
        assertTrue(menu.handler.hasMessages(MenuActivity.AD_START));
        assertTrue(menu.handler.hasMessages(MenuActivity.ORDER_START));

        ImageView orderLight = menu.findViewById(R.id.ivOrderLight);
        // Calling startOrderAnimation directly must leave an animation on the order light.
        menu.startOrderAnimation();
        assertNotNull(orderLight.getAnimation());
    }
}
