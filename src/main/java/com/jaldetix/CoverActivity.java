/*
 * Shows a splash screen and checks a remote JSON version manifest before moving on to the main
 * menu. Each onResume starts a SleepTask that calls checkAppVersion on a background thread. That
 * method downloads the manifest, compares its latest version with the installed version name and
 * returns 0, 1 or 2. On 0 the task waits one second, opens MenuActivity and finishes. On 1 or 2
 * the task stops there: a dialog is posted to the UI thread through the handler created in
 * onCreate, and that dialog decides where the user goes next.
 */
package com.jaldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverActivity extends Activity {
    /**
     * Created on the main thread in onCreate, so Runnables posted from checkAppVersion on the
     * worker thread run on the UI thread, where dialogs must be built.
     */
    Handler handler;
    /**
     * Set to true at the start of every check and to false only when the forced-update dialog is
     * chosen; no code here reads it.
     */
    private static boolean checkFlag;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);
        handler =new Handler();
    }
    @Override
    public void onResume() {
        super.onResume();
        // A new task is started on every resume, so returning to this screen repeats the whole
        // check.
        new SleepTask(this, 1000).execute();
    }

    /**
     * The delay passed in is only used when the check finds no update.
     */
    private class SleepTask extends AsyncTask<String, Integer, Long> {
        private Context context;
        private long time;

        public SleepTask(Context context, long time) {
            this.context = context;
            this.time = time;
        }

        @Override
        protected Long doInBackground(String... params) {
            try {
                // The network check runs here, off the main thread; results 1 and 2 skip
                // navigation because their dialogs handle it.
                if(checkAppVersion()==0) {
                    Thread.sleep(time);
                    Intent i = new Intent();
                    i.setClass(context, MenuActivity.class);
                    startActivity(i);
                    finish();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
    /**
     * Returns the installed versionName with surrounding spaces removed; if the package lookup
     * throws, the empty default is trimmed and returned instead.
     */
    private String getAppVersion(){
        String version="";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version.trim();
    }

    /**
     * Sends a GET request and returns the body as a String decoded with the platform default
     * charset, but only for 2xx statuses; any other status or any exception gives null. The
     * finally block shuts the client's connection manager down on every path, including the early
     * returns.
     */
    private String getStringFromTxt(String url){
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpUriRequest httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode >= 200 && statusCode < 300){
                HttpEntity httpEntity = httpResponse.getEntity();
                // BufferedHttpEntity wraps the response so its content can be read into an array
                // sized by available() in a single read call.
                InputStream is = new BufferedHttpEntity(httpEntity).getContent();

                //Read Text from InputStream
                byte[] data = new byte[is.available()];
                is.read(data);
                return new String(data);
            }else{
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    /** Whether version is later than other, comparing their dot-separated numbers in turn. */
    private static boolean isLater(String version, String other){
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" are equal. With "2.10" against
        // "2.9", the first parts tie at 2, then 10 > 9 gives true; numbers, not text, are
        // compared.
        String[] a=version.split("\\."), b=other.split("\\.");
        for(int i=0; i<Math.max(a.length, b.length); i++){
            // An empty or non-numeric part makes parseLong throw NumberFormatException, which
            // checkAppVersion catches and turns into result 0.
            long x=i<a.length ? Long.parseLong(a[i].trim()) : 0;
            long y=i<b.length ? Long.parseLong(b[i].trim()) : 0;
            if(x!=y) {
                return x>y;
            }
        }
        // Equal versions are not treated as later, so no update is offered.
        return false;
    }
    /**
     * Returns 0 when no dialog is shown: no newer version, a failed download, missing JSON keys or
     * unparsable version text. Returns 1 for an optional update dialog and 2 for a forced one.
     */
    private int checkAppVersion(){
        checkFlag=true;
        String txt=getStringFromTxt("https://updates.example/dist/Saxophone/version.json");
        if(txt!=null){
            try {
                JSONObject jsonObject = new JSONObject(txt);
                final String appVersion=getAppVersion();
                // getString throws JSONException when the key is absent; that is caught below and
                // the method returns 0.
                final String androidVersion=jsonObject.getString("latestVersionAndroid");

                if(isLater(androidVersion, appVersion)) {
                    // optString yields an empty string if the link key is missing, so the dialog
                    // still appears.
                    final String playstore_url=jsonObject.optString("mobileDLLinkAndroid");
                    // Major versions are compared as the text before the first dot. App "3.4"
                    // against latest "4.0" compares "3" with "4" and forces the update; app "3.4"
                    // against "3.5" only offers it.
                    String appMajorVersion=appVersion.split("\\.")[0];
                    String androidMajorVersion=androidVersion.split("\\.")[0];
                    if(!appMajorVersion.equals(androidMajorVersion)) {
                        checkFlag=false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyForceUpdate(CoverActivity.this.getString(R.string.update_app, androidVersion), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(playstore_url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                        // Finishing after opening the link means the user cannot
                                        // go on from this screen without updating.
                                        finish();
                                    }
                                });
                            }
                        });
                        // Returning nonzero keeps SleepTask from opening the menu underneath the
                        // dialog.
                        return 2;
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyUpdate(CoverActivity.this.getString(R.string.update_app, androidVersion), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(playstore_url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing later leads to the same menu as the no-update
                                        // path, reached here from the UI thread.
                                        Intent i = new Intent();
                                        i.setClass(CoverActivity.this, MenuActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                            }
                        });
                        return 1;
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * The dialog cannot be cancelled, so back or an outside tap will not dismiss it and the user
     * must pick one of the two buttons.
     */
    public void notifyUpdate(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener notClickListener) {
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton(getString(R.string.update_now), clickListener)
                .setNegativeButton(getString(R.string.update_later), notClickListener)
                .setCancelable(false)
                .create()
                .show();
    }
    /**
     * Shows a non-cancellable dialog with a single update button. It then uses reflection to reach
     * the dialog's internal title view and allow it to wrap, so a long message is not held to one
     * line. If that reflection fails, the exception is printed and the default title layout stays.
     */
    public void notifyForceUpdate(String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton(getString(R.string.update_now), clickListener)
                .setCancelable(false)
                .create();
        alertDialog.show();
        try {
            Field f = alertDialog.getClass().getDeclaredField("mAlert");
            f.setAccessible(true);
            Object alertController = f.get(alertDialog);
            Field f2 = alertController.getClass().getDeclaredField("mTitleView");
            f2.setAccessible(true);
            TextView tv = (TextView) f2.get(alertController);
            tv.setSingleLine(false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cover, menu);
        // Returning true makes the inflated options menu display.
        return true;
    }
}
