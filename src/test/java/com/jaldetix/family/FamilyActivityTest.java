/*
 * Robolectric tests of the saxophone family screen. A view tagged with a saxophone's name opens
 * the details panel, and tapping the panel or pressing back closes it. open waits until the list
 * has loaded, shown by the Alto tap finally opening the panel, then taps Alto again so every test
 * starts with the panel hidden.
 */
package com.jaldetix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetix.R;
import com.jaldetix.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    private FamilyActivity activity;
    private View details;

    /** Opens the screen and waits for its list, the built-in one since no list server answers. */
    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        details = activity.findViewById(R.id.rlDetails);
        View alto = activity.getWindow().getDecorView().findViewWithTag("Alto");
        // Alto is tapped on every poll, because taps before the list loads show nothing.
        assertTrue(Wait.until(() -> {
            alto.performClick();
            return details.getVisibility() == View.VISIBLE;
        }));
        alto.performClick();
    }

    @Test
    public void aSaxophoneShowsItsDetailsAndItsVideo() {
        // open left the panel hidden.
        assertEquals(View.GONE, details.getVisibility());
        activity.getWindow().getDecorView().findViewWithTag("Tenor").performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Tenor", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tvDescription)).getText().toString()
                .startsWith("Pitched in Bb. Sounds one octave below the Soprano."));
        ImageView picture = activity.findViewById(R.id.ivEq);
        assertEquals(R.drawable.family_tenor, shadowOf(picture.getDrawable()).getCreatedFromResId());
        ImageView thumbnail = activity.findViewById(R.id.ivThumbnail);
        assertNotNull(thumbnail.getDrawable());

        // The thumbnail opens the saxophone's video link.
        thumbnail.performClick();
        assertEquals("https://www.youtube.com/watch?v=_hIiPvIYohw&feature=youtube_gdata_player",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A tap on the open panel itself hides it.
        details.performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void leavingWhileTheListLoadsClosesItsDialog() {
        List<Runnable> loading = new ArrayList<>();
        // Background work is collected instead of run, so the list is still loading when the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<FamilyActivity> left = Robolectric.buildActivity(FamilyActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        left.pause().stop().destroy();
        // Destroying the screen dismisses its loading dialog.
        assertFalse(dialog.isShowing());
        // The held load then finishes after the destroy; the test passes only if that throws
        // nothing.
        loading.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBackgroundShowsNothing() {
        ((ViewGroup) details.getParent()).getChildAt(0).performClick();
        // A tap on the first child of the panel's parent must leave the panel closed.
        assertNotEquals(View.VISIBLE, details.getVisibility());
    }

    @Test
    public void backClosesThePanelBeforeLeaving() {
        activity.getWindow().getDecorView().findViewWithTag("Bass").performClick();
        // The first back press only closes the open panel; the second finishes the screen.
        activity.onBackPressed();
        assertNotEquals(View.VISIBLE, details.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
