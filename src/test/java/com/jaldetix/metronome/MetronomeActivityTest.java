/*
 * Robolectric tests that drive MetronomeActivity through its views: the tempo seek bar, signature
 * buttons found by their text, the start button and the tap handler. They then check the beat
 * lights, the clicks recorded on its two SoundPools and the release of those pools. open() gives
 * each test a freshly set-up activity, and leave() pauses it afterwards unless the test destroyed
 * it. The beat loop runs in real time, so tests poll with Wait.until or sleep, and click counts
 * are checked within a tolerance.
 */
package com.jaldetix.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.AudioPlaybackConfiguration;
import android.media.PlayerBase;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetix.R;
import com.jaldetix.Wait;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MetronomeActivityTest {
    private ActivityController<MetronomeActivity> controller;
    private MetronomeActivity activity;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MetronomeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        // The release test has already destroyed the activity, and pausing it again would walk the
        // lifecycle backwards.
        if (!activity.isDestroyed()) {
            controller.pause();
        }
    }

    /**
     * Reads a private SoundPool field by name and returns Robolectric's shadow of it, which
     * records each play by the resource the sound was loaded from.
     */
    private ShadowSoundPool pool(String name) throws Exception {
        Field field = MetronomeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(activity));
    }

    /**
     * Matching is by contained text, so every view whose text includes it is clicked. tvTS is
     * skipped because it shows the chosen signature and matches once that signature is set.
     */
    private void signature(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() != R.id.tvTS) {
                view.performClick();
            }
        }
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The beats lit with the highlight image, numbered from 1 across both rows. */
    private String lit(int highlight) {
        StringBuilder beats = new StringBuilder();
        int[] rows = {R.id.llBeat1, R.id.llBeat2};
        for (int r = 0; r < rows.length; r++) {
            ViewGroup row = activity.findViewById(rows[r]);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (resId(row.getChildAt(i).getBackground()) == highlight) {
                    // Each row holds six beats, so child i of the second row is beat 7 + i; for
                    // example r = 1, i = 5 gives 12.
                    beats.append(r * 6 + i + 1);
                }
            }
        }
        return beats.toString();
    }

    @Test
    public void startClicksTheBarAtTheTempoAndLightsTheBeat() throws Exception {
        ((SeekBar) activity.findViewById(R.id.sbTempo)).setProgress(200);
        // The label shows progress plus 40, the same offset the tap test checks: 200 gives 240
        // bpm, one beat every 250 ms, which is the divisor used below.
        assertEquals("240", ((TextView) activity.findViewById(R.id.tvTempo)).getText().toString());
        signature("3/4");
        assertEquals("3/4", ((TextView) activity.findViewById(R.id.tvTS)).getText().toString());
        ViewGroup row1 = activity.findViewById(R.id.llBeat1);
        assertEquals(View.VISIBLE, row1.getChildAt(2).getVisibility());
        assertEquals(View.GONE, row1.getChildAt(3).getVisibility());

        Button start = activity.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        // The light must step 1, 2, 3 and then wrap back to 1.
        assertTrue(Wait.until(() -> lit(R.drawable.metronome_beat4_highlight).equals("1")));
        assertTrue(Wait.until(() -> lit(R.drawable.metronome_beat4_highlight).equals("2")));
        assertTrue(Wait.until(() -> lit(R.drawable.metronome_beat4_highlight).equals("3")));
        assertTrue(Wait.until(() -> lit(R.drawable.metronome_beat4_highlight).equals("1")));

        long begin = System.currentTimeMillis();
        int before = pool("spFirstFast").getResourcePlaybacks(R.raw.metronome_first_fast).size()
                + pool("spNormalFast").getResourcePlaybacks(R.raw.metronome_normal_fast).size();
        Thread.sleep(1000);
        int first = pool("spFirstFast").getResourcePlaybacks(R.raw.metronome_first_fast).size();
        int normal = pool("spNormalFast").getResourcePlaybacks(R.raw.metronome_normal_fast).size();
        // About 1000 / 250 = 4 beats are expected; two either way are allowed because both the
        // loop and the sleep run on real time.
        long beats = (System.currentTimeMillis() - begin) / 250;
        assertTrue("clicks " + (first + normal - before) + " in " + beats + " beats",
                Math.abs(first + normal - before - beats) <= 2);
        // In 3/4 each bar has one first-beat click and two normal ones, so normal stays near twice
        // first. Both are totals since start, and the ±2 covers a bar cut off part-way.
        assertTrue(normal >= 2 * first - 2 && normal <= 2 * first + 2);

        start.performClick();
        assertEquals("Start", start.getText().toString());
        // A click already under way at Stop may still land in these 300 ms; after that the count
        // must stay fixed for 600 ms.
        Thread.sleep(300);
        int stopped = pool("spFirstFast").getResourcePlaybacks(R.raw.metronome_first_fast).size()
                + pool("spNormalFast").getResourcePlaybacks(R.raw.metronome_normal_fast).size();
        Thread.sleep(600);
        assertEquals(stopped, pool("spFirstFast").getResourcePlaybacks(R.raw.metronome_first_fast).size()
                + pool("spNormalFast").getResourcePlaybacks(R.raw.metronome_normal_fast).size());
    }

    @Test
    public void aSignatureOfMoreThanSixBeatsUsesTheSecondRow() throws Exception {
        ViewGroup row2 = activity.findViewById(R.id.llBeat2);
        assertEquals(View.GONE, row2.getVisibility());
        // Twelve beats exceed the six of one row, so the second row appears with its last child,
        // beat 12, shown.
        signature("12/8");
        assertEquals(View.VISIBLE, row2.getVisibility());
        assertEquals(View.VISIBLE, row2.getChildAt(5).getVisibility());
        assertEquals(R.drawable.metronome_beat8, resId(row2.getChildAt(0).getBackground()));

        activity.findViewById(R.id.btnStart).performClick();
        // Reaching 7 shows the light crossing into the second row; 12 and then 1 show it wrapping
        // after the last beat.
        for (String beat : new String[] {"7", "12", "1"}) {
            assertTrue(beat, Wait.until(() -> lit(R.drawable.metronome_beat8_highlight).equals(beat)));
        }
    }

    @Test
    public void leavingTheScreenReleasesBothSoundPools() throws Exception {
        controller.pause().stop().destroy();
        // SoundPool extends PlayerBase, whose private mState is set to PLAYER_STATE_RELEASED by
        // release(). Reading it shows that each pool was released when the activity was destroyed.
        Field state = PlayerBase.class.getDeclaredField("mState");
        state.setAccessible(true);
        for (String name : new String[] {"spFirstFast", "spNormalFast"}) {
            Field field = MetronomeActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            assertEquals(name, AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, state.getInt(field.get(activity)));
        }
    }

    @Test
    public void tapsSetTheTempoFromTheirSpacing() throws Exception {
        // Four taps 500 ms apart give three intervals, about 60000 / 500 = 120 bpm. Sleep never
        // ends early, so extra time can only lower the result, hence the range 110 to 120.
        for (int i = 0; i < 3; i++) {
            activity.btnTap_onClick(null);
            Thread.sleep(500);
        }
        activity.btnTap_onClick(null);
        int tempo = Integer.parseInt(((TextView) activity.findViewById(R.id.tvTempo)).getText().toString());
        assertTrue("tempo " + tempo, tempo >= 110 && tempo <= 120);
        assertEquals(tempo - 40, ((SeekBar) activity.findViewById(R.id.sbTempo)).getProgress());
    }
}
