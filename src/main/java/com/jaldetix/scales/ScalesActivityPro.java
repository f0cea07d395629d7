/*
 * Shows a list of twelve major scales, each row able to play its eight notes in sequence, pause or
 * stop them, and expand a strip of tutor images. onCreate builds the ScalesData list, and
 * ScalesAdapter draws every row from that list's play status, current note and expand flag. The
 * click handlers and the playback methods change those fields and then call notifyDataSetChanged,
 * so each change reaches the screen only through a redraw. Playback chains notes: each
 * MediaPlayer's completion listener releases it and starts the next note until the eighth, then
 * stops. onPause and onBackPressed pause any playing scale before the Activity leaves the screen.
 */
package com.jaldetix.scales;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldetix.R;
import com.jaldetix.util.ScalesData;

import java.util.ArrayList;

public class ScalesActivityPro extends Activity {
	/**
	 * Backing list shared by the adapter and every handler. A row's position in the list is also
	 * the integer stored as a tag on its buttons, so the two must stay in the same order.
	 */
	private ArrayList<ScalesData> scalesList;
	private ListView lvScales;
	private ScalesAdapter scalesAdapter;
	
	/**
	 * Alpha on the 0 to 255 scale given to tutor images other than the current note, dimming them
	 * to about 40 percent.
	 */
	private static final int IMAGE_ALPHA = 100;
	
	/**
	 * Application context, used to create each MediaPlayer and each tutor ImageView and to build
	 * the adapter.
	 */
	private Context context;
	
	// Play status values: 0 = playing, 1 = paused, 2 = stopped
	
	@Override
	protected void onPause() {
		// Only scales with status 0 (playing) are touched, so paused and stopped scales keep their
		// current note. Each playing player is released through pauseSound, so no sound continues
		// once the Activity is paused.
		for (int i = 0; i < scalesList.size(); i ++) {
			ScalesData sd = scalesList.get(i);
			if (sd.getPlayStatus() == 0) {
				sd.setPlayStatus(1);
				pauseSound(sd);
			}
		}
		// One redraw after the loop updates the play buttons and header images of every scale that
		// was paused.
		scalesAdapter.notifyDataSetChanged();
		
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scales_pro);
		context = this.getApplicationContext();

		// A fresh list on each onCreate, so a recreated Activity starts with every scale at its
		// initial ScalesData state.
		scalesList = new ArrayList<ScalesData>();
		
		// 1. C
		
		ScalesData sd = new ScalesData("C", "Major",	
				getResources().getDrawable(R.drawable.scales_m_c),
				new int[] {R.raw.scales_m_c1,
						R.raw.scales_m_d1,
						R.raw.scales_m_e1,
						R.raw.scales_m_f1,
						R.raw.scales_m_g1,
						R.raw.scales_m_a1,
						R.raw.scales_m_b1,
						R.raw.scales_m_cc1}, // note
				new int[] {R.drawable.scales_m_c,	// note-img
						R.drawable.scales_m_c_1,
						R.drawable.scales_m_c_2,
						R.drawable.scales_m_c_3,
						R.drawable.scales_m_c_4,
						R.drawable.scales_m_c_5,
						R.drawable.scales_m_c_6,
						R.drawable.scales_m_c_7,
						R.drawable.scales_m_c_8},
				new int[] {R.drawable.scales_m_t_c1,	// tutor-img
						R.drawable.scales_m_t_c2,
						R.drawable.scales_m_t_c3,
						R.drawable.scales_m_t_c4,
						R.drawable.scales_m_t_c5,
						R.drawable.scales_m_t_c6,
						R.drawable.scales_m_t_c7,
						R.drawable.scales_m_t_c8});
		// Each scale gives eight sound ids, which playSound plays at indices 0 to 7, nine note
		// images and eight tutor images. The order of the add calls sets the row order on screen.
		scalesList.add(sd);
		
		// 2. Db
		
