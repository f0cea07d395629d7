/*
 * Shows a key chart: a ruler pager of note buttons decides which pictures a content pager shows,
 * and each picture page can play a matching sound. A note button click, or a step of the ruler
 * with the left and right buttons, builds a lookup key from the button's tag plus the current
 * ruler page. That key fetches a chart from a prebuilt map, rebuilds the content pages and moves
 * the button highlight. A buy button opens a dialog that queries an in-app product through Play
 * Billing and starts the purchase flow. The purchase callback stores a flag in shared preferences,
 * opens the pro activity and acknowledges the purchase.
 */
package com.jaldetix.keychart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jaldetix.R;
import com.jaldetix.util.CirclePageIndicator;
import com.jaldetix.util.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the billing client's purchase listener, so purchase flows started from the buy dialog
 * report back to onPurchasesUpdated, and as its own acknowledgement listener.
 */
public class KeyChartActivity extends Activity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
	
    /**
     * Bounds for nCurrentPage as stepped by the left and right buttons. The ruler pager also holds
     * one view below and one above this range, indexes 0 to 3.
     */
    private static final int MAX_RULER_PAGE = 2;
    private static final int MIN_RULER_PAGE = 1;

    private Context context;
	private MyPagerAdapter contentAdapter;
	private ViewPager vpContent;
	private CirclePageIndicator cirleIndicator;
	/**
	 * Maps a ruler page index to the button currently highlighted on that page, so the next click
	 * can clear it and the arrow buttons can reload that page's selected chart.
	 */
	private HashMap<Integer, View> prevButtonMap = new HashMap<Integer, View>();
	/**
	 * Keys are a note button's tag followed by a ruler page index, such as the keychart_tag_c
	 * string plus "1". Values hold the pictures and sound for that note.
	 */
	private HashMap<String, KeyChart> keyChartMap = new HashMap<String, KeyChart>();
	private MyPagerAdapter rulerPagerAdapter;
	private MyViewPager vpRuler;
	/**
	 * Starts at 1, so the first screen shows ruler view 1 and the chart keyed by keychart_tag_c
	 * plus "1".
	 */
	private int nCurrentPage = 1;
	private Button btnLeft, btnRight;
    private BillingClient billingClient;
    ImageButton btnBuy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychart);
        // The application context is kept for inflating pages and creating MediaPlayers outside
        // the click handlers.
        context = getApplicationContext();
		// The map must be filled before the first getViewList call below, which returns null for
		// an unknown key.
		initKeyChartMap();
		
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);

		// The initial key is the C tag plus page 1, which initKeyChartMap defines, so the adapter
		// gets a real list.
		contentAdapter = new MyPagerAdapter(getViewList(getResources().getString(R.string.keychart_tag_c) + nCurrentPage));
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		vpContent.setAdapter(contentAdapter);
		contentAdapter.notifyDataSetChanged();
		
		
		rulerPagerAdapter = new MyPagerAdapter(getRulerList());
		vpRuler = (MyViewPager) findViewById(R.id.vpRuler);
		vpRuler.setAdapter(rulerPagerAdapter);
		// Index 1 is the first ruler_1 view, because index 0 of the ruler list holds the ruler_0
		// layout.
		vpRuler.setCurrentItem(nCurrentPage);
		
		cirleIndicator = (CirclePageIndicator) findViewById(R.id.cirleIndicator);
		// The dots follow the content pager, not the ruler, so they count the picture pages of the
		// selected chart.
		cirleIndicator.setViewPager(vpContent);
		cirleIndicator.setDrawingCacheEnabled(false);
		
		// Only the starting visibility is set here. Later changes go through
		// refreshLeftRightButton.
		if(nCurrentPage == MIN_RULER_PAGE){
			btnLeft.setVisibility(View.INVISIBLE);
		}
		if(nCurrentPage == MAX_RULER_PAGE){
			btnRight.setVisibility(View.INVISIBLE);
		}

        // setListener(this) routes purchase results to onPurchasesUpdated. The library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection opens asynchronously. The SKU query in the dialog runs later, after a
        // user click.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult BillingResult) {
                BillingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });



        btnBuy = (ImageButton) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on every click, with its own listeners, and each button
                // dismisses it.
                final Dialog mDialog = new Dialog(KeyChartActivity.this,R.style.MyDialog);

                mDialog.setContentView(R.layout.dialog_buy);

                // Full-size window with a transparent background, so the dialog layout draws its
                // own frame over the activity.
                mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                ImageButton btnPopupClose = (ImageButton) mDialog.findViewById(R.id.btnPopupClose);
                btnPopupClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                    }
                });


                ImageView ivCenter = (ImageView)mDialog.findViewById(R.id.ivCenter) ;
                ivCenter.setImageResource(R.drawable.pop_key);

                TextView tvDes = (TextView)mDialog.findViewById(R.id.tvDes) ;
                tvDes.setText("Do you want to buy key chart above C# for HK$8.00?");

                Button btnPopupCancel = (Button)mDialog.findViewById(R.id.btnPopupCancel);
                btnPopupCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                    }
                });

                Button btnPopupSave = (Button)mDialog.findViewById(R.id.btnPopupSave);
                btnPopupSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The dialog closes at once. The product query and billing UI follow
                        // asynchronously.
                        mDialog.dismiss();

                        List<String> skuList = new ArrayList<> ();
                        // Queries one in-app product id. onPurchasesUpdated matches the same id
                        // when a purchase returns.
                        skuList.add("keychart");

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new  SkuDetailsResponseListener() {
                                    @Override
                                    public  void  onSkuDetailsResponse(BillingResult billingResult,
                                                                       List<SkuDetails> skuDetailsList) {
                                        // The billing flow starts only on an OK response with at
                                        // least one product. Any other result ends here without
                                        // feedback.
                                        if  (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                                                &&  skuDetailsList  !=  null  &&  !skuDetailsList.isEmpty())  {
                                            // only the first SKU is logged
                                            for  (SkuDetails  skuDetails  :  skuDetailsList)  {
                                                String  sku  =  skuDetails.getSku();
                                                String  price  =  skuDetails.getPrice();
                                                Log.i("pru",sku+" "+price);
                                                break;
                                            }
                                            // Buys the first returned product, which is the only
                                            // one requested.
                                            BillingFlowParams billingFlowParams =
                                                    BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetailsList.get(0))
                                                            .build();
                                            billingClient.launchBillingFlow(KeyChartActivity.this,
                                                    billingFlowParams);
                                        }
                                    }
                                }
                        );
                    }
                });

                mDialog.show();
            }

        });
		
	}

	
	/**
	 * Builds ruler views for indexes 0 through 3: index 0 from ruler_0, the rest from ruler_1.
	 * Each view is tagged with its index. Every child view except child 0 of index 0 gets the note
	 * click listener. The default highlighted button, recorded in prevButtonMap, is child 1 on
	 * index 0 and child 0 on the others.
	 */
	private ArrayList<View> getRulerList(){
		ArrayList<View> list = new ArrayList<View>();
		View view; 
		for(int i = MIN_RULER_PAGE - 1; i <= MAX_RULER_PAGE + 1; i++){
			System.out.println("#######i: " + i);
			if(i == MIN_RULER_PAGE - 1){
				view = LayoutInflater.from(context).inflate(R.layout.layout_keychart_ruler_0, null); 				
			}else{
				view = LayoutInflater.from(context).inflate(R.layout.layout_keychart_ruler_1, null); 				
			}
			
			view.setTag(i);
			list.add(view);
			// Assumes each inflated ruler root is a ViewGroup whose children are the note buttons.
			// The cast fails otherwise.
			for(int j = 0; j < ((ViewGroup)view).getChildCount(); j++){
				View v = ((ViewGroup)view).getChildAt(j);
				System.out.println("button tag: " + v.getTag());
				
				// On index 0, child 0 gets no listener, so clicks on it do nothing.
				if((i == MIN_RULER_PAGE - 1 && j >= 1) || i >= MIN_RULER_PAGE){
					System.out.println("###put to map, page: " + i + ", button: " + v.getTag());
					v.setOnClickListener(onButtonClick);
					if((i == MIN_RULER_PAGE - 1 && j == 1) || (i >= MIN_RULER_PAGE && j == 0)){
						prevButtonMap.put(i,v);
						v.setBackgroundResource(R.drawable.keychart_button_hover);
					}
				}
				
			}
		}
		return list;
	}
	
	/**
	 * Unknown keys are ignored, so the content pager keeps its pages. For a known key, the list is
	 * swapped, every page is rebuilt and both pager and dots go back to the first picture.
	 */
	private void refreshPagerAdapter(String tag){
		if(keyChartMap.containsKey(tag)){
			contentAdapter.updateList(getViewList(tag));
			contentAdapter.notifyDataSetChanged();
			vpContent.setCurrentItem(0);
			cirleIndicator.setCurrentItem(0);		
		}
	}
	
	/**
	 * Returns one content page per picture resource of the chart, or null when the key is missing.
	 * For example, the fs plus "1" entry has two pictures, so it yields two pages, and both play
	 * the same sound.
	 */
	private List<View> getViewList(String tag){
		if(!keyChartMap.containsKey(tag)){
			return null;
		}
		List<View> list = new ArrayList<View>();
		View view; 
		// Final so that each page's play listener can read this chart's sound.
		final KeyChart keyChart = keyChartMap.get(tag);
		for(int i = 0; i < keyChart.getPic().length; i++){
			view = LayoutInflater.from(context).inflate(R.layout.layout_keychart_content, null);
			final LinearLayout llPic = (LinearLayout) view.findViewById(R.id.llPic);
			ImageView btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
			llPic.setBackgroundResource(keyChart.getPic()[i]);
			btnPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each click creates its own player, so repeated taps overlap rather than
					// restart. Each player releases itself when playback completes.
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
			
			view.invalidate();
			list.add(view);
		}
		return list;
	}
	
	/**
	 * Every key is a tag string from resources plus a page suffix from "0" to "3". The C plus "0"
	 * entry reuses the C plus "1" picture and sound. Entries with several pictures become several
	 * swipeable pages.
	 */
	private void initKeyChartMap(){
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + "0", new KeyChart(new int []{R.drawable.keychart_bb0}, R.raw.keychart_bb0));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + "0", new KeyChart(new int []{R.drawable.keychart_b0}, R.raw.keychart_b0));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + "0", new KeyChart(new int []{R.drawable.keychart_c1}, R.raw.keychart_c1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + "1", new KeyChart(new int []{R.drawable.keychart_c1}, R.raw.keychart_c1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + "1", new KeyChart(new int []{R.drawable.keychart_cs1}, R.raw.keychart_cs1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + "1", new KeyChart(new int []{R.drawable.keychart_d1}, R.raw.keychart_d1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + "1", new KeyChart(new int []{R.drawable.keychart_ds1}, R.raw.keychart_ds1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + "1", new KeyChart(new int []{R.drawable.keychart_e1}, R.raw.keychart_e1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + "1", new KeyChart(new int []{R.drawable.keychart_f1}, R.raw.keychart_f1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + "1", new KeyChart(new int []{R.drawable.keychart_fs1_1,R.drawable.keychart_fs1_2}, R.raw.keychart_fs1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + "1", new KeyChart(new int []{R.drawable.keychart_g1}, R.raw.keychart_g1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + "1", new KeyChart(new int []{R.drawable.keychart_gs1}, R.raw.keychart_gs1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + "1", new KeyChart(new int []{R.drawable.keychart_a1}, R.raw.keychart_a1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + "1", new KeyChart(new int []{R.drawable.keychart_bb1_1,R.drawable.keychart_bb1_2,R.drawable.keychart_bb1_3,R.drawable.keychart_bb1_4,R.drawable.keychart_bb1_5}, R.raw.keychart_bb1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + "1", new KeyChart(new int []{R.drawable.keychart_b1}, R.raw.keychart_b1));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + "1", new KeyChart(new int []{R.drawable.keychart_cc1_1,R.drawable.keychart_cc1_2}, R.raw.keychart_cc1));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + "2", new KeyChart(new int []{R.drawable.keychart_c2_1,R.drawable.keychart_c2_2}, R.raw.keychart_c2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + "2", new KeyChart(new int []{R.drawable.keychart_cs2_1,R.drawable.keychart_cs2_2}, R.raw.keychart_cs2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + "2", new KeyChart(new int []{R.drawable.keychart_d2}, R.raw.keychart_d2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + "2", new KeyChart(new int []{R.drawable.keychart_ds2}, R.raw.keychart_ds2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + "2", new KeyChart(new int []{R.drawable.keychart_e2}, R.raw.keychart_e2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + "2", new KeyChart(new int []{R.drawable.keychart_f2}, R.raw.keychart_f2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + "2", new KeyChart(new int []{R.drawable.keychart_fs2_1,R.drawable.keychart_fs2_2}, R.raw.keychart_fs2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + "2", new KeyChart(new int []{R.drawable.keychart_g2}, R.raw.keychart_g2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + "2", new KeyChart(new int []{R.drawable.keychart_gs2}, R.raw.keychart_gs2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + "2", new KeyChart(new int []{R.drawable.keychart_a2}, R.raw.keychart_a2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + "2", new KeyChart(new int []{R.drawable.keychart_bb2_1,R.drawable.keychart_bb2_2,R.drawable.keychart_bb2_3,R.drawable.keychart_bb2_4,R.drawable.keychart_bb2_5}, R.raw.keychart_bb2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + "2", new KeyChart(new int []{R.drawable.keychart_b2}, R.raw.keychart_b2));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + "2", new KeyChart(new int []{R.drawable.keychart_cc2_1,R.drawable.keychart_cc2_2}, R.raw.keychart_cc2));
		
		keyChartMap.put(getResources().getString(R.string.keychart_tag_c) + "3", new KeyChart(new int []{R.drawable.keychart_c3_1,R.drawable.keychart_c3_2}, R.raw.keychart_c3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cs) + "3", new KeyChart(new int []{R.drawable.keychart_cs3_1,R.drawable.keychart_cs3_2}, R.raw.keychart_cs3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_d) + "3", new KeyChart(new int []{R.drawable.keychart_d3}, R.raw.keychart_d3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_ds) + "3", new KeyChart(new int []{R.drawable.keychart_ds3}, R.raw.keychart_ds3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_e) + "3", new KeyChart(new int []{R.drawable.keychart_e3_1,R.drawable.keychart_e3_2,R.drawable.keychart_e3_3}, R.raw.keychart_e3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_f) + "3", new KeyChart(new int []{R.drawable.keychart_f3_1,R.drawable.keychart_f3_2}, R.raw.keychart_f3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_fs) + "3", new KeyChart(new int []{R.drawable.keychart_fs3_1,R.drawable.keychart_fs3_2,R.drawable.keychart_fs3_3,R.drawable.keychart_fs3_4}, R.raw.keychart_fs3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_g) + "3", new KeyChart(new int []{R.drawable.keychart_g3_1,R.drawable.keychart_g3_2,R.drawable.keychart_g3_3}, R.raw.keychart_g3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_gs) + "3", new KeyChart(new int []{R.drawable.keychart_gs3_1,R.drawable.keychart_gs3_2,R.drawable.keychart_gs3_3}, R.raw.keychart_gs3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_a) + "3", new KeyChart(new int []{R.drawable.keychart_a3_1,R.drawable.keychart_a3_2,R.drawable.keychart_a3_3}, R.raw.keychart_a3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_bb) + "3", new KeyChart(new int []{R.drawable.keychart_bb3_1,R.drawable.keychart_bb3_2,R.drawable.keychart_bb3_3}, R.raw.keychart_bb3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_b) + "3", new KeyChart(new int []{R.drawable.keychart_b3_1,R.drawable.keychart_b3_2}, R.raw.keychart_b3));
		keyChartMap.put(getResources().getString(R.string.keychart_tag_cc) + "3", new KeyChart(new int []{R.drawable.keychart_cc3_1,R.drawable.keychart_cc3_2}, R.raw.keychart_cc3));
	}
	

	/**
	 * Declared public with a View parameter, the form used for onClick handlers named in a layout.
	 * The bounds check keeps nCurrentPage within MIN_RULER_PAGE and MAX_RULER_PAGE.
	 */
	public void btnLeft_onClick(View v){
		if(nCurrentPage <= MIN_RULER_PAGE){
			return;
		}
		// The page is decremented first, so the smooth scroll, the prevButtonMap lookup and the
		// key all use the new page. Going from 2 to 1 loads the tag of page 1's highlighted button
		// plus "1".
		vpRuler.setCurrentItem(--nCurrentPage, true);
		// The leading empty string makes the Object tag and the int join as a String key.
		refreshPagerAdapter("" + prevButtonMap.get(nCurrentPage).getTag() + nCurrentPage);
		refreshLeftRightButton();
	}
	
	public void btnRight_onClick(View v){
		if(nCurrentPage >= MAX_RULER_PAGE){
			return;
		}
		// Mirrors btnLeft_onClick. The page is incremented before the scroll, the lookup and the
		// key, so going from 1 to 2 loads page 2's highlighted tag plus "2".
		vpRuler.setCurrentItem(++nCurrentPage, true);
		refreshPagerAdapter("" + prevButtonMap.get(nCurrentPage).getTag() + nCurrentPage);
		refreshLeftRightButton();
	}
	
	/**
	 * Hides an arrow at the matching bound and shows it otherwise, so with MIN 1 and MAX 2 exactly
	 * one arrow is visible.
	 */
	public void refreshLeftRightButton(){
		if(nCurrentPage >= MAX_RULER_PAGE){
			btnRight.setVisibility(View.INVISIBLE);
		}else{
			btnRight.setVisibility(View.VISIBLE);
		}
		if(nCurrentPage <= MIN_RULER_PAGE){
			btnLeft.setVisibility(View.INVISIBLE);
		}else{
			btnLeft.setVisibility(View.VISIBLE);
		}
		
	}
	
	private Button.OnClickListener onButtonClick = new Button.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			btnKeyChart_onClick(v);
		}
		
	};
	/**
	 * A tag of null becomes the string "null", which matches no key, so the content stays. The
	 * highlight still moves.
	 */
	public void btnKeyChart_onClick(View v){
		String tag = String.valueOf(v.getTag());
		// The key pairs the button's tag with nCurrentPage, not with the ruler view the button
		// belongs to.
		refreshPagerAdapter(tag + nCurrentPage);
		System.out.println("btnOnClick: " + tag + nCurrentPage);
		if(prevButtonMap.containsKey(nCurrentPage)){
			System.out.println("##current page: " + nCurrentPage + " button: " + prevButtonMap.get(nCurrentPage).getTag());
			// A resource id of 0 removes the background, which clears the old highlight before the
			// clicked button gets it.
			prevButtonMap.get(nCurrentPage).setBackgroundResource(0);			
		}
		
		v.setBackgroundResource(R.drawable.keychart_button_hover);
		prevButtonMap.put(nCurrentPage, v);
		// With getItemPosition returning POSITION_NONE, this makes the ruler pager remove and
		// re-add its page views.
		rulerPagerAdapter.notifyDataSetChanged();
	}
	
	/**
     * Adapter class providing page views to a {@link ViewPager}.
     */
    private class MyPagerAdapter extends PagerAdapter {
    	/**
    	 * Holds prebuilt views, which are added and removed as they are, never inflated here.
    	 * updateList replaces the list wholesale.
    	 */
    	private List<View> list = new ArrayList<View>();
    	
    	public MyPagerAdapter(List<View> list){
    		this.list = list;
    	}
    	
    	@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view from the container. The adapter's list keeps it for reuse.
            container.removeView((View) object);
        }

    	@Override
    	public void finishUpdate(View container) {
    	}
    	
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page is stale, so notifyDataSetChanged
            // rebuilds all pages after updateList swaps in new views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position), 0);
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no adapter state, and restoreState does
            // nothing.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
        
        public void updateList(List<View> list){
        	this.list = list;
        }
        
    }
    
    /**
     * Pairs an array of drawable ids, one per content page, with one raw sound id played by every
     * page of the chart.
     */
    private class KeyChart{
    	private int [] nPic;
    	private int nSound;
    	
    	public KeyChart(int [] nPic, int nSound){
    		this.nPic = nPic;
    		this.nSound = nSound;
    	}
    	
    	public int [] getPic(){
    		return this.nPic;
    	}
    	
    	public int getSound(){
    		return this.nSound;
    	}
    }

    /**
     * Receives results of launchBillingFlow. Purchases not yet in the PURCHASED state, such as
     * pending ones, are skipped.
     */
    @Override
    public  void  onPurchasesUpdated(BillingResult  billingResult,
                                    @Nullable List<Purchase>  purchases)  {
       if  (billingResult.getResponseCode()  ==  BillingClient.BillingResponseCode.OK
               &&  purchases  !=  null)  {
           for  (Purchase  purchase  :  purchases)  {
               if  (purchase.getPurchaseState()  !=  Purchase.PurchaseState.PURCHASED)  {
                   continue;
               }
               // For the key chart product, the flag is committed synchronously under "KeyChart"
               // in the private "Sax" preferences. The pro activity then opens with CLEAR_TOP and
               // this activity finishes.
               if(purchase.getSku().equals("keychart")) {
                   SharedPreferences saxPref = getSharedPreferences("Sax", MODE_PRIVATE);
                   SharedPreferences.Editor saxEditor = saxPref.edit();
                   saxEditor.putBoolean("KeyChart", true);
                   saxEditor.commit();

                   Intent intent = new Intent(this, KeyChartActivityPro.class);
                   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   startActivity(intent);
                   finish();
               }
               // Play Billing refunds purchases left unacknowledged, so every purchased item is
               // acknowledged here, even after finish has been called above. The result goes to
               // onAcknowledgePurchaseResponse.
               if  (!purchase.isAcknowledged())  {
                   AcknowledgePurchaseParams  acknowledgePurchaseParams =
                           AcknowledgePurchaseParams.newBuilder()
                                   .setPurchaseToken(purchase.getPurchaseToken())
                                   .build();
                   billingClient.acknowledgePurchase(acknowledgePurchaseParams,  this);
               }
           }
       }  else  {
           billingResult.getResponseCode();
       }
    }

    /**
     * Acknowledgement results arrive here and are not acted on.
     */
    @Override
    public  void  onAcknowledgePurchaseResponse(BillingResult  billingResult)  {
    }

}
