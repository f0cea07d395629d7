/*
 * Robolectric tests for the scale screens. In the free ScalesActivity and BluesScalesActivity,
 * each row holds one recording that its play and stop buttons drive. The Pro screens play a scale
 * note by note while stepping the row's picture and tutor images. The media info provider fixes
 * every clip's reported length: NOTE_MS, unless a test sets 10 s to keep a recording playing.
 * idle() moves the main looper's clock, so note timing is exact. Rows are reached through the
 * ListView's visible children, and each row's player through the private scalesList by reflection.
 */
package com.jaldetix.scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jaldetix.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScalesActivityTest {
    /**
     * The length every clip reports, so a Pro scale moves on by one note each NOTE_MS of looper
     * time.
     */
    private static final int NOTE_MS = 100;

    @Before
    public void media() {
        // Runs before each test; a test that needs longer clips replaces it before building its
        // activity.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(NOTE_MS, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs whatever falls due in that span, such as clip
        // completions, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lvScales);
        // A ListView keeps views only for visible rows, so the adapter position is shifted by the
        // first visible one; a row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The recording that a free screen holds for one row. */
    private static MediaPlayer player(Activity activity, int position) throws Exception {
        Field field = activity.getClass().getDeclaredField("scalesList");
        field.setAccessible(true);
        Object scale = ((List<?>) field.get(activity)).get(position);
        Method getter = scale.getClass().getDeclaredMethod("getMediaPlayer");
        getter.setAccessible(true);
        return (MediaPlayer) getter.invoke(scale);
    }

    @Test
    public void freePlayPausesAndStops() throws Exception {
        // Ten-second clips keep the recording playing throughout, so no completion interferes with
        // the button checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ScalesActivity activity = Robolectric.buildActivity(ScalesActivity.class).setup().get();
        View play = row(activity, 2).findViewById(R.id.btnPlay);
        MediaPlayer recording = player(activity, 2);

        play.performClick();
        assertTrue(recording.isPlaying());
        assertEquals(R.drawable.scales_button_pause, resId(play.getBackground()));

        play.performClick();
        assertFalse(recording.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(recording).getState());
        assertEquals(R.drawable.scales_button_play, resId(play.getBackground()));

        play.performClick();
        // Stop ends the player, which reaches END, and puts a new player in its place, so the
        // row's next play starts fresh.
        row(activity, 2).findViewById(R.id.btnStop).performClick();
        assertFalse(recording.isPlaying());
        assertNotSame(recording, player(activity, 2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(recording).getState());
        assertEquals(R.drawable.scales_button_play, resId(play.getBackground()));

        // Row 4 was never played, yet back must end its player as well as row 2's replacement, so
        // release covers unplayed rows too.
        MediaPlayer idle = player(activity, 4);
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(activity, 2)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void bluesStopFindsItsRowOnAScrolledList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        BluesScalesActivity activity = Robolectric.buildActivity(BluesScalesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvScales);
        // A 300 dp high screen shows only a few rows, so selecting row 5 scrolls the list, and
        // row() must apply the offset of the first visible row.
        list.setSelection(5);
        idle(100);
        assertTrue(list.getFirstVisiblePosition() > 0);

        View play = row(activity, 5).findViewById(R.id.btnPlay);
        play.performClick();
        MediaPlayer recording = player(activity, 5);
        assertTrue(recording.isPlaying());
        // Stop has to act on the same scrolled row, whose play button must return to the play
        // image.
        row(activity, 5).findViewById(R.id.btnStop).performClick();
        assertFalse(recording.isPlaying());
        assertEquals(R.drawable.scales_button_play, resId(play.getBackground()));
    }

    @Test
    public void aBluesPurchaseOpensThePro() throws Exception {
        BluesScalesActivity activity = Robolectric.buildActivity(BluesScalesActivity.class).setup().get();
        activity.findViewById(R.id.btnBuy).performClick();
        // The purchase dialog shows the pop_scale picture in its centre image.
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.ivCenter);
        assertEquals(R.drawable.pop_scale, resId(picture.getDrawable()));

        // The handler is called directly with an OK result and a purchase naming bluesscales. It
        // must store BluesScales in the Sax preferences, start the Pro screen and finish this one.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"productId\":\"bluesscales\",\"purchaseState\":1}", "")));
        assertTrue(activity.getSharedPreferences("Sax", Context.MODE_PRIVATE).getBoolean("BluesScales", false));
        assertEquals(BluesScalesActivityPro.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void assertNote(View row, int picture, int current) {
        assertEquals(picture, resId(((ImageView) row.findViewById(R.id.ivScales)).getDrawable()));
        LinearLayout tutor = row.findViewById(R.id.llTutorImage);
        for (int i = 0; i < tutor.getChildCount(); i++) {
            int alpha = ((ImageView) tutor.getChildAt(i)).getImageAlpha();
            // The tutor image of the current note is fully opaque and the rest are dimmed to 100;
            // a current below zero means none is dimmed.
            assertEquals(current < 0 || i == current ? 255 : 100, alpha);
        }
    }

    @Test
    public void aProScalePlaysNoteByNotePausesAndEnds() {
        ScalesActivityPro activity = Robolectric.buildActivity(ScalesActivityPro.class).setup().get();
        assertEquals("Major", ((TextView) row(activity, 0).findViewById(R.id.tvMajor)).getText().toString());
        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        // 10 ms lets the click's first note begin without reaching the next one at NOTE_MS.
        idle(10);
        assertNote(row(activity, 0), R.drawable.scales_m_c_1, 0);
        assertEquals(R.drawable.scales_btn_pause, resId(row(activity, 0).findViewById(R.id.btnPlay).getBackground()));

        idle(NOTE_MS);
        assertNote(row(activity, 0), R.drawable.scales_m_c_2, 1);
        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        // While paused, five notes' worth of time changes nothing: the second note stays shown and
        // the button returns to play.
        idle(NOTE_MS * 5);
        assertNote(row(activity, 0), R.drawable.scales_m_c_2, 1);
        assertEquals(R.drawable.scales_button_play, resId(row(activity, 0).findViewById(R.id.btnPlay).getBackground()));

        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        idle(10);
        assertNote(row(activity, 0), R.drawable.scales_m_c_2, 1);
        // Resuming continues from note 2, so six more notes reach the eighth, index 7. One more
        // ends the scale, which shows the plain picture with no image dimmed.
        idle(NOTE_MS * 6);
        assertNote(row(activity, 0), R.drawable.scales_m_c_8, 7);
        idle(NOTE_MS);
        assertNote(row(activity, 0), R.drawable.scales_m_c, -1);
        assertEquals(R.drawable.scales_button_play, resId(row(activity, 0).findViewById(R.id.btnPlay).getBackground()));
    }

    @Test
    public void aBluesProScalePlayedToItsEndReleasesEveryNote() {
        List<MediaPlayer> created = new ArrayList<>();
        // Collects every MediaPlayer made from here on, including any created while the activity
        // is set up, so the count covers the whole run.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        BluesScalesActivityPro activity = Robolectric.buildActivity(BluesScalesActivityPro.class).setup().get();
        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        idle(NOTE_MS * 8);
        // Eight notes of time run the scale to its end; by then seven players must exist, and each
        // must be ended.
        assertEquals(7, created.size());
        for (MediaPlayer player : created) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void theProTutorStripOpensAndCloses() {
        BluesScalesActivityPro activity = Robolectric.buildActivity(BluesScalesActivityPro.class).setup().get();
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.llTutorImage).getVisibility());
        // The expand button opens row 1's strip with seven tutor images and an up arrow; a click
        // on the row's bottom area closes it again.
        row(activity, 1).findViewById(R.id.btnExpand).performClick();
        idle(10);
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.llTutorImage).getVisibility());
        assertEquals(7, ((LinearLayout) row(activity, 1).findViewById(R.id.llTutorImage)).getChildCount());
        assertEquals(R.drawable.scales_arrow_up, resId(row(activity, 1).findViewById(R.id.btnExpand).getBackground()));
        row(activity, 1).findViewById(R.id.llBottom).performClick();
        idle(10);
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.llTutorImage).getVisibility());
        assertEquals(R.drawable.scales_arrow_down, resId(row(activity, 1).findViewById(R.id.btnExpand).getBackground()));
    }
}