		sd = new ScalesData("Db", "Major", 
				getResources().getDrawable(R.drawable.scales_m_db),
				new int[] {R.raw.scales_m_cs1,	// db
						R.raw.scales_m_ds1,
						R.raw.scales_m_f1,
						R.raw.scales_m_fs1,
						R.raw.scales_m_gs1,
						R.raw.scales_m_bb1,
						R.raw.scales_m_cc1,
						R.raw.scales_m_cs2},
				new int[] {R.drawable.scales_m_db,	// note-img
						R.drawable.scales_m_db_1,
						R.drawable.scales_m_db_2,
						R.drawable.scales_m_db_3,
						R.drawable.scales_m_db_4,
						R.drawable.scales_m_db_5,
						R.drawable.scales_m_db_6,
						R.drawable.scales_m_db_7,
						R.drawable.scales_m_db_8},	
				new int[] {R.drawable.scales_m_t_db1,	// tutor-img
						R.drawable.scales_m_t_db2,
						R.drawable.scales_m_t_db3,
						R.drawable.scales_m_t_db4,
						R.drawable.scales_m_t_db5,
						R.drawable.scales_m_t_db6,
						R.drawable.scales_m_t_db7,
						R.drawable.scales_m_t_db8});
		scalesList.add(sd);
		
		// 3. D
		
		sd = new ScalesData("D", "Major",	
				getResources().getDrawable(R.drawable.scales_m_d),
				new int[] {R.raw.scales_m_d1,
						R.raw.scales_m_e1,
						R.raw.scales_m_fs1,
						R.raw.scales_m_g1,
						R.raw.scales_m_a1,
						R.raw.scales_m_b1,
						R.raw.scales_m_cs2,
						R.raw.scales_m_d2},
				new int[] {R.drawable.scales_m_d,	// note-img
						R.drawable.scales_m_d_1,
						R.drawable.scales_m_d_2,
						R.drawable.scales_m_d_3,
						R.drawable.scales_m_d_4,
						R.drawable.scales_m_d_5,
						R.drawable.scales_m_d_6,
						R.drawable.scales_m_d_7,
						R.drawable.scales_m_d_8},	
				new int[] {R.drawable.scales_m_t_d1,	// tutor-img
						R.drawable.scales_m_t_d2,
						R.drawable.scales_m_t_d3,
						R.drawable.scales_m_t_d4,
						R.drawable.scales_m_t_d5,
						R.drawable.scales_m_t_d6,
						R.drawable.scales_m_t_d7,
						R.drawable.scales_m_t_d8});
		scalesList.add(sd);
		
		// 4. Eb
		
		sd = new ScalesData("Eb", "Major",	
				getResources().getDrawable(R.drawable.scales_m_eb),
				new int[] {R.raw.scales_m_ds1,	// eb
						R.raw.scales_m_f1,
						R.raw.scales_m_g1,
						R.raw.scales_m_gs1,
						R.raw.scales_m_bb1,
						R.raw.scales_m_cc1,
						R.raw.scales_m_d2,
						R.raw.scales_m_ds2},
				new int[] {R.drawable.scales_m_eb,	// note-img
						R.drawable.scales_m_eb_1,
						R.drawable.scales_m_eb_2,
						R.drawable.scales_m_eb_3,
						R.drawable.scales_m_eb_4,
						R.drawable.scales_m_eb_5,
						R.drawable.scales_m_eb_6,
						R.drawable.scales_m_eb_7,
						R.drawable.scales_m_eb_8},	
				new int[] {R.drawable.scales_m_t_eb1,	// tutor-img
						R.drawable.scales_m_t_eb2,
						R.drawable.scales_m_t_eb3,
						R.drawable.scales_m_t_eb4,
						R.drawable.scales_m_t_eb5,
						R.drawable.scales_m_t_eb6,
						R.drawable.scales_m_t_eb7,
						R.drawable.scales_m_t_eb8}	
		);
		scalesList.add(sd);
		
		// 5. E
		
