/*
 * Shows a key chart screen with two pagers: a lower ruler pager holds pages 0 to 3 of tagged
 * buttons, and an upper content pager shows the pictures of the chart picked by the current ruler
 * page and button. Charts live in keyChartMap under a key made of a button's tag followed by the
 * page number. Tapping a button, or moving the ruler with the left and right buttons, rebuilds the
 * content list through refreshPagerAdapter. nCurrentPage holds the ruler page in view, and
 * prevButtonMap holds the highlighted button on each page, which page moves reuse to choose the
 * chart. initKeyChartMap must run before any content list is built, since every lookup goes
 * through that map.
 */
package com.jaldetix.keychart;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldetix.R;
import com.jaldetix.util.CirclePageIndicator;
import com.jaldetix.util.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KeyChartActivityPro extends Activity {
	/**
	 * Inclusive bounds of the ruler pages: getRulerList builds one page for each value from 0 to
	 * 3, and the left and right handlers keep nCurrentPage inside them.
	 */
	private static final int MIN_RULER_PAGE = 0;
	private static final int MAX_RULER_PAGE = 3;
	
	private ViewPager vpContent;
	private MyPagerAdapter contentAdapter;
	
	/**
	 * Maps a ruler page number to the button currently highlighted on it. getRulerList fills one
	 * entry per page, and the page-change handlers read that entry's tag to pick the chart, so
	 * each page needs an entry before it can be reached.
	 */
	private HashMap<Integer, View> prevButtonMap = new HashMap<Integer, View>();
	private MyViewPager vpRuler;
	private MyPagerAdapter rulerPagerAdapter;
	
	private Context context;
	private CirclePageIndicator cirleIndicator;
	/**
	 * Chart data keyed by a button tag string with the ruler page number appended, for example the
	 * keychart_tag_c string followed by 2; filled once in initKeyChartMap.
	 */
	private HashMap<String, KeyChart> keyChartMap = new HashMap<String, KeyChart>();
	/**
	 * Ruler page in view, starting at 1; it is the suffix appended to every map key and the index
	 * given to vpRuler.
	 */
	private int nCurrentPage = 1;
	private Button btnLeft;
	private Button btnRight;
	
	/**
	 * Shared listener that getRulerList attaches to each wired ruler button.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnKeyChart_onClick(v);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychart_pro);
		context = getApplicationContext();
		
		// The map must be filled before getViewList is called below, since that lookup returns
		// null for a key that is not present.
		initKeyChartMap();
		
		btnLeft = (Button) findViewById(R.id.btnLeft);				
		btnRight = (Button) findViewById(R.id.btnRight);
		
		// The first content is the keychart_tag_c chart on the starting page, so with nCurrentPage
		// at 1 the key is that tag string followed by 1.
		contentAdapter = new MyPagerAdapter(
				getViewList(getResources().getString(R.string.keychart_tag_c) + nCurrentPage));				
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		vpContent.setAdapter(contentAdapter);
		contentAdapter.notifyDataSetChanged();
		
		rulerPagerAdapter = new MyPagerAdapter(getRulerList());
		vpRuler = (MyViewPager) findViewById(R.id.vpRuler);
		vpRuler.setAdapter(rulerPagerAdapter);
		// Shows the starting ruler page without animation, matching the page used for the content
		// key.
		vpRuler.setCurrentItem(nCurrentPage);
		
		cirleIndicator = (CirclePageIndicator) findViewById(R.id.cirleIndicator);				
		// The indicator is bound to vpContent, the picture pager, not to the ruler.
		cirleIndicator.setViewPager(vpContent);
		cirleIndicator.setDrawingCacheEnabled(false);
		
		// With the starting page 1 neither button is hidden; these checks only act if the starting
		// page is set to a bound.
		if (nCurrentPage == MIN_RULER_PAGE)
			btnLeft.setVisibility(View.INVISIBLE);
		
		if (nCurrentPage == MAX_RULER_PAGE)
			btnRight.setVisibility(View.INVISIBLE);			
	}
	
	/**
	 * Pager adapter over a list of ready-made views, used for both the content and the ruler
	 * pager; each view serves as its own page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> list = new ArrayList<View>();
		
		public MyPagerAdapter(List<View> list){
			this.list = list;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in the list and is added again by instantiateItem
			// when the page returns.
			container.removeView( (View)object );			
		}

		@Override
		public void finishUpdate(View view) {

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged drop and rebuild all pages.
			// This lets updateList swap in a whole new list, and makes the ruler pager add its
			// views again after a highlight change.
			return POSITION_NONE;
		}

		/**
		 * Adds the stored view to the pager and returns that same view as the page key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager)view).addView( list.get(position), 0 );
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState reads nothing back.
			return null;
		}

		@Override
		public void startUpdate(View view) {

		}
		
		/**
		 * Replaces the list without notifying; the caller must then call notifyDataSetChanged, as
		 * refreshPagerAdapter does.
		 */
		public void updateList(List<View> list){
			this.list = list;
		}
	}
	
	/**
	 * Builds one ruler view per page from MIN_RULER_PAGE to MAX_RULER_PAGE, page 0 from its own
	 * layout and the rest from a shared one. It wires the buttons to onButtonClick and marks a
	 * default highlighted button per page in prevButtonMap.
	 */
	private ArrayList<View> getRulerList(){
		ArrayList<View> rulerList = new ArrayList<View>();
		
		View rulerView = null;
		ViewGroup viewGroup = null;
		
		for (int i = MIN_RULER_PAGE; i <= MAX_RULER_PAGE; i++){
			System.out.println("#######i: " + i);
			if (i == MIN_RULER_PAGE)
				rulerView = LayoutInflater.from(context).inflate(R.layout.layout_keychart_ruler_0, null);
			else 
				rulerView = LayoutInflater.from(context).inflate(R.layout.layout_keychart_ruler_1, null);
			
			// The page number is stored as the page view's tag.
			rulerView.setTag(i);			
			rulerList.add(rulerView);
			
			viewGroup = (ViewGroup)rulerView;
            
            // Treats each direct child of the page's root view as a button, whose tag is the chart
            // tag used for lookups.
            for (int j = 0; j < viewGroup.getChildCount(); j++){
            	View btn = viewGroup.getChildAt(j);
            	System.out.println("button tag: " + btn.getTag());
            	
            	// On page 0 the first child is passed over and gets no listener or highlight. On
            	// later pages no index is below 0, so every child is wired.
            	if ((i == MIN_RULER_PAGE && j < 1)    ||             // page 0           			
            		(i >= MIN_RULER_PAGE + 1 && j < 0)) {   // page 1 ~ n
            		continue;
            	}
            	
            	System.out.println("###put to map, page: " + i + ", button: " + btn.getTag());
            	btn.setOnClickListener(onButtonClick);
            	// The default highlight is child 1 on page 0 and child 0 on each later page. Page
            	// 0 therefore needs at least two children and every other page at least one, or
            	// the page handlers find no entry.
            	if ((i == MIN_RULER_PAGE && j == 1) ||
            		(i >= MIN_RULER_PAGE + 1 && j == 0)) {
            		prevButtonMap.put(i, btn);
            		btn.setBackgroundResource(R.drawable.keychart_button_hover);
            	}
            }
		}
		return rulerList;
	}
	
	/**
	 * Swaps the content pager to the chart under the given key and returns to its first picture;
	 * an unknown key leaves the current content as it is.
	 */
	private void refreshPagerAdapter(String page){		
		if (!keyChartMap.containsKey(page))
			return;
		
		contentAdapter.updateList(getViewList(page));
		contentAdapter.notifyDataSetChanged();
		// Both the pager and the indicator go back to 0, since the new chart may have fewer
		// pictures than the old position.
		vpContent.setCurrentItem(0);		
		cirleIndicator.setCurrentItem(0);
	}
	
	/**
	 * Inflates one content view per picture of the chart, with the picture as background and a
	 * play button for the chart's sound; for example, a chart with five pictures yields five
	 * pages. It returns null when the key is not in the map, and refreshPagerAdapter checks the
	 * key before calling.
	 */
	private List<View> getViewList(String keyWithRuler){
		if (!keyChartMap.containsKey(keyWithRuler))
			return null;
		
		List<View> viewList = new ArrayList<View>();		
		// Final so that the play listeners below can capture it.
		final KeyChart keyChart = keyChartMap.get(keyWithRuler);
		
		for (int i = 0; i < keyChart.getPic().length; i++){
			View v = LayoutInflater.from(context).inflate(R.layout.layout_keychart_content, null);			
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.llPic);
			ImageView ivPlay = (ImageView)v.findViewById(R.id.btnPlay);
			
			ll.setBackgroundResource(keyChart.getPic()[i]);	
			ivPlay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A new MediaPlayer is created on every tap, so repeated taps can overlap
					// playback; each is released when its sound ends. The chart's single sound
					// serves all of its pictures.
					MediaPlayer mp = MediaPlayer.create(context, keyChart.getSound());
					mp.start();
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
				}
			});
			v.invalidate();
			
			viewList.add(v);
		}
		
		return viewList;
	}
	
	/**
	 * Fills keyChartMap for the four ruler pages. Each key is a tag string from the resources plus
	 * the page number, so the same tag on two pages names two different charts. A chart lists one
	 * or more picture ids and one sound id.
	 */
	private void initKeyChartMap(){
		// ruler 0
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + 0,
				new KeyChart(new int[]{R.drawable.keychart_bb0}, R.raw.keychart_bb0));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + 0,
				new KeyChart(new int[]{R.drawable.keychart_b0}, R.raw.keychart_b0));	
		
		// The page 0 and page 1 entries for this tag use the same picture and sound.
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + 0, 
				new KeyChart(new int[]{R.drawable.keychart_c1}, R.raw.keychart_c1));
		
		// ruler 1
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_c1}, R.raw.keychart_c1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_cs1}, R.raw.keychart_cs1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_d1}, R.raw.keychart_d1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_ds1}, R.raw.keychart_ds1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_e1}, R.raw.keychart_e1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_f1}, R.raw.keychart_f1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_fs1_1, R.drawable.keychart_fs1_2}, R.raw.keychart_fs1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_g1}, R.raw.keychart_g1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_gs1}, R.raw.keychart_gs1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_a1}, R.raw.keychart_a1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_bb1_1, R.drawable.keychart_bb1_2,
						R.drawable.keychart_bb1_3, R.drawable.keychart_bb1_4,
						R.drawable.keychart_bb1_5}, R.raw.keychart_bb1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_b1}, R.raw.keychart_b1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + 1, 
				new KeyChart(new int[]{R.drawable.keychart_cc1_1, R.drawable.keychart_cc1_2}, R.raw.keychart_cc1));
		
		// ruler 2
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + 2,
				new KeyChart(new int[]{R.drawable.keychart_c2_1, R.drawable.keychart_c2_2},  R.raw.keychart_c2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + 2,
				new KeyChart(new int[]{R.drawable.keychart_cs2_1, R.drawable.keychart_cs2_2},  R.raw.keychart_cs2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + 2,
				new KeyChart(new int[]{R.drawable.keychart_d2},  R.raw.keychart_d2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + 2,
				new KeyChart(new int[]{R.drawable.keychart_ds2},  R.raw.keychart_ds2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + 2,
				new KeyChart(new int[]{R.drawable.keychart_e2},  R.raw.keychart_e2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + 2,
				new KeyChart(new int[]{R.drawable.keychart_f2},  R.raw.keychart_f2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + 2,
				new KeyChart(new int[]{R.drawable.keychart_fs2_1, R.drawable.keychart_fs2_2},  R.raw.keychart_fs2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + 2,
				new KeyChart(new int[]{R.drawable.keychart_g2},  R.raw.keychart_g2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + 2,
				new KeyChart(new int[]{R.drawable.keychart_gs2},  R.raw.keychart_gs2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + 2,
				new KeyChart(new int[]{R.drawable.keychart_a2},  R.raw.keychart_a2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + 2,
				new KeyChart(new int[]{R.drawable.keychart_bb2_1, R.drawable.keychart_bb2_2,
						R.drawable.keychart_bb2_3, R.drawable.keychart_bb2_4,
						R.drawable.keychart_bb2_5},  R.raw.keychart_bb2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + 2,
				new KeyChart(new int[]{R.drawable.keychart_b2},  R.raw.keychart_b2));

		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + 2,
				new KeyChart(new int[]{R.drawable.keychart_cc2_1, R.drawable.keychart_cc2_2},  R.raw.keychart_cc2));
		
		
		// ruler 3
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + 3,
				new KeyChart(new int[]{R.drawable.keychart_c3_1, R.drawable.keychart_c3_2},  R.raw.keychart_c3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + 3,
				new KeyChart(new int[]{R.drawable.keychart_cs3_1, R.drawable.keychart_cs3_2},  R.raw.keychart_cs3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + 3,
				new KeyChart(new int[]{R.drawable.keychart_d3},  R.raw.keychart_d3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + 3,
				new KeyChart(new int[]{R.drawable.keychart_ds3},  R.raw.keychart_ds3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + 3,
				new KeyChart(new int[]{R.drawable.keychart_e3_1, R.drawable.keychart_e3_2,
						R.drawable.keychart_e3_3},  R.raw.keychart_e3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + 3,
				new KeyChart(new int[]{R.drawable.keychart_f3_1, R.drawable.keychart_f3_2},  R.raw.keychart_f3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + 3,
				new KeyChart(new int[]{R.drawable.keychart_fs3_1, R.drawable.keychart_fs3_2,
						R.drawable.keychart_fs3_3, R.drawable.keychart_fs3_4},  R.raw.keychart_fs3));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + 3,
				new KeyChart(new int[]{R.drawable.keychart_g3_1, R.drawable.keychart_g3_2,
						R.drawable.keychart_g3_3},  R.raw.keychart_g3));
			
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + 3,
				new KeyChart(new int[]{R.drawable.keychart_gs3_1, R.drawable.keychart_gs3_2,
						R.drawable.keychart_gs3_3},  R.raw.keychart_gs3));
				
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + 3,
				new KeyChart(new int[]{R.drawable.keychart_a3_1, R.drawable.keychart_a3_2,
						R.drawable.keychart_a3_3},  R.raw.keychart_a3));
				
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + 3,
				new KeyChart(new int[]{R.drawable.keychart_bb3_1, R.drawable.keychart_bb3_2,
						R.drawable.keychart_bb3_3},  R.raw.keychart_bb3));
				
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + 3,
				new KeyChart(new int[]{R.drawable.keychart_b3_1, R.drawable.keychart_b3_2},  R.raw.keychart_b3));
				
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + 3,
				new KeyChart(new int[]{R.drawable.keychart_cc3_1, R.drawable.keychart_cc3_2},  R.raw.keychart_cc3));
	}
	
	/**
	 * Holds the picture resource ids for the content pages and one raw sound id used by all of
	 * them; the array is kept as passed in.
	 */
	private class KeyChart {
		private int[] nPic;
		private int nSound;
		
		public KeyChart(int[] nPic, int nSound){
			this.nPic = nPic;
			this.nSound = nSound;
		}
		
		public int[] getPic(){
			return this.nPic;
		}
		
		public int getSound(){
			return this.nSound;
		}
	}
	
	/**
	 * Moves the ruler one page left and shows the chart of the button highlighted on that page;
	 * does nothing at page 0.
	 */
	public void btnLeft_onClick(View v){
		if (nCurrentPage <= MIN_RULER_PAGE)
			return;
						
		// The pre-decrement makes nCurrentPage the new page before it is used as the pager index
		// and as the key suffix.
		vpRuler.setCurrentItem(--nCurrentPage, true);		
		
		// The key is the highlighted button's tag followed by the page, so a tag x on page 2 gives
		// x2. The empty string is needed because getTag returns an Object, which cannot be added
		// to an int.
		refreshPagerAdapter(prevButtonMap.get(nCurrentPage).getTag() + "" + nCurrentPage);
				
		refreshLeftRightButton();
	}
	
	/**
	 * Same steps as btnLeft_onClick, moving one page right; does nothing at MAX_RULER_PAGE.
	 */
	public void btnRight_onClick(View v){
		if (nCurrentPage >= MAX_RULER_PAGE)
			return;	
				
		vpRuler.setCurrentItem(++nCurrentPage, true);
		
		refreshPagerAdapter(prevButtonMap.get(nCurrentPage).getTag() + "" + nCurrentPage);
		
		refreshLeftRightButton();		
	}
	
	/**
	 * Hides the left button on page 0 and the right one on the last page, and shows each of them
	 * otherwise; called after every page move.
	 */
	public void refreshLeftRightButton(){
		if (nCurrentPage >= MAX_RULER_PAGE)
			btnRight.setVisibility(View.INVISIBLE);
		else
			btnRight.setVisibility(View.VISIBLE);
		
		if (nCurrentPage <= MIN_RULER_PAGE)
			btnLeft.setVisibility(View.INVISIBLE);
		else 
			btnLeft.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the chart for the tapped ruler button on the current page and moves that page's
	 * highlight to the button.
	 */
	public void btnKeyChart_onClick(View v){
		String key = String.valueOf(v.getTag());		
		
		// If the tag plus page names no chart, the content stays the same, but the highlight below
		// still moves.
		refreshPagerAdapter(key + nCurrentPage);
		
		System.out.println("btnOnClick: " + key + nCurrentPage);
		
		if (prevButtonMap.containsKey(nCurrentPage)){
			System.out.println("##current page: " + nCurrentPage + " button: " + prevButtonMap.get(nCurrentPage).getTag());
			// Background 0 clears the highlight from the button chosen earlier on this page.
			prevButtonMap.get(nCurrentPage).setBackgroundResource(0);
		}			
		
		v.setBackgroundResource(R.drawable.keychart_button_hover);		
		// Recording the button lets later left and right moves show this chart when they return to
		// this page.
		prevButtonMap.put(nCurrentPage, v);
		// Makes the ruler pager rebuild its pages, as getItemPosition reports every page as gone.
		rulerPagerAdapter.notifyDataSetChanged();
	}
}
