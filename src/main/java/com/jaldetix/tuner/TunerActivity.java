/*
 * Records mono 16-bit audio from the microphone on a background thread, runs a real FFT over each
 * buffer and takes the largest spectrum slot as the pitch and loudness. Each result is posted to
 * the UI thread, which appends it to two line charts, one for frequency and one for peak, and
 * matches it against a note list read from a plist asset. The matched note is shown with its
 * neighbours, and flat and sharp progress bars show how far the pitch sits from it. onCreate must
 * load the note list before building the list view, and it picks the sample rate and buffer size
 * that onResume later uses. onResume starts the recording thread, and onPause or back ends it by
 * clearing the volatile thread field that the loop checks.
 */
package com.jaldetix.tuner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.jaldetix.R;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer.FillOutsideLine;

public class TunerActivity extends Activity {
	/**
	 * Rates are tried in this order, and the first one with a positive minimum buffer size is
	 * used.
	 */
	private final int[] SAMPLE_RATE = new int[] { 44100, 8000 };
	private int sampleRate;
	/**
	 * Number of samples per read, which is also the FFT length; it is always a power of two, at
	 * least 512.
	 */
	private int bufferSize = 0;
	private int minSize;
	private short[] audioBuffer;
	
	private AudioRecord audioInput;
	/**
	 * Written on the UI thread by onResume, onPause and onBackPressed, and read by the recording
	 * loop, hence volatile.
	 */
	private volatile Thread recordingThread;
	
	private GraphicalView mFrequencyChartView;
	private GraphicalView mPeakChartView;
	
	/**
	 * Scaled by the seek bar, so progress 40 gives a loudness threshold of 5 * 0.4 = 2.0.
	 */
	private final double NOISE_FILTER = 5;
	
	private static final double MINFREQ = 0;
	/**
	 * Upper bound of the frequency chart's Y axis and the cut-off for accepted readings;
	 * setCurrentFreqIndex also uses a note equal to this value as the sign to hide the next label.
	 */
	private static final double MAXFREQ = 1318.51;
	
	private XYMultipleSeriesDataset mFrequencyDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesDataset mPeakDataset = new XYMultipleSeriesDataset();
	
	private XYMultipleSeriesRenderer mFrequencyRenderer = new XYMultipleSeriesRenderer();
	private XYMultipleSeriesRenderer mPeakRenderer = new XYMultipleSeriesRenderer();
	
	/**
	 * Each chart series keeps at most this many points, dropping the oldest first.
	 */
	private final int MAX_DATA_COUNT = 30;
	
	/**
	 * Filled by prepareFrequencyData; if parsing throws partway, it keeps only the entries added
	 * so far, and it stays null if the exception comes before the list is made.
	 */
	private ArrayList<FrequencyData> frequencyDatas;
	
	private ListView lvAllFrequency;
	
	private Animation slideIn;
	private Animation slideOut;
	