		sd = new ScalesData("E", "Major",	
				getResources().getDrawable(R.drawable.scales_m_e),
				new int[] {R.raw.scales_m_e1,
						R.raw.scales_m_fs1,
						R.raw.scales_m_gs1,
						R.raw.scales_m_a1,
						R.raw.scales_m_b1,
						R.raw.scales_m_cs2,
						R.raw.scales_m_ds2,
						R.raw.scales_m_e2},
				new int[] {R.drawable.scales_m_e,	// note-img
						R.drawable.scales_m_e_1,
						R.drawable.scales_m_e_2,
						R.drawable.scales_m_e_3,
						R.drawable.scales_m_e_4,
						R.drawable.scales_m_e_5,
						R.drawable.scales_m_e_6,
						R.drawable.scales_m_e_7,
						R.drawable.scales_m_e_8},	
				new int[] {R.drawable.scales_m_t_e1,	// tutor-img
						R.drawable.scales_m_t_e2,
						R.drawable.scales_m_t_e3,
						R.drawable.scales_m_t_e4,
						R.drawable.scales_m_t_e5,
						R.drawable.scales_m_t_e6,
						R.drawable.scales_m_t_e7,
						R.drawable.scales_m_t_e8}	
		);
		scalesList.add(sd);
		
		// 6. F
		
		sd = new ScalesData("F", "Major",	
				getResources().getDrawable(R.drawable.scales_m_f),
				new int[] {R.raw.scales_m_f1,
						R.raw.scales_m_g1,
						R.raw.scales_m_a1,
						R.raw.scales_m_bb1,
						R.raw.scales_m_c2,
						R.raw.scales_m_d2,
						R.raw.scales_m_e2,
						R.raw.scales_m_f2},
				new int[] {R.drawable.scales_m_f,	// note-img
						R.drawable.scales_m_f_1,
						R.drawable.scales_m_f_2,
						R.drawable.scales_m_f_3,
						R.drawable.scales_m_f_4,
						R.drawable.scales_m_f_5,
						R.drawable.scales_m_f_6,
						R.drawable.scales_m_f_7,
						R.drawable.scales_m_f_8},	
				new int[] {R.drawable.scales_m_t_f1,	// tutor-img
						R.drawable.scales_m_t_f2,
						R.drawable.scales_m_t_f3,
						R.drawable.scales_m_t_f4,
						R.drawable.scales_m_t_f5,
						R.drawable.scales_m_t_f6,
						R.drawable.scales_m_t_f7,
						R.drawable.scales_m_t_f8}	
		);
		scalesList.add(sd);
		
		// 7. Gb
		
		sd = new ScalesData("Gb", "Major",	
				getResources().getDrawable(R.drawable.scales_m_gb),
				new int[] {R.raw.scales_m_fs1,	
						R.raw.scales_m_gs1,
						R.raw.scales_m_bb1,
						R.raw.scales_m_b1,
						R.raw.scales_m_cs2,
						R.raw.scales_m_ds2,
						R.raw.scales_m_f2,
						R.raw.scales_m_fs2},
				new int[] {R.drawable.scales_m_gb,	// note-img
						R.drawable.scales_m_gb_1,
						R.drawable.scales_m_gb_2,
						R.drawable.scales_m_gb_3,
						R.drawable.scales_m_gb_4,
						R.drawable.scales_m_gb_5,
						R.drawable.scales_m_gb_6,
						R.drawable.scales_m_gb_7,
						R.drawable.scales_m_gb_8},	
				new int[] {R.drawable.scales_m_t_gb1,	// tutor-img
						R.drawable.scales_m_t_gb2,
						R.drawable.scales_m_t_gb3,
						R.drawable.scales_m_t_gb4,
						R.drawable.scales_m_t_gb5,
						R.drawable.scales_m_t_gb6,
						R.drawable.scales_m_t_gb7,
						R.drawable.scales_m_t_gb8}	
		);
		scalesList.add(sd);
		
		// 8. G
		
		sd = new ScalesData("G", "Major",	
				getResources().getDrawable(R.drawable.scales_m_g),
				new int[] {R.raw.scales_m_g1,
						R.raw.scales_m_a1,
						R.raw.scales_m_b1,
						R.raw.scales_m_cc1,
						R.raw.scales_m_d2,
						R.raw.scales_m_e2,
						R.raw.scales_m_fs2,
						R.raw.scales_m_g2},
				new int[] {R.drawable.scales_m_g,	// note-img
						R.drawable.scales_m_g_1,
						R.drawable.scales_m_g_2,
						R.drawable.scales_m_g_3,
						R.drawable.scales_m_g_4,
						R.drawable.scales_m_g_5,
						R.drawable.scales_m_g_6,
						R.drawable.scales_m_g_7,
						R.drawable.scales_m_g_8},	
				new int[] {R.drawable.scales_m_t_g1,	// tutor-img
						R.drawable.scales_m_t_g2,
						R.drawable.scales_m_t_g3,
						R.drawable.scales_m_t_g4,
						R.drawable.scales_m_t_g5,
						R.drawable.scales_m_t_g6,
						R.drawable.scales_m_t_g7,
						R.drawable.scales_m_t_g8}	
		);
		scalesList.add(sd);
		
