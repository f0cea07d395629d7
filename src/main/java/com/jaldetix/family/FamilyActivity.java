/*
 * Loads the saxophone family on a background task and shows one member's details in a panel on
 * request. FamilyTask downloads a text list with one "name, tab, video link" line each, falling
 * back to defaultSaxoFamily when the download yields nothing. For each entry it builds a
 * FamilyData from a fixed description, a downloaded video thumbnail, the link and a drawable, then
 * hands the map to the UI thread. A tap on a view tagged with a name opens the panel; the next tap
 * or back closes it; tapping the thumbnail opens the link. familyMap stays null until the task
 * finishes, so taps before then never open the panel.
 */
package com.jaldetix.family;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldetix.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FamilyActivity extends Activity {

	/**
	 * Kept in step with rlDetails: every place that changes it also sets the panel's visibility
	 * and clickability, and family_onClick and onBackPressed branch on it.
	 */
	private boolean isDetailsShow = false;
	private RelativeLayout rlDetails;
	private TextView tvName;
	private TextView tvDescription;
	private ImageView ivEq;
	private ImageView ivThumbnail;
	/**
	 * Keys are names with the first letter upper-cased, e.g. "alto" becomes "Alto"; assigned only
	 * in onPostExecute.
	 */
	HashMap<String, FamilyData> familyMap;
	private Context context;
	private FamilyTask familyTask;

	static final String FAMILY_URL = "https://files.example/dist/Saxophone/saxo_family.txt";

	/**
	 * Same format as each downloaded line, so doInBackground parses both the same way.
	 */
	String[] defaultSaxoFamily = {
		"alto\thttps://www.youtube.com/watch?v=L0IpQy6fcCw&feature=youtube_gdata_player",
		"baritone\thttps://www.youtube.com/watch?v=KOXxoxlc0nQ&feature=youtube_gdata_player",
		"bass\thttps://www.youtube.com/watch?v=evmqlisu_3Q&feature=youtube_gdata_player",
		"contrabass\thttps://www.youtube.com/watch?v=gbANVotYnTc&feature=youtube_gdata_player",
		"sopranino\thttps://www.youtube.com/watch?v=9Sw9sCjFl_I&feature=youtube_gdata_player",
		"soprano\thttps://www.youtube.com/watch?v=0LvtnHQ_MD8&feature=youtube_gdata_player",
		"soprillo\thttps://www.youtube.com/watch?v=Dq9bTmG9Ih0&feature=youtube_gdata_player",
		"tenor\thttps://www.youtube.com/watch?v=_hIiPvIYohw&feature=youtube_gdata_player",
		"tubax\thttps://www.youtube.com/watch?v=ie-Iu3X6oAQ&feature=youtube_gdata_player"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family);
		
		context = getApplicationContext();
		rlDetails   = (RelativeLayout)findViewById(R.id.rlDetails);
		tvName 		= (TextView)findViewById(R.id.tvName);
		tvDescription = (TextView)findViewById(R.id.tvDescription);
		ivEq = (ImageView)findViewById(R.id.ivEq);
		ivThumbnail = (ImageView)findViewById(R.id.ivThumbnail);
		
		// The constructor shows the loading dialog, so it must run before execute; a new task
		// starts on each onCreate.
		familyTask = new FamilyTask();
		familyTask.execute();
		
	}

	@Override
	protected void onDestroy() {
		// A screen left while the list is still loading takes its loading dialog with it.
		familyTask.dialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * While the panel shows, any tap closes it whatever view was tapped. Otherwise the view's tag
	 * is the key; a "NULL" tag, a key not in the map, or a map not yet loaded keeps the panel
	 * hidden. containsKey is case-sensitive, so tags must use the capitalized form.
	 */
	public void family_onClick(View v){
		System.out.println("family_onClick: " + isDetailsShow);
		if(!isDetailsShow){
			String key = (String)v.getTag();

			if (!key.equals("NULL") && familyMap != null && familyMap.containsKey(key)){
				System.out.println(key);
				final FamilyData data = familyMap.get(key);

				tvName.setText(key);
				ivEq.setImageResource(data.getImage());
				tvDescription.setText(data.getDesc());
				ivThumbnail.setImageBitmap(data.getThumbnail());
				// Replaced on every opening, so the thumbnail always opens the link of the member
				// last shown.
				ivThumbnail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = data.getLink();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);

					}
				});
				rlDetails.setVisibility(View.VISIBLE);
				isDetailsShow = true;
				rlDetails.setClickable(true);
			}
			else {
				rlDetails.setVisibility(View.GONE);
				isDetailsShow = false;
				rlDetails.setClickable(false);
			}
		}

		else{
			rlDetails.setVisibility(View.GONE);
			isDetailsShow = false;
			rlDetails.setClickable(false);
		}
	}
	
	/**
	 * Matches case-insensitively and returns "NULL" for any name not listed.
	 */
	private String getDescription (String key){
		String desc = "NULL";
		if (key.equalsIgnoreCase("Soprillo")) 
			desc = "Pitched in Bb. Sounds one octave above the Soprano Saxophone.\n\nPlaying range: Bb → Eb\n\nSize: 12 inches tall";
		else if (key.equalsIgnoreCase("Sopranino")) 
			desc = "Pitched in Eb. Sounds one octave above the Alto Saxophone.\n\nPlaying range: Bb → F";
		else if (key.equalsIgnoreCase("Soprano")) 
			desc = "Pitched in Bb. Sounds one octave above the Tenor Saxophone.\nPlaying range : Bb → F#";
		else if (key.equalsIgnoreCase("Alto")) 
			desc = "Pitched in Eb. Sounds one octave above the Baritone.\n\nPlaying range: Bb → F#";
		else if (key.equalsIgnoreCase("Tenor")) 
			desc = "Pitched in Bb. Sounds one octave below the Soprano.\n\nPlaying range: Bb → F#";
		else if (key.equalsIgnoreCase("Baritone")) 
			desc = "Pitched in Eb. Sounds one octave lower than the Alto Saxophone.\n\nPlaying range: Low A → F#";
		else if (key.equalsIgnoreCase("Bass")) 
			desc = "Pitched in Bb. Sounds one octave below the Tenor Saxophone.\n\nPlaying range: Bb → F";
		else if (key.equalsIgnoreCase("Tubax")) 
			desc = "Pitched in Eb. Sounds one octave below the Baritone.\n\nPlaying range: Bb → F#\n\nSize: 114cm tall";
		else if (key.equalsIgnoreCase("Contrabass")) 
			desc = "Pitched in Eb. Sounds one octave below the Baritone.\n\nPlaying range: Bb → F\n\nSize:190cm tall";
		return desc;
	}

	/**
	 * Reads the whole image into memory in 512-byte chunks and decodes it. A malformed URL,
	 * including the empty string getThumbnailLink returns on no match, is an IOException and is
	 * swallowed. That case, a failed read and an undecodable body all end with the not-found
	 * drawable. Other exceptions propagate to doInBackground.
	 */
	private Bitmap getThumbnail(String url) throws Exception{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		Bitmap res = null;

		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			// BufferedOutputStream can hold up to 512 bytes not yet passed to dataStream; without
			// the flush, toByteArray would miss the tail.
			out.flush();

			final byte[] data = dataStream.toByteArray();
			res = BitmapFactory.decodeByteArray(data, 0, data.length);

		} catch (IOException e) {

		} 
		finally {
			closeStream(in);
			closeStream(out);
		}
		if (res == null){
			res = BitmapFactory.decodeResource(getResources(), R.drawable.family_thumbnail_notfound);
		}
		return res;
	}

	private static final int IO_BUFFER_SIZE = 512;

	/**
	 * Skips null and ignores close failures, so the finally block can close both streams even when
	 * opening failed.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Writes only the count actually read, since the last chunk is usually shorter than the
		// buffer.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Returns the body only for a 2xx status; any other status or any exception returns null,
	 * which doInBackground treats as the signal to use the built-in list. The bytes are decoded
	 * with the platform default charset.
	 */
	private String getStringFromTxt(String url){
		try {
			HttpGet httpRequest = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int status = httpResponse.getStatusLine().getStatusCode();
			if ( status >= 200 && status < 300  ) {
				HttpEntity entity = httpResponse.getEntity();
				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
				InputStream inputStream = bufferedEntity.getContent();
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				return new String(buffer);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Case-insensitive; returns 0 for a name not listed.
	 */
	private int getDrawableFamily(String key){
		if (key.equalsIgnoreCase("alto"))
			return R.drawable.family_alto;
		else if (key.equalsIgnoreCase("baritone")) 
			return R.drawable.family_baritone;
		else if (key.equalsIgnoreCase("bass")) 
			return R.drawable.family_bass;
		else if (key.equalsIgnoreCase("contrabass")) 
			return R.drawable.family_contrabass;
		else if (key.equalsIgnoreCase("sopranino")) 
			return R.drawable.family_sopranino;
		else if (key.equalsIgnoreCase("soprano")) 
			return R.drawable.family_soprano;
		else if (key.equalsIgnoreCase("soprillo")) 
			return R.drawable.family_soprillo;
		else if (key.equalsIgnoreCase("tenor")) 
			return R.drawable.family_tenor;
		else if (key.equalsIgnoreCase("tubax")) 
			return R.drawable.family_tubax;
		else 
			return 0;
		
	}

	private String getThumbnailLink(String url){
		// Extracts the YouTube video id and builds its thumbnail link
		String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
		Pattern compiledPattern = Pattern.compile(pattern);
		Matcher matcher = compiledPattern.matcher(url);
		return matcher.find() ? "http://img.youtube.com/vi/"+matcher.group()+"/0.jpg" : "";
	}

	/**
	 * The raw HashMap result type is why onPostExecute takes an untyped map.
	 */
	private class FamilyTask extends AsyncTask<String, Integer, HashMap>{
		private ProgressDialog dialog;

		FamilyTask(){
			// Created on the UI thread because the task is constructed in onCreate; dismissed when
			// the result arrives, or when the screen is destroyed first.
			dialog = ProgressDialog.show(FamilyActivity.this, "", "Loading...");
		}

		@Override
		protected HashMap<String, FamilyData> doInBackground(String... params){
			// Runs off the UI thread, so the list download and every thumbnail download happen
			// here, one after another.
			String str = getStringFromTxt(FAMILY_URL);
			HashMap<String, FamilyData> myMap = new HashMap<String, FamilyData>();

			try {
				String[] arrData;
				if (str == null)
					arrData = defaultSaxoFamily;
				else
					arrData = str.split("\n");

				// split drops trailing empty strings, so a final newline adds no entry. Any
				// exception, such as a line without a tab (curData[1] fails) or an empty line
				// (substring fails), ends the loop. Entries already added are kept and the partial
				// map is returned.
				for(int i=0; i<arrData.length; i++){
					String[] curData = arrData[i].split("\t");
					// "tenor" becomes "Tenor"; getDescription and getDrawableFamily ignore case,
					// so both still match.
					String key = curData[0].substring(0, 1).toUpperCase() + curData[0].substring(1);
					String link = curData[1];
					// A repeated name replaces the earlier entry.
					myMap.put(key, 
							new FamilyData(getDescription(key), getThumbnail(getThumbnailLink(link)), link, getDrawableFamily(key))
							);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return myMap;
		}

		@Override
		protected void onPostExecute(HashMap result) {
			// onDestroy may already have dismissed it if the screen closed first.
			if (dialog.isShowing())
				dialog.dismiss();
			// Runs on the UI thread, so family_onClick sees the full map from here on.
			familyMap = result;
		}
	}

	/**
	 * Built once per member in doInBackground and only read afterwards.
	 */
	private class FamilyData{
		private String description;
		private Bitmap thumbnail;
		private String link;
		private int imageResId;

		public FamilyData(String desc, Bitmap thumb, String link, int res){
			description = desc;
			thumbnail = thumb;
			this.link = link;
			imageResId = res;
		}

		public String getDesc(){
			return description;
		}
		public Bitmap getThumbnail(){
			return thumbnail;
		}

		public String getLink(){
			return link;
		}

		public int getImage (){
			return imageResId;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (Build.VERSION.SDK_INT < 5) {
	        // A repeat count of 0 limits the call to the first event of a held key.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	            // Take care of calling this method on earlier versions of
	            // the platform where it doesn't exist.
	            onBackPressed();
	            return true;
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	    // Called by the platform on newer versions, or by the code
	    // above on earlier versions of the platform.
	    if (isDetailsShow){
			// INVISIBLE keeps the panel's layout space, unlike the GONE used in family_onClick;
			// either way the flag is cleared, so the next tap can open it again.
			rlDetails.setVisibility(View.INVISIBLE);
			isDetailsShow = false;
			rlDetails.setClickable(false);
	    }
	    else
	        finish();
	    return;
	}
}
