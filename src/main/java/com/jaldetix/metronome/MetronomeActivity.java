/*
 * Runs a metronome screen where the tempo runs from 40 to 250 and is set by a seek bar or by
 * tapping, and a chosen time signature sets how many beat images show and which image set they
 * use. Start launches a background thread that plays an accented click on the first beat of each
 * bar and a normal click on the others. On every tick the thread posts the beat index to a handler
 * on the UI thread, which resets all beat images and highlights the current one. Stopping clears
 * the thread's play flag and drops the reference, so the loop exits at its next check. Pause and
 * back stop playback and reset the images, and destroy releases both sound pools.
 */
package com.jaldetix.metronome;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetix.R;

public class MetronomeActivity extends Activity {

	private Context context;
	/**
	 * llBeat1 holds beats one to six and llBeat2 holds the beats after the sixth; llBeat is only
	 * read for its width in a log line.
	 */
	private LinearLayout llBeat, llBeat1, llBeat2;
	private TextView tvTempo, tvTS;
	private SeekBar sbTempo;
	private Button btnStart, btnTap;
	
	/**
	 * Each pool holds one click sample, and load returns its sound ID at once while the sample
	 * decodes in the background.
	 */
	private SoundPool spFirstFast, spNormalFast;
	private boolean isPlaying;
	private BeatSound beatSound;
	private SoundThread soundThread;
	private int firstFastID, normalFastID;
	/**
	 * Tap-tempo state: the tap count within the current group of up to four, the running mean
	 * interval in ms, and the time of the previous tap.
	 */
	private int nTapCount = 0;
	private long lAvgTapTime, lLastTapTime;
	
	/**
	 * Drawable IDs for the current time signature's plain and highlighted beat image, read by
	 * resetTS and the handler.
	 */
	private int imgBeat, imgBeatHighlight;
	
	private static final int IMAGE_ALPHA = 100;
	
	@Override
	public void onBackPressed() {
		stopPlay();
		resetTS();
		System.out.println("onBackPressed");
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		stopPlay();
		resetTS();
		System.out.println("onPause");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		spFirstFast.release();
		spNormalFast.release();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_metronome);
		
		context = getApplicationContext();
		beatSound = new BeatSound();
		// Each pool allows up to 10 streams at once on the music stream.
		spFirstFast = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		spNormalFast = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		firstFastID = spFirstFast.load(this, R.raw.metronome_first_fast, 1);
		normalFastID = spNormalFast.load(this, R.raw.metronome_normal_fast, 1);
		
		llBeat = (LinearLayout) findViewById(R.id.llBeat);
		llBeat1 = (LinearLayout) findViewById(R.id.llBeat1);
		llBeat2 = (LinearLayout) findViewById(R.id.llBeat2);
		tvTempo = (TextView) findViewById(R.id.tvTempo);
		tvTS = (TextView) findViewById(R.id.tvTS);
		sbTempo = (SeekBar) findViewById(R.id.sbTempo);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnTap = (Button) findViewById(R.id.btnTap);
		
		// Progress runs from 0 to 210 and is shifted by 40, so progress 0 means 40 BPM and 210
		// means 250 BPM.
		sbTempo.setMax(250 - 40);
		
		sbTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires when tap tempo calls setProgress, so the label follows both dragging
				// and tapping.
				progressChange(progress + 40);
			}
		});
		
		// Starts with four beats and the image set used for a lower number of 4.
		defaultValue();
	}
	
	private void defaultValue() {
		imgBeat = R.drawable.metronome_beat4;
		imgBeatHighlight = R.drawable.metronome_beat4_highlight;
		System.out.println("imgBeat: " + imgBeat + ", " + imgBeatHighlight);
		addBeatImg(imgBeat, 4);
	}
	
	/**
	 * The clicked view's text must read "top/low", for example "6/8"; a non-numeric part throws
	 * NumberFormatException. A lower number other than 2, 4 or 8 keeps the previous images.
	 */
	public void TS_onClick(View view) {
		stopPlay();
		
		String currentTS = ((TextView) view).getText().toString();
		
		tvTS.setText(currentTS);
		
		String[] beat = currentTS.split("/");
		int nTop = Integer.valueOf(beat[0]);
		int nLow = Integer.valueOf(beat[1]);
		
		if (nLow == 2) {
			imgBeat = R.drawable.metronome_beat2;
			imgBeatHighlight = R.drawable.metronome_beat2_highlight;
		} else if (nLow == 4) {
			imgBeat = R.drawable.metronome_beat4;
			imgBeatHighlight = R.drawable.metronome_beat4_highlight;
		} else if (nLow == 8) {
			imgBeat = R.drawable.metronome_beat8;
			imgBeatHighlight = R.drawable.metronome_beat8_highlight;
		}
		
		addBeatImg(imgBeat, nTop);
	}
	
	public void btnStart_onClick(View view) {
		// Tempo and signature are read only at press time, so changes made while playing apply
		// after a restart.
		isPlaying = !isPlaying;
		
		if (isPlaying) {
			String currentTS = tvTS.getText().toString();
			String[] beat = currentTS.split("/");
			int nTop = Integer.valueOf(beat[0]);
			int nLow = Integer.valueOf(beat[1]);
			// Interval in ms is 60 / tempo / (low / 4) * 1000: at 120 in 4/4 it is 500 ms, and in
			// 6/8 it is 250 ms, because the tempo counts quarter notes.
			long lDuration = (long) (((float) 60 / Integer.valueOf(tvTempo.getText().toString()) / (nLow / 4.0f)) * 1000);
			System.out.println("lDuration: " + lDuration);
			
			System.out.println("imgBeat: " + imgBeat + ", imgBeatHighlight: " + imgBeatHighlight);
			
			if (imgBeat == -1 || imgBeatHighlight == -1) {
				return;
			}
			
			beatSound.setImgBeat(imgBeat);
			beatSound.setImgBeatHighlight(imgBeatHighlight);
			btnStart.setText("Stop");
			// stopPlay nulls the thread, so each Start normally builds a new thread with the
			// current beat count and interval.
			if (soundThread == null) {
				soundThread = new SoundThread(nTop, lDuration);
				soundThread.setPlay(true);
				soundThread.start();
			} else {
				soundThread.setPlay(true);
			}
		} else {
			stopPlay();
			resetTS();
		}
	}
	
	/**
	 * The thread may still be inside its sleep and only returns when its loop next reads the flag.
	 */
	private void stopPlay() {
		if (soundThread != null) {
			soundThread.setPlay(false);
			soundThread = null;
		}
		btnStart.setText("Start");
		isPlaying = false;
	}
	
	private void resetTS() {
		for (int i = 0; i < llBeat1.getChildCount(); i++) {
			llBeat1.getChildAt(i).setBackgroundResource(imgBeat);
		}
		for (int i = 0; i < llBeat2.getChildCount(); i++) {
			llBeat2.getChildAt(i).setBackgroundResource(imgBeat);
		}
	}
	
	/**
	 * The first tap of a group only records the time. The second sets the mean to the gap, the
	 * third and fourth fold their gaps into the mean, and a fifth tap starts a new group.
	 */
	public void btnTap_onClick(View view) {
		String currentTS = tvTS.getText().toString();
		String[] beat = currentTS.split("/");
		int nLow = Integer.valueOf(beat[1]);
		
		long lCurrentTapTime = System.currentTimeMillis();
		long lSingleTapTime = lCurrentTapTime - lLastTapTime;
		
		nTapCount++;
		// Zeroing the mean here means the first tap of a new group leaves the tempo unchanged.
		if (nTapCount > 4) {
			nTapCount = 1;
			lLastTapTime = 0;
			lAvgTapTime = 0;
		}
		System.out.println("nTapCount: " + nTapCount);
		
		if (nTapCount == 2) {
			lAvgTapTime = lCurrentTapTime - lLastTapTime;
		} else if (nTapCount > 2) {
			// With taps at 0, 500 and 1100 ms, tap two gives a mean of 500 and tap three gives
			// (500*1 + 600) / 2 = 550.
			lAvgTapTime = (lAvgTapTime * (nTapCount - 2) + lSingleTapTime) / (nTapCount - 1);
		}
		
		if (lAvgTapTime > 0) {
			// A 500 ms mean gives 60 / (0.5 * 1) = 120 in 4/4 and 60 in 6/8. The result is clamped
			// to 40..250, and setProgress also updates the label through the seek bar listener.
			float fTempo = (float) 60 / (lAvgTapTime / 1000.0f * (nLow / 4.0f));
			int nTempo = Math.min(250, Math.max(40, (int) fTempo));
			tvTempo.setText(String.valueOf(nTempo));
			sbTempo.setProgress(nTempo - 40);
		}
		
		lLastTapTime = lCurrentTapTime;
	}
	
	private void progressChange(int progress) {
		tvTempo.setText(String.valueOf(progress));
	}
	
	/**
	 * The second row shows beats past the sixth. For 9 beats nBeat2 is 3, so three of its children
	 * show; for 4 beats nBeat2 is -2 and the row is hidden. Unused first-row images are GONE and
	 * collapse, while second-row ones are INVISIBLE and keep their space.
	 */
	private void addBeatImg(int beatImg, int wholeBeat) {
		boolean isStretching = wholeBeat > 6;
		System.out.println("#########width: " + llBeat.getWidth());
		
		int nBeat2 = wholeBeat - 6;
		
		for(int i=0 ; i<llBeat1.getChildCount() ; i++) {
			ImageView ivBeat = (ImageView) llBeat1.getChildAt(i);
			ivBeat.setBackgroundResource(beatImg);
			if (i < wholeBeat)
				ivBeat.setVisibility(View.VISIBLE);
			else
				ivBeat.setVisibility(View.GONE);
		}
		
		for(int i=0 ; i<llBeat2.getChildCount() ; i++) {
			ImageView ivBeat = (ImageView) llBeat2.getChildAt(i);
			ivBeat.setBackgroundResource(beatImg);
			if (i < nBeat2)
				ivBeat.setVisibility(View.VISIBLE);
			else
				ivBeat.setVisibility(View.INVISIBLE);
		}
		
		if (isStretching) {
			llBeat1.setVisibility(View.VISIBLE);
			llBeat2.setVisibility(View.VISIBLE);
		} else {
			llBeat1.setVisibility(View.VISIBLE);
			llBeat2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds the raw click resource IDs and the image pair copied in when Start is pressed.
	 */
	private class BeatSound {
		private int nBeatFirst, nBeatNormal;
		private int imgBeat, imgBeatHighlight;
		
		public BeatSound() {
			nBeatFirst = R.raw.metronome_first_fast;
			nBeatNormal = R.raw.metronome_normal_fast;
		}
		
		public void setImgBeat(int img) {
			imgBeat = img;
		}
		
		public void setImgBeatHighlight(int imgHighlight) {
			imgBeatHighlight = imgHighlight;
		}
		
		public int getBeatFirst() {
			return nBeatFirst;
		}
		
		public int getBeatNormal() {
			return nBeatNormal;
		}
	}
	
	/**
	 * Beat count and interval are fixed at construction, and bPlay is volatile so the UI thread's
	 * setPlay(false) reaches the loop.
	 */
	private class SoundThread extends Thread {
		
		private int nNumOfBeat, nCurrentBeat = 0;
		private long lDuration;
		private volatile boolean bPlay;
		
		public SoundThread(int numOfBeat, long duration) {
			nNumOfBeat = numOfBeat;
			lDuration = duration;
		}
		
		public void run() {
			System.out.println("hihi");
			while (true) {
				System.out.println(bPlay);
				if (!bPlay) {
					return;
				}
				System.out.println("current time: " + System.currentTimeMillis());
				// Wraps to the bar's first beat, so with 3 beats the index runs 0, 1, 2, 0 and so
				// on.
				if (nCurrentBeat >= nNumOfBeat) {
					nCurrentBeat = 0;
				}
				if (nCurrentBeat == 0) {
					spFirstFast.play(firstFastID, 1, 1, 0, 0, 1);
				} else {
					spNormalFast.play(normalFastID, 1, 1, 0, 0, 1);
				}
				
				// The what field carries the beat index to the handler on the UI thread.
				Message msg = mHandler.obtainMessage(nCurrentBeat, imgBeat, imgBeatHighlight);
				msg.sendToTarget();
				
				nCurrentBeat++;
				
				try {
					// Sets the pace of the clicks; after a stop, up to one interval can pass
					// before the loop notices.
					sleep(lDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void setPlay(boolean play) {
			bPlay = play;
		}
		
	}
	
	/**
	 * Built during field initialisation on the UI thread, so it handles messages there and may
	 * touch views. Indexes 0 to 5 light the first row and 6 and up light llBeat2 at index - 6; for
	 * example, beat 8 lights child 2.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int nCurrentBeat = msg.what;
			
			System.out.println("Current beat: " + nCurrentBeat + ", child count: " + llBeat1.getChildCount());
			if (llBeat1.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < llBeat1.getChildCount(); i++) {
					llBeat1.getChildAt(i).setBackgroundResource(imgBeat);
				}
			}
			if (llBeat2.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < llBeat2.getChildCount(); i++) {
					llBeat2.getChildAt(i).setBackgroundResource(imgBeat);
				}
			}
			if (nCurrentBeat >= 6) {
				llBeat2.getChildAt(nCurrentBeat - 6).setBackgroundResource(imgBeatHighlight);
			} else {
				llBeat1.getChildAt(nCurrentBeat).setBackgroundResource(imgBeatHighlight);
			}
		}
	};
}
