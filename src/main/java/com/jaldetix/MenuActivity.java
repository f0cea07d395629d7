/*
 * Main menu screen. Its buttons open feature screens and choose either a paid screen or a purchase
 * dialog from boolean flags kept in the "Sax" shared preferences. Two background threads send
 * messages to the handler, which replays a banner shine animation and an order light animation.
 * Each resume switches the banner between two images. A Play Billing client writes the "metronome"
 * and "tuner" flags from purchase history when it connects and again from new purchases in
 * onPurchasesUpdated, and reloadButtonsImage repaints the two buttons from those flags. The
 * threads start in onCreate, stop before any navigation and in onPause, and are recreated in
 * onResume only if they were stopped.
 */
package com.jaldetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jaldetix.family.FamilyActivity;
import com.jaldetix.keychart.KeyChartActivity;
import com.jaldetix.keychart.KeyChartActivityPro;
import com.jaldetix.metronome.MetronomeActivity;
import com.jaldetix.scales.BluesScalesActivity;
import com.jaldetix.scales.BluesScalesActivityPro;
import com.jaldetix.scales.ScalesActivity;
import com.jaldetix.scales.ScalesActivityPro;
import com.jaldetix.transposition.TranspositionActivity;
import com.jaldetix.tuner.TunerActivity;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends Activity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private ImageView ivBanner;
    private ImageView ivShine;
    private ImageView ivOrderLight;
    private Context context;
    /**
     * Set in onResume from the stored toggle; it decides both which banner image is shown and
     * which link ivBanner_onClick opens, so the two always match.
     */
    private boolean bBanner;
    /**
     * Started in onCreate. stopThread sets this field to null, and startThread uses that to build
     * a new instance, because a finished Thread cannot be started again.
     */
    private AdThread adThread=new AdThread();
    private OrderThread orderThread=new OrderThread();
    /**
     * Values for Message.what that the handler uses to tell the two threads' messages apart.
     */
    public final static int AD_START=0;
    public final static int ORDER_START=1;

    /**
     * Name of a separate preferences file holding only the banner toggle, kept apart from the
     * "Sax" purchase flags.
     */
    private static final String BANNER_ID = "BannerID";

    Button btnMetronome;
    Button btnTuner;
    private BillingClient billingClient;


    /**
     * Worker threads send messages here, and handleMessage runs them on the thread that built the
     * activity, since the animations touch views.
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case AD_START:
                    startADAnimation();
                    break;
                case ORDER_START:
                    startOrderAnimation();
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        AdView adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        context=getApplicationContext();

        ivBanner=(ImageView)findViewById(R.id.ivBanner);
        ivShine=(ImageView)findViewById(R.id.ivShine);

        ivOrderLight=(ImageView)findViewById(R.id.ivOrderLight);

        btnTuner=(Button)findViewById(R.id.btnTuner);
        btnMetronome=(Button)findViewById(R.id.btnMetronome);
        // Must follow the two findViewById calls above, because it sets these buttons'
        // backgrounds.
        reloadButtonsImage();

        // Started here, so the first onResume finds both fields non-null and startThread does not
        // start second copies.
        adThread.start();
        orderThread.start();

        // The activity itself is the purchases listener, so the result of launchBillingFlow
        // arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("metronome");
                    skuList.add("tuner");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    // Reads past in-app purchases from Play. Each record for "metronome" or
                    // "tuner" sets its flag to true and repaints the buttons, and other SKUs are
                    // ignored. Flags are only ever set here, never cleared, so an owned feature
                    // stays unlocked.
                    billingClient.queryPurchaseHistoryAsync (BillingClient.SkuType.INAPP,new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchaseHistoryRecordList != null) {
                                 for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                    Log.i("sku",purchase.getSku());

                                    if(purchase.getSku().equals("metronome")){
                                        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
                                        // commit writes synchronously, so reloadButtonsImage on
                                        // the next line reads the new value.
                                        sp.edit().putBoolean("Metronome",true).commit();
                                        reloadButtonsImage();
                                    }
                                    if(purchase.getSku().equals("tuner")){
                                        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
                                        sp.edit().putBoolean("Tuner",true).commit();
                                        reloadButtonsImage();
                                    }

                                }
                             }
                         }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Runs for each AD_START message, about every five seconds while AdThread is running.
     */
    public void startADAnimation(){
        System.out.println("---startAnimation---");
        Animation aniSlide= AnimationUtils.loadAnimation(this,R.anim.ad_shine);

        ivShine.setVisibility(View.VISIBLE);

        ivShine.startAnimation(aniSlide);

        ivShine.setVisibility(View.INVISIBLE);

    }
    public void startOrderAnimation(){
        System.out.println("--- light ---");
        Animation aniSlide= AnimationUtils.loadAnimation(this,R.anim.order_light_in);
        // A repeat count of 2 plays the light animation three times per ORDER_START message, which
        // arrives about every four seconds.
        aniSlide.setRepeatCount(2);
        ivOrderLight.startAnimation(aniSlide);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the threads here ends the messages while the menu is not visible.
        stopThread();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reads the toggle with true as the default, shows the matching banner, then stores the
        // opposite value. The first resume shows the saxophone banner and stores false, the next
        // shows the other banner, and so on, switching on every resume.
        SharedPreferences sp=getSharedPreferences(BANNER_ID,MODE_PRIVATE);
        bBanner=sp.getBoolean("bBanner",true);
        ivBanner.setImageResource(bBanner?R.drawable.ad_saxophone_banner:R.drawable.ad_musicszone_banner);
        SharedPreferences.Editor e=sp.edit();
        e.putBoolean("bBanner", !bBanner);
        e.commit();
        // Only recreates threads that stopThread cleared, for example after onPause.
        startThread();

    }

    /**
     * Uses the bBanner value from the latest onResume, so the link belongs to the image on screen.
     */
    public void ivBanner_onClick(View view){
        String uri=bBanner?"https://play.google.com/store/apps/details?id=com.saxophoneallin1pro":"http://music-school.example/---main-page.html";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);
    }
    /**
     * Clearing the flag lets each thread leave its loop after its current sleep ends, with no
     * further message sent. Nulling the fields lets startThread know to create new ones. Repeated
     * calls do nothing because of the null checks.
     */
    private void stopThread(){
        if(adThread!=null){
            adThread.setIsRunning(false);
            adThread=null;
        }
        if(orderThread!=null){
            orderThread.setIsRunning(false);
            orderThread=null;
        }
    }

    private void startThread(){
        if(adThread==null){
            adThread=new AdThread();
            adThread.start();
        }
        if(orderThread==null){
            orderThread=new OrderThread();
            orderThread.start();
        }
    }



    /**
     * Sends AD_START at once and then after every 5000 ms sleep while the flag stays true. Any
     * exception, including an interruption of the sleep, is swallowed and the loop continues.
     */
    private class AdThread extends Thread {
        private boolean isRunning=true;
        public void setIsRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }
        @Override
        public void run() {
            while(isRunning){
                try {
                    System.out.println("Thread");
                    Message m=new Message();
                    m.what=AD_START;
                    handler.sendMessage(m);
                    sleep(5000);
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Same loop as AdThread, but it sends ORDER_START every 4000 ms.
     */
    private class OrderThread extends Thread {
        private boolean isRunning=true;
        public void setIsRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }
        @Override
        public void run() {
            while(isRunning){
                try {
                    System.out.println("Thread");
                    Message m=new Message();
                    m.what=ORDER_START;
                    handler.sendMessage(m);
                    sleep(4000);
                } catch (Exception e) {
                }
            }
        }
    }
    public void ivOrder_onClick(View view){
        String uri="http://music-school.example/school.html";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);
    }
    /**
     * The "KeyChart" flag defaults to false, which opens the free key chart; nothing in this class
     * sets it.
     */
    public void btnKeyChart_onClick(View view){
        stopThread();
        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("KeyChart",false);
        if(b){
            Intent i = new Intent(this, KeyChartActivityPro.class);
            startActivity(i);
        }else{
            Intent i = new Intent(this, KeyChartActivity.class);
            startActivity(i);
        }

    }
    public void btnFamily_onClick(View view){
        stopThread();
        Intent i = new Intent(this, FamilyActivity.class);
        startActivity(i);
    }
    /**
     * Same routing as the key chart, using the "Scales" flag to choose between the two scales
     * screens.
     */
    public void btnScales_onClick(View view){
        stopThread();

        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("Scales",false);
        if(b){
            Intent i=new Intent(this,ScalesActivityPro.class);
            startActivity(i);
        }else{
            Intent i=new Intent(this,ScalesActivity.class);
            startActivity(i);
        }

    }
    public void btnTransposition_onClick(View view){
        stopThread();
        Intent i=new Intent(this,TranspositionActivity.class);
        startActivity(i);
    }
    /**
     * Uses the "BluesScales" flag, which is read here but never written by this class.
     */
    public void btnBluesScales_onClick(View view){
        stopThread();

        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("BluesScales",false);
        if(b){
            Intent i=new Intent(this,BluesScalesActivityPro.class);
            startActivity(i);
        }else{
            Intent i=new Intent(this,BluesScalesActivity.class);
            startActivity(i);
        }
    }
    /**
     * If the "Metronome" flag is set, this opens the metronome. Otherwise it shows a purchase
     * dialog whose buy button asks billing for the "metronome" product details and launches the
     * purchase flow. The outcome comes back through onPurchasesUpdated, which sets the flag.
     */
    public void btnMetronome_onClick(View view){

        stopThread();
        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("Metronome",false);
        if(b){
            Intent i=new Intent(this,MetronomeActivity.class);
            startActivity(i);
        }else{
            final Dialog mDialog=new Dialog(this,R.style.MyDialog);
            mDialog.setContentView(R.layout.dialog_buy);

            // A full-screen window with a transparent background lets the dialog_buy layout supply
            // its own backdrop.
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageButton btnClose=(ImageButton)mDialog.findViewById(R.id.btnPopupClose);
            btnClose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            ImageView iv=(ImageView)mDialog.findViewById(R.id.ivCenter);
            iv.setImageResource(R.drawable.pop_metronome);
            TextView tvDes=(TextView)mDialog.findViewById(R.id.tvDes);
            tvDes.setText("Do you want to buy Metronome for HK$8.00?");
            Button btnCancel=(Button)mDialog.findViewById(R.id.btnPopupCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            Button btnSave=(Button)mDialog.findViewById(R.id.btnPopupSave);
            btnSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the asynchronous query, so nothing on screen
                    // waits for billing.
                    mDialog.dismiss();

                    List<String> skuList = new ArrayList<>();
                    skuList.add("metronome");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                                        // only the first entry is logged
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            Log.i("pru",skuDetails.getSku()+" "+skuDetails.getPrice());
                                            break;
                                        }

                                        // Only one SKU was requested, so the first entry is the
                                        // metronome product.
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                        billingClient.launchBillingFlow(MenuActivity.this, billingFlowParams);
                                    }
                                }
                            });
                }
            });
            mDialog.show();
        }


    }
    /**
     * Same flow as btnMetronome_onClick, but with the "Tuner" flag, the tuner image and text, and
     * the "tuner" product.
     */
    public void btnTuner_onClick(View view){
        stopThread();
        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("Tuner",false);
        if(b) {
            Intent i = new Intent(this, TunerActivity.class);
            startActivity(i);
        }else{

            final Dialog mDialog=new Dialog(this,R.style.MyDialog);
            mDialog.setContentView(R.layout.dialog_buy);

            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageButton btnClose=(ImageButton)mDialog.findViewById(R.id.btnPopupClose);
            btnClose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            ImageView iv=(ImageView)mDialog.findViewById(R.id.ivCenter);
            iv.setImageResource(R.drawable.pop_tuner);
            TextView tvDes=(TextView)mDialog.findViewById(R.id.tvDes);

            tvDes.setText("Do you want to buy Tuner for HK$8.00?");
            Button btnCancel=(Button)mDialog.findViewById(R.id.btnPopupCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            Button btnSave=(Button)mDialog.findViewById(R.id.btnPopupSave);
            btnSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();



                    List<String> skuList = new ArrayList<>();
                    skuList.add("tuner");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                                        // only the first entry is logged
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            Log.i("pru",skuDetails.getSku()+" "+skuDetails.getPrice());
                                            break;
                                        }
                                        // The first entry is the only SKU requested, "tuner".
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                        billingClient.launchBillingFlow(MenuActivity.this, billingFlowParams);
                                    }
                                }
                            });
                }
            });
            mDialog.show();
        }

    }
    public void btnLearnSax_onClick(View view){
        stopThread();
        // Threads are stopped because opening the store link leaves this screen.
        Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.saxophonescales.scalesfull&hl=en"));
        startActivity(i);
    }
    /**
     * Owned features get the normal button background and unowned ones get the buy background. The
     * method is called on create and after every flag change, so the buttons follow the stored
     * state.
     */
    private void reloadButtonsImage(){
        SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
        boolean b=sp.getBoolean("Metronome",false);
        if(b){
            btnMetronome.setBackgroundResource(R.drawable.menu_button_effect);
        }else{
            btnMetronome.setBackgroundResource(R.drawable.menu_buy_button);
        }

        b=sp.getBoolean("Tuner",false);
        if(b){
            btnTuner.setBackgroundResource(R.drawable.menu_button_effect);
        }else{
            btnTuner.setBackgroundResource(R.drawable.menu_buy_button);
        }
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {

                if(purchase.getSku().equals("metronome")){
                    SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
                    sp.edit().putBoolean("Metronome",true).commit();
                    reloadButtonsImage();
                }
                if(purchase.getSku().equals("tuner")){
                    SharedPreferences sp=getSharedPreferences("Sax",MODE_PRIVATE);
                    sp.edit().putBoolean("Tuner",true).commit();
                    reloadButtonsImage();
                }


                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    @SuppressWarnings("deprecation")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 5 /* Eclair */ && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // The threads are stopped before finishing, so no further animation messages are sent to
        // this activity once it has closed.
        stopThread();
        finish();
    }

}