		// 9. Ab
		
		sd = new ScalesData("Ab", "Major",	
				getResources().getDrawable(R.drawable.scales_m_ab),
				new int[] {R.raw.scales_m_gs1,	
						R.raw.scales_m_bb1,
						R.raw.scales_m_cc1,
						R.raw.scales_m_cs2,
						R.raw.scales_m_ds2,
						R.raw.scales_m_f2,
						R.raw.scales_m_g2,
						R.raw.scales_m_gs2},
				new int[] {R.drawable.scales_m_ab,	// note-img
						R.drawable.scales_m_ab_1,
						R.drawable.scales_m_ab_2,
						R.drawable.scales_m_ab_3,
						R.drawable.scales_m_ab_4,
						R.drawable.scales_m_ab_5,
						R.drawable.scales_m_ab_6,
						R.drawable.scales_m_ab_7,
						R.drawable.scales_m_ab_8},	
				new int[] {R.drawable.scales_m_t_ab1,	// tutor-img
						R.drawable.scales_m_t_ab2,
						R.drawable.scales_m_t_ab3,
						R.drawable.scales_m_t_ab4,
						R.drawable.scales_m_t_ab5,
						R.drawable.scales_m_t_ab6,
						R.drawable.scales_m_t_ab7,
						R.drawable.scales_m_t_ab8}	
		);
		scalesList.add(sd);
		
		// 10. A
		
		sd = new ScalesData("A", "Major",	
				getResources().getDrawable(R.drawable.scales_m_a),
				new int[] {R.raw.scales_m_a1,
						R.raw.scales_m_b1,	
						R.raw.scales_m_cs2,
						R.raw.scales_m_d2,
						R.raw.scales_m_e2,
						R.raw.scales_m_fs2,
						R.raw.scales_m_gs2,
						R.raw.scales_m_a2},
				new int[] {R.drawable.scales_m_a,	// note-img
						R.drawable.scales_m_a_1,
						R.drawable.scales_m_a_2,
						R.drawable.scales_m_a_3,
						R.drawable.scales_m_a_4,
						R.drawable.scales_m_a_5,
						R.drawable.scales_m_a_6,
						R.drawable.scales_m_a_7,
						R.drawable.scales_m_a_8},	
				new int[] {R.drawable.scales_m_t_a1,	// tutor-img
						R.drawable.scales_m_t_a2,
						R.drawable.scales_m_t_a3,
						R.drawable.scales_m_t_a4,
						R.drawable.scales_m_t_a5,
						R.drawable.scales_m_t_a6,
						R.drawable.scales_m_t_a7,
						R.drawable.scales_m_t_a8}	
		);
		scalesList.add(sd);
		
		// 11. Bb
		
		sd = new ScalesData("Bb", "Major",	
				getResources().getDrawable(R.drawable.scales_m_bb),
				new int[] {R.raw.scales_m_bb1,	
						R.raw.scales_m_cc1,
						R.raw.scales_m_d2,
						R.raw.scales_m_ds2,
						R.raw.scales_m_f2,
						R.raw.scales_m_g2,
						R.raw.scales_m_a2,
						R.raw.scales_m_bb2},
				new int[] {R.drawable.scales_m_bb,	// note-img
						R.drawable.scales_m_bb_1,
						R.drawable.scales_m_bb_2,
						R.drawable.scales_m_bb_3,
						R.drawable.scales_m_bb_4,
						R.drawable.scales_m_bb_5,
						R.drawable.scales_m_bb_6,
						R.drawable.scales_m_bb_7,
						R.drawable.scales_m_bb_8},	
				new int[] {R.drawable.scales_m_t_bb1,	// tutor-img
						R.drawable.scales_m_t_bb2,
						R.drawable.scales_m_t_bb3,
						R.drawable.scales_m_t_bb4,
						R.drawable.scales_m_t_bb5,
						R.drawable.scales_m_t_bb6,
						R.drawable.scales_m_t_bb7,
						R.drawable.scales_m_t_bb8}	
		);
		scalesList.add(sd);
		