	private boolean isAllFrequencyShown;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);
        
        TextView lblFlatHint = (TextView)findViewById(R.id.lblFlatHint);
        lblFlatHint.setText("b");
        TextView lblSharpHint = (TextView)findViewById(R.id.lblSharpHint);
        lblSharpHint.setText("#");
        
        TextView lblLoundnessLegend = (TextView)findViewById(R.id.lblLoundnessLegend);
        lblLoundnessLegend.setText("Loudness");
        TextView lblFrequencyLegend = (TextView)findViewById(R.id.lblFrequencyLegend);
        lblFrequencyLegend.setText("Frequency");
        
        lvAllFrequency = (ListView)findViewById(R.id.allFrequencyList);
        
        lblFlatHint.setVisibility(View.INVISIBLE);
        lblSharpHint.setVisibility(View.INVISIBLE);
        slideIn = AnimationUtils.loadAnimation(this, R.anim.tuner_all_frequency_in);
        slideOut = AnimationUtils.loadAnimation(this, R.anim.tuner_all_frequency_out);
        
        Button btnClear = (Button)findViewById(R.id.btnClear);
        // The series at index 0 is replaced rather than emptied, and updateFrequencyPeakPair
        // always reads index 0, so new readings go to the fresh series.
        btnClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPeakDataset.removeSeries(0);
				XYSeries series = new XYSeries("");
				mPeakDataset.addSeries(series);
				
				mFrequencyDataset.removeSeries(0);
				XYSeries series2 = new XYSeries("");
				mFrequencyDataset.addSeries(series2);
				
				mFrequencyRenderer.clearYTextLabels();
				
				mFrequencyChartView.repaint();
				mPeakChartView.repaint();
			}
		});
        
        // Must run before prepareAllFrequencyView, which builds its rows from frequencyDatas.
        prepareFrequencyData();
        prepareAllFrequencyView();
        Button btnAllFrequency = (Button)findViewById(R.id.btnAllFrequency);
        
        // select the minimum buffer size that can be used. 
    	minSize = AudioRecord.ERROR_BAD_VALUE;
    	// getMinBufferSize returns a negative error code for an unsupported rate; if both rates
    	// fail, sampleRate stays 0 and minSize stays negative.
    	for (int i = 0; i < SAMPLE_RATE.length; i++) {
			minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE[i], AudioFormat.CHANNEL_IN_MONO,  AudioFormat.ENCODING_PCM_16BIT);
			if (minSize > 0) {
				sampleRate = SAMPLE_RATE[i];
				break;
			}
		}
    	
    	// Choose a power of 2
    	int p2;
    	// Doubles from 512 until at least minSize; a minimum of 3000 gives 512, 1024, 2048, 4096.
    	// A negative minSize leaves 512.
    	for (p2 = 512; p2 < minSize; p2 *= 2);
    	bufferSize = p2;
		
    	// Both charts are added to the same RelativeLayout, so the frequency chart, added second,
    	// is drawn over the peak chart.
    	preparePeakView();
        prepareFrequencyView();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
    	// interrupt only asks the loop to end. The recorder is stopped and released on the
    	// recording thread once its current read returns.
    	if (recordingThread != null) {
    		try {
    			recordingThread.interrupt();
			}
			catch (Exception e) { }
			recordingThread = null;
    	}
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
    	super.onResume();
    	
    	final LinearLayout chartContainer = (LinearLayout)findViewById(R.id.chartContainer);
        // Only Display sizes are read here, and they are never used. The listener removes itself
        // after its first layout pass.
        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();
				
				ViewTreeObserver obs = chartContainer.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists only from API 16, so older devices use the
				// deprecated name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeGlobalOnLayoutListener(this);
				} else {
					obs.removeOnGlobalLayoutListener(this);
				}
			}
		});
    	
		// A new recorder is built on each resume with minSize as its internal buffer size.
		audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
		// The thread keeps its own recorder, so a thread still ending after a quick pause and
		// resume cannot read from or stop the one made here.
		final AudioRecord recorder = audioInput;
		
		recordingThread = new Thread() {
		    public void run() {
		    	recorder.startRecording();
		    	
				// This loop ends through interrupt, or once pause or back has cleared the thread
				// field, since the FFT may swallow the interrupt. A blocking read does not react to
				// interrupt, so the current read finishes before stop is called.
				while (!isInterrupted() && recordingThread == this) {
					// Create a new buffer for each read
		    		audioBuffer = new short[bufferSize];
		    		// read returns the number of shorts read, or a negative error code, and l is
		    		// passed on unchanged.
		    		int l = recorder.read(audioBuffer, 0, bufferSize);
					
		    		// The buffer might not be complete
		    		onAudioBufferRead(audioBuffer, l);
				}
				
				recorder.stop();
				recorder.release();
				// Clearing the field here runs on the recording thread, after onResume may already
				// have assigned a new recorder; its thread never reads the field.
				audioInput = null;
		    }
		};
		recordingThread.start();
    }
    
    /**
     * Runs on the recording thread. A negative or zero count leaves data all zero, so analyzeFFT
     * returns frequency 0, peak 0 and loudness 0; such a result is dropped later unless the noise
     * seek bar is at 0.
     */
    private void onAudioBufferRead(short[] audioBuf, int readed) {
    	// Java zero-fills new arrays, so a short read is padded with zeros up to bufferSize.
    	double[] data = new double[bufferSize];
    	DoubleFFT_1D fft = new DoubleFFT_1D(bufferSize);
    	
    	for (int i = 0; i < bufferSize; i++) {
    		if (i < readed) {
				// Dividing by 32768 maps samples to the range -1 up to just under 1.
				data[i] = audioBuf[i] / 32768.0; // signed 16 bit
				continue;
			}
			break;
		}
    	
    	// realForward works in place, so data holds the spectrum slots afterwards.
    	fft.realForward(data);
    	
    	FrequencyPeakPair freqPair = analyzeFFT(data, readed, sampleRate);
    	
    	// Chart and view updates are handed to the UI thread from here.
    	onReadAudioDone(freqPair);
    }

	/**
	 * Derives pitch from the largest absolute value in the realForward output, whose slots interleave the
	 * real and imaginary parts of each bin, so a peak at index i belongs to bin i / 2. Example:
	 * index 20 with 44100 Hz and length 1024 gives 10 * 44100 / 1024 = 430.7 Hz.
	 */
	public static FrequencyPeakPair analyzeFFT(double[] data, int readed, int sampleRate) {
		FrequencyPeakPair freqPair = new FrequencyPeakPair();
		
		// powerSum adds the absolute value of every slot, real and imaginary parts alike.
		double powerSum = 0;
		double peak = 0;
		int peakIndex = 0;
		// A bin's real or imaginary part may be negative, so slots are compared by absolute value;
		// if every value is zero the peak stays at index 0, which yields frequency 0 and peak 0.
		for (int i = 0; i < data.length; i++) {
			double f = data[i];

			powerSum += Math.abs(f);
			if (Math.abs(f) > peak) {
				peak = Math.abs(f);
				peakIndex = i;
			}
		}
		// Loudness is the mean absolute slot value over all bufferSize slots.
		double loudness = powerSum / data.length;
		
		// The peak of this frequency
		peak = Math.abs(data[peakIndex]);
		// The integer division happens before scaling, so odd index 21 also maps to bin 10; with
		// 44100 Hz and 1024 slots each bin spans about 43.07 Hz.
		double frequency = (double)(peakIndex / 2) * sampleRate / data.length;
		
		freqPair.setPeak(peak);
		freqPair.setFrequency(frequency);
		freqPair.setAveragePower(loudness);
		
		return freqPair;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// The thread object is only interrupted and dropped here, and the next onResume builds a
    	// new recorder and thread.
    	if (recordingThread != null) {
    		try {
				recordingThread.interrupt();
			}
			catch (Exception e) { }
			recordingThread = null;
    	}
    }
    
    public void onReadAudioDone(final FrequencyPeakPair pair) {
    	// pair is a new object for each buffer, so the posted runnable does not share it with
    	// later reads.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateFrequencyPeakPair(pair);
			}
		});
    }
    
    private void updateFrequencyPeakPair(FrequencyPeakPair pair) {
    	SeekBar sb = (SeekBar)findViewById(R.id.noiseFilter);
    	// Readings are dropped when too quiet or outside 0 to 1318.51 Hz; with progress 50, an
    	// average power below 2.5 is skipped.
    	if (pair.getAveragePower() < NOISE_FILTER * (sb.getProgress() / 100.0) || pair.getFrequency() > MAXFREQ || pair.getFrequency() < MINFREQ) {
    		return;
    	}
    	
    	XYSeries frequencySeries = mFrequencyDataset.getSeriesAt(0);
    	frequencySeries.add(pair.getFrequency());
    	// After the 31st point is added, the oldest is removed, keeping 30.
    	if (frequencySeries.getItemCount() > MAX_DATA_COUNT) {
    		frequencySeries.remove(0);
    	}
    	
    	XYSeries peakSeries = mPeakDataset.getSeriesAt(0);
    	peakSeries.add(pair.getPeak());
    	if (peakSeries.getItemCount() > MAX_DATA_COUNT) {
    		peakSeries.remove(0);
    	}
    	
    	// Only the newest frequency keeps a Y-axis text label, placed at its own height on the
    	// axis.
    	mFrequencyRenderer.clearYTextLabels();
		String frequencyStr = String.format(" %.1fHz", pair.getFrequency());
		mFrequencyRenderer.addYTextLabel(pair.getFrequency(), frequencyStr);
		
    	mFrequencyChartView.repaint();
    	mPeakChartView.repaint();
    	
    	TextView lblFrequencyLegend = (TextView)findViewById(R.id.lblFrequencyLegend);
        lblFrequencyLegend.setText("Frequency " + frequencyStr);
    	
    	updateFreqMatching(pair.getFrequency());
    }
    
    private void updateFreqMatching(double frequency) {
    	int i = 0;
    	// Stopping at size - 1 keeps i + 1 valid; an empty or one-entry list skips the loop
    	// entirely.
    	int len = frequencyDatas.size() - 1;  
    	
    	while (i < len) {
    		FrequencyData currData = frequencyDatas.get(i);
    		if (currData.getFrequencyDouble() == frequency) {
    			setCurrentFreqIndex(i, frequency);
    			break;
    		}
    		
    		FrequencyData nextData = frequencyDatas.get(i + 1);
    		if (nextData.getFrequencyDouble() == frequency) {
    			setCurrentFreqIndex(i + 1, frequency);
    			break;
    		}
    		
    		// Finds the first adjacent pair that brackets the frequency. If none does, for example
    		// below the first entry or above the last, the labels keep their previous values. With
    		// 440 and 466.16, a reading of 455 has distances 15 and 11.16, so the next entry wins;
    		// a tie picks the lower one.
    		if (frequency > currData.getFrequencyDouble() && frequency < nextData.getFrequencyDouble()) {
    			double distCurr = frequency - currData.getFrequencyDouble();
    			double distNext = nextData.getFrequencyDouble() - frequency;
    			
    			if (distCurr > distNext) {
    				// Closer to next frequency
    				setCurrentFreqIndex(i + 1, frequency);
    			}
    			else {
    				setCurrentFreqIndex(i, frequency);
    			}
    			break;
    		}
    		
    		i++;
    	}
    }
    
    private void setCurrentFreqIndex(int index, double frequency) {
    	// The first and last entries are moved to their inner neighbour, so index - 1 and index +
    	// 1 are always in the list when it has at least three entries.
    	if (index == 0) {
    		setCurrentFreqIndex(1, frequency);
    		return;
    	}
    	
    	if (index == frequencyDatas.size() - 1) {
    		setCurrentFreqIndex(frequencyDatas.size() - 2, frequency);
    		return;
    	}
    	
    	FrequencyData currData = frequencyDatas.get(index);
    	TextView lblCurrKey = (TextView)findViewById(R.id.lblCurrKey);
    	TextView lblCurrFreq = (TextView)findViewById(R.id.lblCurrFreq);
    	
    	FrequencyData prevData = frequencyDatas.get(index - 1);
    	TextView lblPrevKey = (TextView)findViewById(R.id.lblPrevKey);
    	TextView lblPrevFreq = (TextView)findViewById(R.id.lblPrevFreq);
    	
    	FrequencyData nextData = frequencyDatas.get(index + 1);
    	TextView lblNextKey = (TextView)findViewById(R.id.lblNextKey);
    	TextView lblNextFreq = (TextView)findViewById(R.id.lblNextFreq);
    	
    	boolean showPrev = true;
    	// A previous entry with frequency 0 is treated as having no flat neighbour, which hides
    	// its labels and the flat hint.
    	if (prevData.getFrequencyDouble() != 0) {
    		// Show prev
    		lblPrevKey.setText(prevData.getDisplayKey());
    		lblPrevFreq.setText(String.format("%.1fHz", prevData.getFrequencyDouble()));
    	}
    	else {
    		// Hide the prev
    		lblPrevKey.setText("");
    		lblPrevFreq.setText("");
    		showPrev = false;
    	}
    	TextView lblFlatHint = (TextView)findViewById(R.id.lblFlatHint);
    	if (!showPrev) {
    		lblFlatHint.setVisibility(View.INVISIBLE);
    	}
    	else {
    		lblFlatHint.setVisibility(View.VISIBLE);
    	}
    	
    	lblCurrKey.setText(currData.getDisplayKey());
    	lblCurrFreq.setText(String.format("%.1fHz", currData.getFrequencyDouble()));
    	
    	boolean showNext = true;
    	// A next entry equal to MAXFREQ is treated as having no sharp neighbour, which hides its
    	// labels and the sharp hint.
    	if (nextData.getFrequencyDouble() != MAXFREQ) {
    		// Show next
    		lblNextKey.setText(nextData.getDisplayKey());
    		lblNextFreq.setText(String.format("%.1fHz", nextData.getFrequencyDouble()));
    	}
    	else {
    		// Hide the next
    		lblNextKey.setText("");
    		lblNextFreq.setText("");
    		showNext = false;
    	}
    	TextView lblSharpHint = (TextView)findViewById(R.id.lblSharpHint);
    	if (!showNext) {
    		lblSharpHint.setVisibility(View.INVISIBLE);
    	}
    	else {
    		lblSharpHint.setVisibility(View.VISIBLE);
    	}
    	
    	double flatPercent = 0;
    	if (showPrev && frequency >= prevData.getFrequencyDouble() && frequency <= currData.getFrequencyDouble()) {
    		// Enough range
    		flatPercent = (currData.getFrequencyDouble() - prevData.getFrequencyDouble() - (frequency - prevData.getFrequencyDouble())) / (currData.getFrequencyDouble() - prevData.getFrequencyDouble());
    	}
    	
    	double sharpPercent = 0;
    	if (showNext && frequency >= currData.getFrequencyDouble() && frequency <= nextData.getFrequencyDouble()) {
    		// Enough range
    		sharpPercent = (nextData.getFrequencyDouble() - currData.getFrequencyDouble() - (nextData.getFrequencyDouble() - frequency)) / (nextData.getFrequencyDouble() - currData.getFrequencyDouble());
    	}
    	
    	ProgressBar pbFlat = (ProgressBar)findViewById(R.id.progressBarFlat);
    	// The cast truncates, so 0.405 becomes progress 40.
    	int flatProgress = (int)(flatPercent * 100.0);
    	pbFlat.setProgress(flatProgress);
    	
    	ProgressBar pbSharp = (ProgressBar)findViewById(R.id.progressBarSharp);
    	int sharpProgress = (int)(sharpPercent * 100);
    	pbSharp.setProgress(sharpProgress);
    }
    
    private void prepareFrequencyView() {
		XYSeries series = new XYSeries("");
		// A single series at index 0, which the update and clear paths rely on.
		mFrequencyDataset.addSeries(series);
		XYSeriesRenderer r = new XYSeriesRenderer();
		mFrequencyRenderer.addSeriesRenderer(r);
		
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(false);
		r.setDisplayChartValues(false);
		r.setDisplayChartValuesDistance(10);
		r.setLineWidth(3);
		r.setColor(Color.rgb(249, 238, 189));
		
		mFrequencyRenderer.setMarginsColor(Color.argb(0, 0xff, 0xff, 0xff));
		mFrequencyRenderer.setBackgroundColor(Color.TRANSPARENT);
		mFrequencyRenderer.setAxisTitleTextSize(20);
		mFrequencyRenderer.setChartTitleTextSize(20);
		mFrequencyRenderer.setLabelsTextSize(20);
		mFrequencyRenderer.setMargins(new int[] { 10, 5, 0, 100 });
		mFrequencyRenderer.setZoomButtonsVisible(false);
		mFrequencyRenderer.setPointSize(3);
		
		// Automatic axis labels are turned off, so the only Y label is the one added per reading.
		mFrequencyRenderer.setXLabels(0);
		mFrequencyRenderer.setYLabels(0);
		mFrequencyRenderer.setYAxisAlign(Align.CENTER, 0);
		mFrequencyRenderer.setYLabelsAlign(Align.LEFT);
		// A fixed Y range keeps points from rescaling as values change; the peak chart has no
		// fixed range.
		mFrequencyRenderer.setYAxisMax(MAXFREQ);
		mFrequencyRenderer.setYAxisMin(MINFREQ);
		mFrequencyRenderer.setYLabelsColor(0, Color.rgb(249, 238, 189));
		
		mFrequencyRenderer.setShowLegend(false);
		
		mFrequencyRenderer.setPanEnabled(false, false);
		mFrequencyRenderer.setZoomEnabled(false, false);
		
		mFrequencyRenderer.setShouldDrawLeftAndRightAxis(true);
		mFrequencyRenderer.setAxisPointSize(3);
		mFrequencyRenderer.setAxesColor(Color.rgb(249, 238, 189));
		mFrequencyRenderer.setEmptySpaceRatio(10);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.chart);
		mFrequencyChartView = ChartFactory.getLineChartView(this, mFrequencyDataset, mFrequencyRenderer);
		mFrequencyRenderer.setClickEnabled(false);
		mFrequencyRenderer.setSelectableBuffer(10);
		layout.addView(mFrequencyChartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
    
    private void preparePeakView() {
    	XYSeries peakSeries = new XYSeries("");
		mPeakDataset.addSeries(peakSeries);
		XYSeriesRenderer r = new XYSeriesRenderer();
		mPeakRenderer.addSeriesRenderer(r);
		mPeakRenderer.setAxisTitleTextSize(16);
		mPeakRenderer.setChartTitleTextSize(20);
		mPeakRenderer.setLabelsTextSize(30);
		mPeakRenderer.setMargins(new int[] { 10, 5, 0, 100 });
		mPeakRenderer.setZoomButtonsVisible(false);
		mPeakRenderer.setPointSize(5);
		
		mPeakRenderer.setMarginsColor(Color.argb(0, 0xff, 0xff, 0xff));
		mPeakRenderer.setBackgroundColor(Color.TRANSPARENT);
		mPeakRenderer.setXLabels(0);
		mPeakRenderer.setYLabels(0);
		
		mPeakRenderer.setShowLegend(false);
		
		mPeakRenderer.setPanEnabled(false, false);
		mPeakRenderer.setZoomEnabled(false, false);
		
		r.setPointStyle(PointStyle.CIRCLE);
		// Gradient line
		r.setColor(Color.rgb(203, 112, 28));
		r.setFillPoints(false);
		r.setDisplayChartValues(false);
		r.setDisplayChartValuesDistance(10);
		r.setLineWidth(3);
		r.setGradientEnabled(true);

		// Fills the area under the peak line with a gradient from the line colour down to a
		// transparent colour.
		FillOutsideLine line = new FillOutsideLine(FillOutsideLine.Type.BELOW);
		line.setColor(Color.rgb(203, 112, 28));
		line.setColor2(Color.argb(0, 230, 211, 128));
		line.setGradient(true);
		r.addFillOutsideLine(line);
		
		mPeakRenderer.setShowAxes(false);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.chart);
		mPeakChartView = ChartFactory.getLineChartView(this, mPeakDataset, mPeakRenderer);
		mPeakRenderer.setClickEnabled(false);
		mPeakRenderer.setSelectableBuffer(10);
		mPeakRenderer.setEmptySpaceRatio(10);
		layout.addView(mPeakChartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
    
    private void prepareFrequencyData() {
    	// The asset's root dictionary must hold a FrequencyList array of dictionaries with Key,
    	// DisplayKey and Frequency entries; a missing entry or a wrong type throws, and the
    	// exception is only printed.
    	try (InputStream is = getResources().getAssets().open("FrequencyList.plist")) {
    		NSDictionary root = (NSDictionary)PropertyListParser.parse(is);
    		NSObject[] frequencyArray = ((NSArray)root.objectForKey("FrequencyList")).getArray();
    		
    		frequencyDatas = new ArrayList<FrequencyData>();
    		for (int i = 0; i < frequencyArray.length; i++) {
    			NSDictionary f = (NSDictionary)frequencyArray[i];
    			// All three values are handed over as strings through toString, and FrequencyData
    			// does its own conversion.
    			FrequencyData freqData = new FrequencyData(f.get("Key").toString(), f.get("DisplayKey").toString(), f.get("Frequency").toString()); 
    			frequencyDatas.add(freqData);
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private void prepareAllFrequencyView() {
		// The header is inflated against the list for its layout parameters but not attached, then
		// added as a non-selectable header.
		ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.tuner_all_frequency_header, lvAllFrequency, false);
		lvAllFrequency.addHeaderView(header, null, false);
		
		Button btnCloseAllFrequency = (Button)findViewById(R.id.btnCloseAllFrequency);
		btnCloseAllFrequency.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnCloseAllFrequency_onClick(v);
			}
		});
		
		// Each row map uses the keys Key and Value, which the adapter below binds to the two row
		// text views in that order.
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < frequencyDatas.size(); i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			FrequencyData d = frequencyDatas.get(i);
			hm.put("Key", d.getDisplayKey());
			hm.put("Value", String.format("%.1fHz", d.getFrequencyDouble()));
			data.add(hm);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.tuner_all_frequency_row, new String[] { "Key", "Value" }, new int[] { R.id.lblFrequencyKey, R.id.lblFrequencyValue });
		lvAllFrequency.setAdapter(adapter);
	}
    
    public void btnAllFrequency_onClick(View button) {
    	isAllFrequencyShown = true;
    	
    	// The view is made visible before the animation starts, so the slide-in is drawn.
    	lvAllFrequency.setVisibility(View.VISIBLE);
    	lvAllFrequency.startAnimation(slideIn);
    }
    
    public void btnCloseAllFrequency_onClick(View button) {
    	lvAllFrequency.startAnimation(slideOut);
    	lvAllFrequency.setVisibility(View.GONE);
    	
    	isAllFrequencyShown = false;
    }
}
