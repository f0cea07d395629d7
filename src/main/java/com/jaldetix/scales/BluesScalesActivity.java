/*
 * Lists seven blues scales, each with a fingering image and a preloaded MediaPlayer, and lets the
 * user play, pause or stop each scale from buttons in its row. Each row's buttons carry the row's
 * list position as a tag, which the click handlers use to find that scale's data and player. The
 * buy button opens a dialog. Confirming it queries the "bluesscales" product through the Play
 * Billing client and launches the purchase flow. A completed purchase is saved in shared
 * preferences, acknowledged, and replaces this screen with the pro activity. Back releases every
 * player before finishing.
 */
package com.jaldetix.scales;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BluesScalesActivity extends Activity implements PurchasesUpdatedListener,
		AcknowledgePurchaseResponseListener {
	
	private Context context;
	private ListView lvScales;
	/**
	 * Raw list of ScalesData shared with the adapter, so items are cast back on every read.
	 */
	private ArrayList scalesList;
	private ScalesAdapter scalesAdapter;
	ImageButton btnBuy;
	/**
	 * Built with this activity as the purchase listener; its connection is started once in
	 * onCreate and then used by the buy dialog.
	 */
	private BillingClient billingClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blues_scales);
		
		context = getApplicationContext();
		
		scalesList = new ArrayList<ScalesData>();
		// Each entry gets its player now and also keeps the raw ID so that stop can build a fresh
		// player. The order of the adds sets the position stored in each row's button tags.
		ScalesData sData01 = new ScalesData("C", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_c),
				MediaPlayer.create(context, R.raw.blues_scales_c),
				R.raw.blues_scales_c);
		scalesList.add(sData01);
		ScalesData sData02 = new ScalesData("D", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_d),
				MediaPlayer.create(context, R.raw.blues_scales_d),
				R.raw.blues_scales_d);
		scalesList.add(sData02);
		ScalesData sData03 = new ScalesData("E", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_e),
				MediaPlayer.create(context, R.raw.blues_scales_e),
				R.raw.blues_scales_e);
		scalesList.add(sData03);
		ScalesData sData05 = new ScalesData("F", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_f),
				MediaPlayer.create(context, R.raw.blues_scales_f),
				R.raw.blues_scales_f);
		scalesList.add(sData05);
		ScalesData sData06 = new ScalesData("G", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_g),
				MediaPlayer.create(context, R.raw.blues_scales_g),
				R.raw.blues_scales_g);
		scalesList.add(sData06);
		ScalesData sData07 = new ScalesData("A", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_a),
				MediaPlayer.create(context, R.raw.blues_scales_a),
				R.raw.blues_scales_a);
		scalesList.add(sData07);
		ScalesData sData08 = new ScalesData("B", "Blues",
				getResources().getDrawable(R.drawable.blues_scales_b),
				MediaPlayer.create(context, R.raw.blues_scales_b),
				R.raw.blues_scales_b);
		scalesList.add(sData08);
		
		lvScales = (ListView) findViewById(R.id.lvScales);
		// The adapter receives the same list instance that the click handlers index into.
		scalesAdapter = new ScalesAdapter(context, scalesList);
		lvScales.setAdapter(scalesAdapter);
		
		// This billing library requires enablePendingPurchases before build.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		
		// Neither setup callback acts, so this screen does nothing on success and does not
		// reconnect after a disconnect.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
		
		btnBuy = (ImageButton) findViewById(R.id.btnBuy);
		
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fills the window with a transparent background, so only the dialog layout's own
				// drawables show.
				final Dialog mDialog = new Dialog(BluesScalesActivity.this, R.style.MyDialog);
				
				mDialog.setContentView(R.layout.dialog_buy);
				mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				
				ImageButton btnPopupClose = (ImageButton) mDialog.findViewById(R.id.btnPopupClose);
				
				btnPopupClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
				
				ImageView ivCenter = (ImageView) mDialog.findViewById(R.id.ivCenter);
				ivCenter.setImageResource(R.drawable.pop_scale);
				TextView tvDes = (TextView) mDialog.findViewById(R.id.tvDes);
				tvDes.setText("Do you want to buy all the fingering chart of Blues Scales for HK$8.00?");
				
				final Button btnPopupCancel = (Button) mDialog.findViewById(R.id.btnPopupCancel);
				btnPopupCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mDialog.dismiss();						
					}
				});
				
				Button btnPopupSave = (Button) mDialog.findViewById(R.id.btnPopupSave);
				btnPopupSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes first; the product query then runs asynchronously and
						// its callback starts the flow.
						mDialog.dismiss();
						
						// A single in-app product ID; onPurchasesUpdated matches purchases against
						// the same string.
						List<String> skuList = new ArrayList<> ();
						skuList.add("bluesscales");
						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
						
						billingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(
									BillingResult billingResult,
									List<SkuDetails> skuDetailsList) {
									// Proceeds only on OK with at least one product; any other
									// result is silently dropped.
									if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null
											&& !skuDetailsList.isEmpty()) {
										// only the first product is logged
										Iterator<SkuDetails> iterator = skuDetailsList.iterator();
										if (iterator.hasNext()) {
											SkuDetails skuDetails = iterator.next();
											Log.i("pru", skuDetails.getSku() + " " + skuDetails.getPrice());
										}
										// Buys the first returned product, and the outcome arrives
										// later in onPurchasesUpdated.
										BillingFlowParams flowParams = BillingFlowParams.newBuilder()
																			.setSkuDetails(skuDetailsList.get(0))
																			.build();
										billingClient.launchBillingFlow(BluesScalesActivity.this, flowParams);
									}
								}
						});
					}
				});
				
				mDialog.show();
			}
		});
	}
	
	/**
	 * The view passed in is the clicked button, so findViewById finds the button itself. Its tag
	 * is the row position set in getView. Any exception, for example from a player that
	 * MediaPlayer.create left null, is printed and ignored.
	 */
	public void btnPlay_onClick(View view) {
		try {
			Button btnPlay = (Button) view.findViewById(R.id.btnPlay);
			
			int nPosition = (int) btnPlay.getTag();
			final ScalesData sData = (ScalesData) scalesList.get(nPosition);
			MediaPlayer mp = sData.getMediaPlayer();
			
			if (mp.isPlaying()) {
				btnPlay.setBackgroundResource(R.drawable.scales_button_play);
				mp.pause();
			} else {
				btnPlay.setBackgroundResource(R.drawable.scales_button_pause);
				mp.start();
				// Puts the play icon back when the scale ends by itself.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						btnPlay.setBackgroundResource(R.drawable.scales_button_play);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The row view is found by offsetting from the first visible row: position 5 with first
	 * visible 3 gives child 2. A row scrolled off screen yields null, and the resulting exception
	 * is caught.
	 */
	public void btnStop_onClick(View view) {
		try {
			Button btnStop = (Button) view.findViewById(R.id.btnStop);
			int nPosition = (int) btnStop.getTag();
			View pbLayout = lvScales.getChildAt(nPosition - lvScales.getFirstVisiblePosition());
			Button btnPlay = (Button) pbLayout.findViewById(R.id.btnPlay);
			
			ScalesData sData = (ScalesData) scalesList.get(nPosition);
			MediaPlayer mp = sData.getMediaPlayer();
			// A paused player has a position above zero, so stop also resets scales that are
			// paused.
			if (mp.isPlaying() || mp.getCurrentPosition() > 0) {
				// A stopped and released player cannot be started again, so a new one is created
				// from the stored raw ID so the next Play starts from the beginning.
				mp.stop();
				mp.reset();
				mp.release();
				MediaPlayer newMp = MediaPlayer.create(context, sData.getAudioID());
				sData.setMediaPlayer(newMp);
				btnPlay.setBackgroundResource(R.drawable.scales_button_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops any player that is playing, releases every player, and then finishes directly instead
	 * of calling the superclass.
	 */
	@Override
	public void onBackPressed() {
		System.out.println("---back---");
		for (int i = 0; i < scalesList.size(); i++) {
			ScalesData sData = (ScalesData) scalesList.get(i);
			MediaPlayer mp = sData.getMediaPlayer();
			if (mp.isPlaying()) {
				mp.stop();
				mp.reset();
			}
			mp.release();
		}
		finish();
	}

	/**
	 * Skips purchases that are not PURCHASED, such as pending ones. For "bluesscales" it writes
	 * the flag synchronously with commit, opens the pro screen with CLEAR_TOP and finishes. The
	 * acknowledgement below still runs within the same loop. A user cancellation does nothing.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for(Purchase purchase : purchases){
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}
				if(purchase.getSku().equals("bluesscales")) {
					getSharedPreferences("Sax", Context.MODE_PRIVATE).edit().putBoolean("BluesScales", true).commit();
					Intent intent = new Intent(BluesScalesActivity.this, BluesScalesActivityPro.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				if (!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
				}
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
		}
	}

	/**
	 * The acknowledgement result is ignored.
	 */
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
	
	/**
	 * Items are ScalesData despite the declared generic type. The -1 layout is never inflated
	 * because getView is overridden.
	 */
	private class ScalesAdapter extends ArrayAdapter<ArrayList> {
		
		private ArrayList scalesList;
		
		public ScalesAdapter(Context context, ArrayList scalesList) {
			super(context, -1, scalesList);
			this.scalesList = scalesList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given and keeps its holder in the
			// view's tag. Because rows are reused, the button tags and the alternating background
			// are reset on every bind so they match the current position.
			ViewHolder viewHolder = null;
			
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.itemrow_scales, parent, false);
				
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			String sCap = ((ScalesData) scalesList.get(position)).getCap();
			String sMajor = ((ScalesData) scalesList.get(position)).getMajor();
			Drawable dImg = ((ScalesData) scalesList.get(position)).getImage();
			
			viewHolder.tvCap.setText(sCap);
			viewHolder.tvMajor.setText(sMajor);
			viewHolder.ivScales.setImageDrawable(dImg);
			viewHolder.btnPlay.setTag(position);
			viewHolder.btnStop.setTag(position);
			
			if (position % 2 == 0) {
				viewHolder.llBackground.setBackgroundResource(R.drawable.scales_item_bg1);
			} else {
				viewHolder.llBackground.setBackgroundResource(R.drawable.scales_item_bg2);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so findViewById runs once per inflated row.
		 */
		private class ViewHolder {
	        private TextView tvCap;
	        private TextView tvMajor;
	        private ImageView ivScales;
	        private Button btnPlay;
	        private Button btnStop;
	        private LinearLayout llBackground;
			
	        public ViewHolder(View base) {
	            tvCap = (TextView) base.findViewById(R.id.tvCap);
	            tvMajor = (TextView) base.findViewById(R.id.tvMajor);
	            btnPlay = (Button) base.findViewById(R.id.btnPlay);
	            btnStop = (Button) base.findViewById(R.id.btnStop);
	            ivScales = (ImageView) base.findViewById(R.id.ivScales);
	            llBackground = (LinearLayout) base.findViewById(R.id.llBackground);
	        }
	    }
	}
	
	/**
	 * Per-scale label, subtitle, image, player and raw audio ID; setMediaPlayer lets stop swap in
	 * a fresh player under the same entry.
	 */
	private class ScalesData {
		
		private String sCap;
		private String sMajor;
		private Drawable image;
		private MediaPlayer mediaPlayer;
		private int audioID;
		
		public ScalesData(String cap, String major, Drawable image,
				MediaPlayer mediaPlayer, int id) {
			sCap = cap;
			sMajor = major;
			this.image = image;
			this.mediaPlayer = mediaPlayer;
			this.audioID = id;
		}
		
		public String getCap() {
			return sCap;
		}
		
		public String getMajor() {
			return sMajor;
		}
		
		public Drawable getImage() {
			return image;
		}
		
		public MediaPlayer getMediaPlayer() {
			return mediaPlayer;
		}
		
		public int getAudioID() {
			return audioID;
		}
		
		public void setMediaPlayer(MediaPlayer mp) {
			mediaPlayer = mp;
		}
	}
}