		// 12. B
		
		sd = new ScalesData("B", "Major",	
				getResources().getDrawable(R.drawable.scales_m_b),
				new int[] {R.raw.scales_m_b1,	
						R.raw.scales_m_cs2,
						R.raw.scales_m_ds2,
						R.raw.scales_m_e2,
						R.raw.scales_m_fs2,
						R.raw.scales_m_gs2,
						R.raw.scales_m_bb2,
						R.raw.scales_m_b2},
				new int[] {R.drawable.scales_m_b,	// note-img
						R.drawable.scales_m_b_1,
						R.drawable.scales_m_b_2,
						R.drawable.scales_m_b_3,
						R.drawable.scales_m_b_4,
						R.drawable.scales_m_b_5,
						R.drawable.scales_m_b_6,
						R.drawable.scales_m_b_7,
						R.drawable.scales_m_b_8},	
				new int[] {R.drawable.scales_m_t_b1,	// tutor-img
						R.drawable.scales_m_t_b2,
						R.drawable.scales_m_t_b3,
						R.drawable.scales_m_t_b4,
						R.drawable.scales_m_t_b5,
						R.drawable.scales_m_t_b6,
						R.drawable.scales_m_t_b7,
						R.drawable.scales_m_t_b8}	
		);
		scalesList.add(sd);
		
		// The adapter is built only after all twelve scales are added, and it reads scalesList
		// directly, so rows appear in the order above.
		lvScales = (ListView)findViewById(R.id.lvScales);
		scalesAdapter = new ScalesAdapter(context);
		lvScales.setAdapter(scalesAdapter);

		// The list has no animation or scrolling drawing caches, so rows are drawn straight from
		// their views, whose tutor strips getView rebuilds on each bind.
		lvScales.setAnimationCacheEnabled(false);
		lvScales.setScrollingCacheEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// Same pausing pass as onPause, done before super.onBackPressed so playback is halted
		// before the Activity finishes.
		for (int i = 0; i < scalesList.size(); i ++) {
			ScalesData sd = scalesList.get(i);
			if (sd.getPlayStatus() == 0) {
				sd.setPlayStatus(1);
				pauseSound(sd);
			}
		}
		scalesAdapter.notifyDataSetChanged();
		
