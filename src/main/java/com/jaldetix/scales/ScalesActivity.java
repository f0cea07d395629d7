/*
 * Shows a list of seven major scales, each row with a fingering image and play and stop buttons,
 * and sells an in-app purchase that unlocks a pro screen. onCreate builds one ScalesData per
 * scale, holding a drawable, a MediaPlayer already created from a raw resource, and that resource
 * ID so the player can be rebuilt later. The adapter draws the entries and tags each row's buttons
 * with the row position, which the click handlers read to find the matching entry and player. The
 * buy button opens a confirmation dialog whose confirm button queries the product and launches the
 * billing flow. onPurchasesUpdated records the unlock in shared preferences, opens
 * ScalesActivityPro and acknowledges the purchase.
 */
package com.jaldetix.scales;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * The activity registers itself with the billing client, so purchase results arrive in
 * onPurchasesUpdated and acknowledgement results in onAcknowledgePurchaseResponse.
 */
public class ScalesActivity extends Activity implements
        PurchasesUpdatedListener, AcknowledgePurchaseResponseListener{
    /**
     * Built and connected in onCreate, then reused by the confirm button to query the product and
     * by onPurchasesUpdated to acknowledge purchases.
     */
    private BillingClient billingClient;
    private ListView lvScales;
    private ScalesAdapter scalesAdapter;
    /**
     * Holds ScalesData objects in an untyped list, so every reader casts elements back. The
     * adapter gets this same reference, so a row position is also an index into this list.
     */
    private ArrayList scalesList;
    /**
     * The application context, used for MediaPlayer.create both in onCreate and when the stop
     * handler rebuilds a player.
     */
    private Context context;
    ImageButton btnBuy;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scales);

        // Arrange Data
        context = getApplicationContext();
        scalesList = new ArrayList();
        // Every scale gets its own player up front, so seven players stay alive until
        // onBackPressed releases them. The audio resource ID is kept alongside so a released
        // player can be recreated.
        ScalesData scalesData;

        // C
        scalesData = new ScalesData(
                "C", "Major", getResources().getDrawable(R.drawable.scales_c_major),
                MediaPlayer.create(context, R.raw.scales_c_major), R.raw.scales_c_major);
        scalesList.add(scalesData);

        // D
        scalesData = new ScalesData(
                "D", "Major", getResources().getDrawable(R.drawable.scales_d_major),
                MediaPlayer.create(context, R.raw.scales_d_major), R.raw.scales_d_major);
        scalesList.add(scalesData);

        // E
        scalesData = new ScalesData(
                "E", "Major", getResources().getDrawable(R.drawable.scales_e_major),
                MediaPlayer.create(context, R.raw.scales_e_major), R.raw.scales_e_major);
        scalesList.add(scalesData);

        // F
        scalesData = new ScalesData(
                "F", "Major", getResources().getDrawable(R.drawable.scales_f_major),
                MediaPlayer.create(context, R.raw.scales_f_major), R.raw.scales_f_major);
        scalesList.add(scalesData);

        // G
        scalesData = new ScalesData(
                "G", "Major", getResources().getDrawable(R.drawable.scales_g_major),
                MediaPlayer.create(context, R.raw.scales_g_major), R.raw.scales_g_major);
        scalesList.add(scalesData);

        // A
        scalesData = new ScalesData(
                "A", "Major", getResources().getDrawable(R.drawable.scales_a_major),
                MediaPlayer.create(context, R.raw.scales_a_major), R.raw.scales_a_major);
        scalesList.add(scalesData);

        // B
        scalesData = new ScalesData(
                "B", "Major", getResources().getDrawable(R.drawable.scales_b_major),
                MediaPlayer.create(context, R.raw.scales_b_major), R.raw.scales_b_major);
        scalesList.add(scalesData);

        lvScales = (ListView) findViewById(R.id.lvScales);
        // The adapter shares scalesList rather than copying it, so players swapped in by
        // btnStop_onClick are the ones later read by position.
        scalesAdapter = new ScalesAdapter(context, scalesList);
        lvScales.setAdapter(scalesAdapter);

        // ****** BUY ******
        billingClient = BillingClient.newBuilder(ScalesActivity.this).setListener(ScalesActivity.this).enablePendingPurchases().build();

        // Setup finishes asynchronously. The confirm button's product query runs later through
        // this same client instance.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });

        btnBuy = (ImageButton) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new full-screen dialog is built on every tap. The transparent window
                // background lets the dialog_buy layout draw its own backdrop.
                final Dialog mDialog = new Dialog(ScalesActivity.this, R.style.MyDialog);
                mDialog.setContentView(R.layout.dialog_buy);
                mDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                ImageButton btnPopupClose = (ImageButton) mDialog.findViewById(R.id.btnPopupClose);
                btnPopupClose.setOnClickListener(new ImageButton.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                });

                ImageView ivCenter = (ImageView) mDialog.findViewById(R.id.ivCenter);
                ivCenter.setImageResource(R.drawable.pop_blue);

                TextView tvDes = (TextView) mDialog.findViewById(R.id.tvDes);
                tvDes.setText("Do you want to buy all the fingering chart of Saxophone Scales for HK$8.00?");

                Button btnPopupCancel = (Button) mDialog.findViewById(R.id.btnPopupCancel);
                btnPopupCancel.setOnClickListener(new TextView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                });

                Button btnPopupSave = (Button) mDialog.findViewById(R.id.btnPopupSave);
                btnPopupSave.setOnClickListener(new TextView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the query because the product details
                        // only arrive later, in the callback below.
                        mDialog.dismiss();

                        // This product ID must match the one onPurchasesUpdated checks before
                        // unlocking the pro screen.
                        List<String> skuList = new ArrayList<String>();
                        skuList.add("saxophonescales");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                // The flow launches only when the query succeeds and returns at
                                // least one product. Any other outcome does nothing and shows the
                                // user nothing.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                                    // Log the first product only
                                    Iterator<SkuDetails> iterator = list.iterator();
                                    if (iterator.hasNext()) {
                                        SkuDetails skuDetails = iterator.next();
                                        Log.i("pru", skuDetails.getSku() + " " + skuDetails.getPrice());
                                    }

                                    // Launch the billing flow
                                    BillingFlowParams billingparams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();

                                    // Uses the first returned product. The user's outcome comes
                                    // back through onPurchasesUpdated, because the activity is the
                                    // client's listener.
                                    billingClient.launchBillingFlow(ScalesActivity.this, billingparams);
                                }
                            }
                        });
                    }
                });
                mDialog.show();
            }
        });
    }

    // ****** BUTTON CLICK ******
    public void btnPlay_onClick(View view) {
        try {
            // Calling findViewById on a view returns that view itself when its ID matches, so if
            // the tapped view is the play button, this is the same button.
            Button btn = (Button) view.findViewById(R.id.btnPlay);
            // The tag is the row position set in getView. If there is no tag, unboxing throws, and
            // the catch below swallows it.
            int position = (int) btn.getTag();

            MediaPlayer mPlayer = ((ScalesData) this.scalesList.get(position)).getMediaPlayer();

            // Toggles the player: if it is playing, pause it and show the play icon; if not, start
            // it and show the pause icon. A new completion listener is set on every start, and it
            // puts the play icon back when the track ends.
            if (mPlayer.isPlaying()) {
                btn.setBackgroundResource(R.drawable.scales_button_play);
                mPlayer.pause();
            } else {
                btn.setBackgroundResource(R.drawable.scales_button_pause);
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        btn.setBackgroundResource(R.drawable.scales_button_play);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while handling the tap is printed and dropped, so a bad tap leaves the
            // screen as it was.
            e.printStackTrace();
        }
    }

    public void btnStop_onClick(View view) {
        try {
            Button btnStop = (Button) view.findViewById(R.id.btnStop);
            int position = (int) btnStop.getTag();

            // Child index is relative to the first visible row
            View llItemRow = lvScales.getChildAt(position - lvScales.getFirstVisiblePosition());
            // For example, if the first visible row is position 3 and the stop button is in
            // position 5, the row is child 2. The play button is found in that row because the
            // stop button's own view is not the play button.
            Button btnPlay = (Button) llItemRow.findViewById(R.id.btnPlay);

            ScalesData scalesData = ((ScalesData) this.scalesList.get(position));
            MediaPlayer mPlayer = scalesData.getMediaPlayer();

            // A player that is playing, or paused partway through, is stopped and released. One
            // still at position 0 is left alone.
            if (mPlayer.isPlaying() || mPlayer.getCurrentPosition() > 0) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();

                // A released player cannot be started again, so a fresh one is built from the
                // stored audio ID and stored back in the entry. The next play tap then finds a
                // working player at that position.
                mPlayer = MediaPlayer.create(context, scalesData.getAudioID());
                scalesData.setMediaPlayer(mPlayer);

                btnPlay.setBackgroundResource(R.drawable.scales_button_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        System.out.println("---back---");
        // Every player is released here. Only those currently playing are stopped and reset first.
        for(int index=0; index<this.scalesList.size(); index++) {
            MediaPlayer mPlayer = ((ScalesData) this.scalesList.get(index)).getMediaPlayer();
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }
            mPlayer.release();
        }
        // Finishes directly instead of calling the superclass, after all audio has been freed.
        this.finish();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // Only a successful result with a non-null list is acted on. Cancelled and failed results
        // fall into empty branches.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Purchases in any other state, such as pending, are skipped and neither unlock
                // anything nor get acknowledged.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if(purchase.getSku().equals("saxophonescales")) {
                    SharedPreferences preferences = getSharedPreferences("Sax", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the "Scales" flag is stored before the pro
                    // screen starts.
                    preferences.edit().putBoolean("Scales", true).commit();

                    Intent intent = new Intent(ScalesActivity.this, ScalesActivityPro.class);
                    // CLEAR_TOP removes any activities above an existing ScalesActivityPro instead
                    // of stacking a second copy. This activity then finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    ScalesActivity.this.finish();
                }
                // Runs for every purchased item, matching or not. finish only schedules teardown,
                // so the acknowledgement is still sent after the unlock above.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(params, ScalesActivity.this);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

        } else {

        }
    }

    /**
     * The acknowledgement result is received but not acted on.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }

    // ****** ADAPTER ******
    private class ScalesAdapter extends ArrayAdapter<ArrayList> {
        /**
         * The same list object as the activity's scalesList, indexed by row position.
         */
        private ArrayList scalesList;

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip repeated
         * findViewById lookups.
         */
        private class ViewHolder {
            private TextView tvCap;
            private TextView tvMajor;
            private Button btnPlay;
            private Button btnStop;
            private ImageView ivScales;
            private LinearLayout llBackground;

            public ViewHolder(View v) {
                this.tvCap = (TextView) v.findViewById(R.id.tvCap);
                this.tvMajor = (TextView) v.findViewById(R.id.tvMajor);
                this.btnPlay = (Button) v.findViewById(R.id.btnPlay);
                this.btnStop = (Button) v.findViewById(R.id.btnStop);
                this.ivScales = (ImageView) v.findViewById(R.id.ivScales);
                this.llBackground = (LinearLayout) v.findViewById(R.id.llBackground);
            }
        }

        public ScalesAdapter(Context context, ArrayList scalesList) {
            // Passing -1 as the layout is harmless because getView always inflates itemrow_scales
            // itself, so ArrayAdapter never uses a default layout.
            super(context, -1, scalesList);
            this.scalesList = scalesList;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null view means no row can be recycled, so one is inflated and given a holder.
            // Otherwise the holder stored in the recycled row's tag is reused.
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.itemrow_scales, parent, false);
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            String cap = ((ScalesData) this.scalesList.get(position)).getCap();
            String major = ((ScalesData) this.scalesList.get(position)).getMajor();
            Drawable image = ((ScalesData) this.scalesList.get(position)).getImage();

            viewHolder.tvCap.setText(cap);
            viewHolder.tvMajor.setText(major);
            viewHolder.ivScales.setImageDrawable(image);
            // Tags are rewritten on every bind because recycled rows move between positions. The
            // click handlers depend on these tags being current.
            viewHolder.btnPlay.setTag(position);
            viewHolder.btnStop.setTag(position);

            // Even positions (0, 2, 4, 6) get the first background and odd ones the second, which
            // gives alternating row colours.
            if (position % 2 == 0) {
                viewHolder.llBackground.setBackgroundResource(R.drawable.scales_item_bg1);
            } else {
                viewHolder.llBackground.setBackgroundResource(R.drawable.scales_item_bg2);
            }

            return v;
        }
    }

    // ****** DATA ******
    private class ScalesData {
        private String sCap;
        private String sMajor;
        private Drawable image;
        /**
         * The raw resource ID used to create a new player after btnStop_onClick releases the
         * current one.
         */
        private int audioID;
        /**
         * Changes during the activity's life: btnStop_onClick replaces it through setMediaPlayer.
         */
        private MediaPlayer mediaPlayer;

        public ScalesData(String cap, String major, Drawable image, MediaPlayer mediaPlayer, int audioID) {
            this.sCap=cap;
            this.sMajor=major;
            this.image=image;
            this.mediaPlayer=mediaPlayer;
            this.audioID=audioID;
        }

        public String getCap() {
            return this.sCap;
        }

        public String getMajor() {
            return this.sMajor;
        }

        public Drawable getImage() {
            return this.image;
        }

        public MediaPlayer getMediaPlayer() {
            return this.mediaPlayer;
        }

        public int getAudioID() {
            return this.audioID;
        }

        public void setMediaPlayer(MediaPlayer mediaPlayer) {
            this.mediaPlayer=mediaPlayer;
        }
    }
}
