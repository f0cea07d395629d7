/*
 * Robolectric tests of the free and Pro key charts. The ruler pager vpRuler holds pages tagged
 * with their number, each with note views tagged by name. Choosing a note fills the content pager
 * vpContent with that note's pictures, and the first content page has a play button. The arrow
 * handlers move the ruler between pages 1 and 2 in the free chart and between 0 and 3 in Pro, and
 * a keychart purchase reported to the free chart unlocks and opens the Pro one.
 */
package com.jaldetix.keychart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jaldetix.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KeyChartActivityTest {
    /**
     * Data sources in the order players loaded them, newest last.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each sound is 300 ms long, so idling 400 ms lets a played note end.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    private static int resId(android.graphics.drawable.Drawable drawable) {
        // A missing background counts as 0 instead of failing.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The pictures of the chart shown: the first pages' backgrounds and the number of pages. */
    private static Set<Integer> pictures(Activity activity) {
        ViewPager content = activity.findViewById(R.id.vpContent);
        Set<Integer> pictures = new HashSet<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only pages the content pager currently holds as views are read.
            pictures.add(resId(content.getChildAt(i).findViewById(R.id.llPic).getBackground()));
        }
        // The page count goes in negated so it cannot collide with a resource id, which is
        // positive; two pages add -2.
        pictures.add(-content.getAdapter().getCount());
        return pictures;
    }

    /**
     * Builds the expected set the same way, from a page count and picture ids.
     */
    private static Set<Integer> chart(int pages, int... pictures) {
        Set<Integer> set = new HashSet<>();
        for (int picture : pictures) {
            set.add(picture);
        }
        set.add(-pages);
        return set;
    }

    private static View note(Activity activity, int page, String name) {
        ViewGroup ruler = activity.findViewById(R.id.vpRuler);
        for (int i = 0; i < ruler.getChildCount(); i++) {
            ViewGroup rulerPage = (ViewGroup) ruler.getChildAt(i);
            // Ruler pages carry their number as an Integer tag; only pages the pager holds as
            // views can be found.
            if (Integer.valueOf(page).equals(rulerPage.getTag())) {
                return rulerPage.findViewWithTag(name);
            }
        }
        throw new AssertionError("ruler page " + page + " is not shown");
    }

    /** Taps the shown chart's play button twice; once both sounds end, both players are released. */
    private static void assertTwoTapsReleaseTheirPlayers(Activity activity) {
        List<MediaPlayer> created = new ArrayList<>();
        // Collects every MediaPlayer created from this point on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        View play = ((ViewPager) activity.findViewById(R.id.vpContent)).getChildAt(0).findViewById(R.id.btnPlay);
        play.performClick();
        play.performClick();
        // 400 ms of looper time outlasts both 300 ms sounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Each tap creates its own player, and END is the state a released player is in.
        assertEquals(2, created.size());
        for (MediaPlayer player : created) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    private static void assertArrows(Activity activity, int left, int right) {
        assertEquals(left, activity.findViewById(R.id.btnLeft).getVisibility());
        assertEquals(right, activity.findViewById(R.id.btnRight).getVisibility());
    }

    @Test
    public void aNoteTapShowsItsPicturesHighlightsItAndPlaysIt() {
        KeyChartActivity activity = Robolectric.buildActivity(KeyChartActivity.class).setup().get();
        // The free chart opens on ruler page 1 with C chosen, giving one picture and C
        // highlighted.
        assertEquals(chart(1, R.drawable.keychart_c1), pictures(activity));
        View c = note(activity, 1, "C");
        assertEquals(R.drawable.keychart_button_hover, resId(c.getBackground()));

        View fSharp = note(activity, 1, "F#");
        fSharp.performClick();
        assertEquals(chart(2, R.drawable.keychart_fs1_1, R.drawable.keychart_fs1_2), pictures(activity));
        assertEquals(R.drawable.keychart_button_hover, resId(fSharp.getBackground()));
        // Choosing F# moves the highlight and leaves C with no background.
        assertNull(c.getBackground());

        note(activity, 1, "Bb").performClick();
        ViewPager content = activity.findViewById(R.id.vpContent);
        assertEquals(5, content.getAdapter().getCount());
        content.getChildAt(0).findViewById(R.id.btnPlay).performClick();
        // The play button plays the chosen note's first raw sound, addressed by an
        // android.resource URI of the app package.
        assertEquals(DataSource.toDataSource("android.resource://com.jaldetix/" + R.raw.keychart_bb1),
                played.get(played.size() - 1));
        assertTwoTapsReleaseTheirPlayers(activity);
    }

    @Test
    public void theFreeArrowsStopAtPagesOneAndTwo() {
        KeyChartActivity activity = Robolectric.buildActivity(KeyChartActivity.class).setup().get();
        ViewPager ruler = activity.findViewById(R.id.vpRuler);
        assertArrows(activity, View.INVISIBLE, View.VISIBLE);
        note(activity, 1, "F#").performClick();

        // The handlers are called directly, with a null view.
        activity.btnRight_onClick(null);
        assertEquals(2, ruler.getCurrentItem());
        // Page 2 opens with its C pictures.
        assertEquals(chart(2, R.drawable.keychart_c2_1, R.drawable.keychart_c2_2), pictures(activity));
        assertArrows(activity, View.VISIBLE, View.INVISIBLE);
        activity.btnRight_onClick(null);
        // Pressing right on the last free page stays on page 2.
        assertEquals(2, ruler.getCurrentItem());

        activity.btnLeft_onClick(null);
        assertEquals(1, ruler.getCurrentItem());
        // Back on page 1 the F# pictures return, so the note chosen there was kept.
        assertEquals(chart(2, R.drawable.keychart_fs1_1, R.drawable.keychart_fs1_2), pictures(activity));
        assertArrows(activity, View.INVISIBLE, View.VISIBLE);
        activity.btnLeft_onClick(null);
        assertEquals(1, ruler.getCurrentItem());
    }

    @Test
    public void theProArrowsStopAtPagesZeroAndThree() {
        KeyChartActivityPro activity = Robolectric.buildActivity(KeyChartActivityPro.class).setup().get();
        ViewPager ruler = activity.findViewById(R.id.vpRuler);
        // Pro shows both arrows on its start page, and one left press reaches page 0.
        assertArrows(activity, View.VISIBLE, View.VISIBLE);

        activity.btnLeft_onClick(null);
        assertEquals(0, ruler.getCurrentItem());
        assertEquals(chart(1, R.drawable.keychart_bb0), pictures(activity));
        assertArrows(activity, View.INVISIBLE, View.VISIBLE);
        note(activity, 0, "B").performClick();
        // B replaces the Bb pictures on page 0.
        assertEquals(chart(1, R.drawable.keychart_b0), pictures(activity));
        activity.btnLeft_onClick(null);
        assertEquals(0, ruler.getCurrentItem());

        activity.btnRight_onClick(null);
        activity.btnRight_onClick(null);
        activity.btnRight_onClick(null);
        // Three presses from page 0 reach page 3, the last Pro page.
        assertEquals(3, ruler.getCurrentItem());
        assertEquals(chart(2, R.drawable.keychart_c3_1, R.drawable.keychart_c3_2), pictures(activity));
        assertArrows(activity, View.VISIBLE, View.INVISIBLE);
        activity.btnRight_onClick(null);
        assertEquals(3, ruler.getCurrentItem());
        // Playback and player release are also checked on page 3's chart.
        assertTwoTapsReleaseTheirPlayers(activity);
    }

    @Test
    public void theFreeChartIsSoldAndAPurchaseOpensThePro() throws Exception {
        KeyChartActivity activity = Robolectric.buildActivity(KeyChartActivity.class).setup().get();
        activity.findViewById(R.id.btnBuy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.pop_key, resId(((ImageView) dialog.findViewById(R.id.ivCenter)).getDrawable()));
        // The Buy button's dialog shows the key picture and the price text.
        assertEquals("Do you want to buy key chart above C# for HK$8.00?",
                ((TextView) dialog.findViewById(R.id.tvDes)).getText().toString());
        dialog.findViewById(R.id.btnPopupSave).performClick();
        assertFalse(dialog.isShowing());
        // Save only closes the dialog; nothing opens until a purchase is reported.
        assertNull(shadowOf(activity).getNextStartedActivity());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        activity.onPurchasesUpdated(ok, List.of(new Purchase("{\"productId\":\"keychart\",\"purchaseState\":2}", "")));
        // A keychart purchase with purchaseState 2 opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onPurchasesUpdated(ok, List.of(new Purchase("{\"productId\":\"keychart\",\"purchaseState\":1}", "")));
        assertTrue(activity.getSharedPreferences("Sax", Context.MODE_PRIVATE).getBoolean("KeyChart", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyChartActivityPro.class.getName(), next.getComponent().getClassName());
        // With purchaseState 1 the KeyChart key is set in the Sax preferences, the Pro chart opens
        // and the free one finishes.
        assertTrue(activity.isFinishing());
    }
}