		super.onBackPressed();
	}

	/**
	 * Holds one row's child views, so findViewById runs once per inflated row rather than on every
	 * getView call.
	 */
	private class ViewHolder {

		private TextView tvCap;
		private TextView tvMajor;
		private Button btnPlay, btnStop;
		private LinearLayout llTutorImage;
		private LinearLayout llBackground;
		private ImageButton btnExpand;
		private ImageView ivScales;
		private HorizontalScrollView scrTutor;
		private RelativeLayout llBottom;
		
		public ViewHolder(View v) {
			tvCap = (TextView)v.findViewById(R.id.tvCap);
			tvMajor = (TextView)v.findViewById(R.id.tvMajor);
			btnPlay = (Button)v.findViewById(R.id.btnPlay);
			btnStop = (Button)v.findViewById(R.id.btnStop);
			btnExpand = (ImageButton)v.findViewById(R.id.btnExpand);
			ivScales = (ImageView)v.findViewById(R.id.ivScales);
			llBackground = (LinearLayout)v.findViewById(R.id.llBackground);
			llTutorImage = (LinearLayout)v.findViewById(R.id.llTutorImage);
			llBottom = (RelativeLayout)v.findViewById(R.id.llBottom);
			scrTutor = (HorizontalScrollView)v.findViewById(R.id.scrTutorImage);
		}

	}

	private void btnPlay_onClick(View v) {
		// The tag is the row position that getView sets on the button just before returning the
		// row.
		int pos = (Integer)v.getTag();
		ScalesData scalesData = scalesList.get(pos);
		
		// Play acts as a toggle. Status 0 goes to paused, and status 1 or 2 starts playback.
		if (scalesData.getPlayStatus() == 0) {
			scalesData.setPlayStatus(1);
			pauseSound(scalesData);	// Pause
		} else {
			scalesData.setPlayStatus(0);
			// Playback resumes at the stored current note. After stopSound, or for a new scale,
			// that is 0, so it begins at the first note. After a pause, it replays the note that
			// was sounding from its start.
			playSound(scalesData, scalesData.getCurrentNote());
		}
		scalesAdapter.notifyDataSetChanged();
	}
	private void btnStop_onClick(View v) {
		int pos = (Integer)v.getTag();
		ScalesData scalesData = scalesList.get(pos);
		// stopSound releases the player and resets the scale, whatever its status was.
		stopSound(scalesData);
	}
	
	private void playSound(final ScalesData scalesData, final int nNote) {

		// The eight sound ids are indices 0 to 7, so an index above 7 means the scale has ended
		// and nothing is played.
		if (nNote > 7)
			return;
		
		// The current note is stored before the player starts, so the redraw at the end already
		// highlights this note and shows its header image.
		scalesData.setCurrentNote(nNote);

		int resId = scalesData.getNotes()[nNote];
		// A fresh player is created for every note, so any earlier player must already have been
		// released by the caller or the completion chain.
		MediaPlayer mp = MediaPlayer.create(context, resId);
		scalesData.setMediaPlayer(mp);

		mp.start();
		// Chain the next note of the scale when the current one finishes
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// After the last note (index 7) the scale stops, which releases the player, sets
				// status 2 and puts the current note back to 0.
				if (nNote + 1 > 7) {
					stopSound(scalesData);
				} else {
					// The finished player is released before the next one is created. Each scale
					// holds only the player that playSound last stored.
					mp.release();
					playSound(scalesData, nNote + 1);
				}
			}
		});
		// Redraw so the row shows the new current note: the header image at idx + 1 and the
		// full-alpha tutor image.
		scalesAdapter.notifyDataSetChanged();
		System.out.println("###note: "+nNote);
	}
	private void pauseSound(ScalesData scalesData) {
		// The status is set here too, so a caller that has already set it loses nothing, and the
		// two pausing loops and the play toggle all end in the same state.
		scalesData.setPlayStatus(1);

		// Pausing does not keep a position inside the note: resuming through playSound recreates
		// the current note from its start, since currentNote is left unchanged.
		scalesData.releasePlayer();
		
		scalesAdapter.notifyDataSetChanged();
	}
	private void stopSound(ScalesData scalesData) {

		// The player is released first, then the fields are reset. A later play therefore starts a
		// new player at note 0.
		scalesData.releasePlayer();
		
		// Status 2 makes getView show every tutor image at full alpha and the plain scale picture
		// (note-image 0) in the header.
		scalesData.setPlayStatus(2);
		scalesData.setCurrentNote(0);
		scalesAdapter.notifyDataSetChanged();
	}
	private void btnExpand_onClick(View v) {
		System.out.println("btnExpand onClick");
		int pos = (Integer)v.getTag();
		ScalesData scalesData = scalesList.get(pos);
		// Only this row's flag flips. Other rows keep their expanded or collapsed state, since
		// each scale stores its own.
		scalesData.setExpand(!scalesData.isExpand());
		scalesAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over scalesList, whose getView draws every row from the row's ScalesData.
	 */
	class ScalesAdapter extends ArrayAdapter<ScalesData> {
		public ScalesAdapter(Context context) {
			// The resource id passed here is not used by the getView below, which inflates its own
			// row layout. scalesList is passed as the adapter's data.
			super(context, -1, scalesList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its holder attached only when the ListView has no recycled
			// row to reuse. Otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.itemrow_scales_pro, parent,
						false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ScalesData scales = scalesList.get(position);
			int idx = scales.getCurrentNote();
			int[] img = scales.getTutorImage();
			
			holder.tvCap.setText(scales.getCap());
			
			// Tutor Image
			holder.llTutorImage.removeAllViews();
			Display display = getWindowManager().getDefaultDisplay();
			// Each tutor image is a third of the screen's width and height. For example, on a 1080
			// by 1920 display each image is 360 by 640.
			int width = (display.getWidth()) / 3;
			int height = (display.getHeight()) / 3;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			
			for (int i = 0; i < scales.getTutorImage().length; i ++) {
				ImageView iv = new ImageView(context);
				iv.setImageResource(img[i]);
				// When stopped, every image is at full alpha. When playing or paused, only the
				// image at the current note is fully opaque and the rest use IMAGE_ALPHA.
				if (scales.getPlayStatus() == 2 || i == idx) {
					iv.setAlpha(255);
				} else {
					iv.setAlpha(IMAGE_ALPHA);
				}
				iv.setLayoutParams(lp);
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ScaleType.FIT_XY);
				holder.llTutorImage.addView(iv);
			}
			// Scrolls so the current note's image starts half an image width in from the left.
			// With width 360 and idx 3, x is 1080 - 180 = 900. For idx 0, x is -180, and
			// HorizontalScrollView keeps the scroll within its range, so it stays at 0.
			int x = (width * idx) - (width / 2);
			holder.scrTutor.smoothScrollTo(x, 0);
			
			// Listeners are set again on every bind because holders are reused across rows. Each
			// handler reads the row position from the clicked view's tag, not from this call.
			holder.btnPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnPlay_onClick(v);
				}
			});
			
			holder.btnStop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnStop_onClick(v);
				}
			});
			holder.btnExpand.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnExpand_onClick(v);
				}
			});
			// Tapping the bottom bar toggles the row's expanded state, just as the arrow button
			// does. Both carry the row position as a tag.
			holder.llBottom.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					btnExpand_onClick(v);
				}
			});
			
			
			// Status 0 shows the pause icon. Statuses 1 and 2 show the play icon, matching the
			// toggle in btnPlay_onClick.
			if (scales.getPlayStatus() == 0) {
				holder.btnPlay.setBackgroundResource(R.drawable.scales_btn_pause);
				// While playing, the header image is the note-image at index currentNote + 1,
				// because index 0 of the note-image array holds the plain scale picture and the
				// eight notes sit at 1 to 8. This needs note-image arrays of nine entries against
				// eight sounds, as every scale in onCreate supplies.
				holder.ivScales.setImageResource(scales.getNoteImg()[idx+1]);

			} else if (scales.getPlayStatus() == 1) {
				// A paused scale keeps the image of the note it stopped on, so the header shows
				// where playback will resume.
				holder.btnPlay.setBackgroundResource(R.drawable.scales_button_play);
				holder.ivScales.setImageResource(scales.getNoteImg()[idx+1]);
				
			} else if (scales.getPlayStatus() == 2) {
				holder.btnPlay.setBackgroundResource(R.drawable.scales_button_play);
				// Stopped shows note-image 0, the plain scale picture. Any status other than 0, 1
				// or 2 leaves the header and button as the recycled row last had them.
				holder.ivScales.setImageResource(scales.getNoteImg()[0]);
			}
			
			// Only the tutor strip is hidden or shown. It is still rebuilt and scrolled above even
			// while collapsed.
			if (scales.isExpand()) {
				holder.llTutorImage.setVisibility(View.VISIBLE);
				holder.btnExpand.setBackgroundResource(R.drawable.scales_arrow_up);
				
			} else {
				holder.llTutorImage.setVisibility(View.GONE);
				holder.btnExpand.setBackgroundResource(R.drawable.scales_arrow_down);
			}
			
			// Rows alternate backgrounds by position parity. Position 1, for example, gets the
			// second item background and the dark bottom bar, and position 0 gets the first and
			// the light one.
			if (position % 2 == 1) {
				holder.llBackground.setBackgroundResource(R.drawable.scales_item_bg2);
				holder.llBottom.setBackgroundResource(R.drawable.scales_bottom_dark);
				
			} else {
				holder.llBackground.setBackgroundResource(R.drawable.scales_item_bg1);
				holder.llBottom.setBackgroundResource(R.drawable.scales_bottom_light);
			}
			
			// The tags are set on every bind, so a recycled row's buttons point to the scale now
			// shown in it and not to the row's earlier position.
			holder.btnPlay.setTag(position);
			holder.btnStop.setTag(position);
			holder.btnExpand.setTag(position);
			holder.llBottom.setTag(position);
			return convertView;
		}
	}
}
