/*
 * Robolectric tests for TunerActivity's pitch detection and display. The microphone is replaced by
 * a source that synthesizes a sine from the frequency and amplitude fields, which tests change
 * while the activity listens. Other tests call the static analyzeFFT on a spectrum made here.
 * Activity tests open() it, then poll with Wait.until or sleep and idle the main looper before
 * reading labels, bars and chart datasets. leave() pauses the activity after each test that opened
 * one.
 */
package com.jaldetix.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldetix.R;
import com.jaldetix.Wait;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {
    /**
     * The sample rate of the synthesized signal, which analyze() also passes to analyzeFFT.
     */
    private static final int RATE = 44100;
    /**
     * Volatile because tests change these while the recorder's reading thread reads them.
     */
    private volatile double frequency = 440;
    private volatile double amplitude = 0.1;
    private ActivityController<TunerActivity> controller;
    private TunerActivity activity;

    /** The microphone hears a sine of the test's frequency and amplitude. */
    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Runs on across reads, so the sine continues without a phase jump between buffers.
            private long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // Amplitude 0.1 gives peaks of about ±3277 on the 16-bit scale.
                    buffer[offset + i] = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * frequency * sample / RATE));
                }
                try {
                    // Each read takes 50 ms, so the reading loop is paced rather than spinning.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void leave() {
        // The analyze tests never open an activity, so there may be nothing to pause.
        if (controller != null) {
            controller.pause();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    private int points(String chart) throws Exception {
        Field field = TunerActivity.class.getDeclaredField(chart);
        field.setAccessible(true);
        return ((XYMultipleSeriesDataset) field.get(activity)).getSeriesAt(0).getItemCount();
    }

    /** A sine of amplitude 0.5 with its octave at the given share of that amplitude. */
    private static FrequencyPeakPair analyze(double toneHz, double octave, int size) {
        double[] data = new double[size];
        for (int i = 0; i < size; i++) {
            // The octave is shifted by one radian, so its peaks do not line up with the tone's.
            data[i] = 0.5 * Math.sin(2 * Math.PI * toneHz * i / RATE)
                    + octave * 0.5 * Math.sin(2 * Math.PI * 2 * toneHz * i / RATE + 1);
        }
        // Transforms the samples in place into JTransforms' packed real spectrum before analyzeFFT
        // reads it.
        new DoubleFFT_1D(size).realForward(data);
        return TunerActivity.analyzeFFT(data, size, RATE);
    }

    @Test
    public void analyzeFFTFindsThePitchOfASine() {
        // One FFT bin, 44100 / 4096 ≈ 10.8 Hz, is the allowed error.
        double bin = (double) RATE / 4096;
        assertEquals(440, analyze(440, 0, 4096).getFrequency(), bin);
        assertEquals(1000, analyze(1000, 0, 4096).getFrequency(), bin);

        // An octave at 0.6 of the tone's strength must not pull the answer to 880 Hz.
        FrequencyPeakPair withOctave = analyze(440, 0.6, 4096);
        assertEquals(440, withOctave.getFrequency(), bin);
        assertTrue(withOctave.getPeak() > 0);
    }

    @Test
    public void aSteadyToneShowsItsNoteNeighboursAndCharts() throws Exception {
        open();
        // 440 Hz reads as A4, with neighbours G#4 at 415.3 Hz and A#4; the legend may show the
        // measured value a little under 440.
        assertTrue(Wait.until(() -> text(R.id.lblCurrKey).equals("A4")));
        assertEquals("G#4", text(R.id.lblPrevKey));
        assertEquals("415.3Hz", text(R.id.lblPrevFreq));
        assertEquals("440.0Hz", text(R.id.lblCurrFreq));
        assertEquals("A#4", text(R.id.lblNextKey));
        String legend = text(R.id.lblFrequencyLegend);
        assertTrue(legend, legend.matches("Frequency  4(39|40)\\.\\dHz"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblFlatHint).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblSharpHint).getVisibility());
        assertTrue(points("mFrequencyDataset") > 0);
        assertTrue(points("mPeakDataset") > 0);

        // Sleeping lets any read under way at pause finish, and idling runs what it left on the
        // main looper, so Clear comes after the last chart update.
        controller.pause();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals(0, points("mFrequencyDataset"));
        assertEquals(0, points("mPeakDataset"));
    }

    @Test
    public void aQuickPauseAndResumeKeepsListeningAndReleasesTheOldRecorder() throws Exception {
        open();
        assertTrue(Wait.until(() -> text(R.id.lblCurrKey).equals("A4")));
        Field field = TunerActivity.class.getDeclaredField("audioInput");
        field.setAccessible(true);
        AudioRecord first = (AudioRecord) field.get(activity);
        // The old recorder must end uninitialized, that is released, while the resumed one still
        // hears the change to 523.25 Hz and shows C5.
        controller.pause().resume();
        Thread.sleep(300);
        frequency = 523.25;
        assertTrue(Wait.until(() -> text(R.id.lblCurrKey).equals("C5")));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void anEntryReadFromAMapKeepsItsFrequency() {
        HashMap<String, String> entry = new HashMap<>();
        entry.put("Key", "A4");
        entry.put("DisplayKey", "A4");
        entry.put("Frequency", "440.0");
        assertEquals(440.0, new FrequencyData(entry).getFrequencyDouble(), 0);
    }

    @Test
    public void aToneBetweenNotesFillsTheFlatOrTheSharpBar() throws Exception {
        // 452 Hz is 12 Hz above A4 but 14 Hz below A#4 (466.2 Hz), so A4 stays nearest and only
        // the sharp bar fills.
        frequency = 452;
        open();
        assertTrue(Wait.until(() -> progress(R.id.progressBarSharp) > 40));
        assertEquals("A4", text(R.id.lblCurrKey));
        assertTrue(progress(R.id.progressBarSharp) < 50);
        assertEquals(0, progress(R.id.progressBarFlat));

        // 430 Hz is 10 Hz under A4 and farther than that from G#4 (415.3 Hz), so A4 stays nearest
        // and only the flat bar fills.
        frequency = 430;
        assertTrue(Wait.until(() -> progress(R.id.progressBarFlat) > 35));
        assertEquals("A4", text(R.id.lblCurrKey));
        assertTrue(progress(R.id.progressBarFlat) < 45);
        assertEquals(0, progress(R.id.progressBarSharp));
    }

    @Test
    public void quietInputChangesNothing() throws Exception {
        // Peaks of about 33 on the 16-bit scale must count as silence: after 1.5 s there is no
        // note, a bare legend and no chart points.
        amplitude = 0.001;
        open();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.lblCurrKey));
        assertEquals("Frequency", text(R.id.lblFrequencyLegend));
        assertEquals(0, points("mFrequencyDataset"));
    }

    @Test
    public void theListOfEveryNoteSlidesInAndCloses() {
        open();
        ListView list = activity.findViewById(R.id.allFrequencyList);
        assertEquals(View.GONE, list.getVisibility());
        activity.findViewById(R.id.btnAllFrequency).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(55, list.getAdapter().getCount());
        activity.findViewById(R.id.btnCloseAllFrequency).performClick();
        assertEquals(View.GONE, list.getVisibility());
    }
}
