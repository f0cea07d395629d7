/*
 * Robolectric tests for TranspositionActivity, whose three buttons name one pitch as written for
 * sax, trumpet and piano, and whose image toggle swaps the picker view for a table. pick() clicks
 * a button and then an item of the latest alert dialog. notes() reads the three names in sax,
 * trumpet, piano order.
 */
package com.jaldetix.transposition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaldetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TranspositionActivityTest {

    private static String notes(TranspositionActivity activity) {
        return ((Button) activity.findViewById(R.id.btnSax)).getText() + " "
                + ((Button) activity.findViewById(R.id.btnTrumpet)).getText() + " "
                + ((Button) activity.findViewById(R.id.btnPiano)).getText();
    }

    private static void pick(TranspositionActivity activity, int button, int item) {
        activity.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void aPickOnAnyInstrumentSetsTheOtherTwoToTheSamePitch() {
        TranspositionActivity activity = Robolectric.buildActivity(TranspositionActivity.class).setup().get();
        // In each expected value the sax name is nine semitones above the piano's and the
        // trumpet's is two above: piano C gives A and D, and piano D# gives C and F.
        assertEquals("A D C", notes(activity));
        pick(activity, R.id.btnSax, 3);
        assertEquals("C F D#", notes(activity));
        pick(activity, R.id.btnTrumpet, 8);
        // Piano G# gives sax F and trumpet Bb, so the names mix sharp and flat spellings.
        assertEquals("F Bb G#", notes(activity));
        pick(activity, R.id.btnPiano, 12);
        // A pick on the piano resets the other two, which brings back the starting names.
        assertEquals("A D C", notes(activity));
    }

    @Test
    public void theToggleSwapsThePickersForTheTableAndBack() {
        TranspositionActivity activity = Robolectric.buildActivity(TranspositionActivity.class).setup().get();
        View graph = activity.findViewById(R.id.llGraph);
        View table = activity.findViewById(R.id.llTable);
        ImageButton toggle = activity.findViewById(R.id.ibtnTransposition);
        assertEquals(View.INVISIBLE, table.getVisibility());

        // The table takes the graph's place, the toggle is laid out to the left of it with the out
        // image, and the table lists 13 rows.
        toggle.performClick();
        assertEquals(View.INVISIBLE, graph.getVisibility());
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(table.getId(), ((RelativeLayout.LayoutParams) toggle.getLayoutParams()).getRule(RelativeLayout.LEFT_OF));
        assertEquals(R.drawable.transposition_table_button_out, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(13, ((ListView) activity.findViewById(R.id.lvTransposition)).getAdapter().getCount());

        toggle.performClick();
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(View.INVISIBLE, table.getVisibility());
        assertEquals(R.drawable.transposition_table_button_in, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }
}
