/*
 * Shows twelve blues scales as list rows and plays each one note by note with a MediaPlayer.
 * onCreate builds one ScalesData per scale into scalesList, which is the state that every other
 * method reads and writes. ScalesAdapter.getView draws each row from its play status, current note
 * and expand flag. The click handlers change those fields and then call notifyDataSetChanged so
 * every visible row is redrawn. Playback chains through playSound, whose completion listener
 * starts the next note until the last one, where stopSound resets the row; pauseSound and
 * stopSound release the row's player, and onPause and onBackPressed pause any row that is playing.
 */
package com.jaldetix.scales;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldetix.R;
import com.jaldetix.util.ScalesData;

import java.util.ArrayList;

public class BluesScalesActivityPro extends Activity 
{
  /**
   * Alpha out of 255 for tutor images that are not the current note while a scale is playing or
   * paused; stopped rows show every tutor image at 255.
   */
  private final static int IMAGE_ALPHA = 100;
  
  /**
   * Application context, used to build the tutor ImageViews in getView and the MediaPlayer objects
   * in playSound.
   */
  private Context context;

  private ListView lvScales;
  /**
   * One ScalesData per row. Play status is 0 = playing, 1 = paused, 2 = stopped. The current note
   * is an index, 0 to 6.
   */
  private ArrayList<ScalesData> scalesList;
  /**
   * Built once in onCreate over scalesList and notified after every state change, so the rows
   * always reflect the current ScalesData fields.
   */
  private ScalesAdapter scalesAdapter;

  /*
   * Pauses any playing scale and releases its MediaPlayer object
   * before leaving the screen
   */
  
  @Override
  public void onBackPressed() 
  {
      // Scans every row because more than one scale can be playing at the same time; only rows
      // with status 0 are touched.
      for (int i=0; i < scalesList.size(); i++) 
      {
          ScalesData sData = scalesList.get(i);
          int ps = sData.getPlayStatus();
          // Paused (1) and stopped (2) rows are skipped, since their players have already been
          // released by pauseSound or stopSound.
          if (ps==0)
          {
              // playing
              sData.setPlayStatus(1); // pause
              pauseSound(sData);
          }
      }
      // Redraws the rows so the play buttons show the play image again before the screen goes
      // away.
      scalesAdapter.notifyDataSetChanged();
      
      // Called last because the default back handling finishes the activity, and the players must
      // already be released by then. onPause then runs this same scan and finds nothing still
      // playing.
      super.onBackPressed();
  }
  
  @Override
  protected void onPause() 
  {
     // Same pause pass as onBackPressed, so sound stops whenever the activity leaves the
     // foreground, not only on back. The current note is kept, so a later play resumes from that
     // note.
     for (int i=0; i < scalesList.size(); i++) 
     {
          ScalesData sData = scalesList.get(i);
          int ps = sData.getPlayStatus();
          if (ps==0)
          {
              // playing
              sData.setPlayStatus(1); // pause
              pauseSound(sData);
          }
      }
      
      // Only the drawn state changes here; the paused rows keep their note index and expand flag.
      scalesAdapter.notifyDataSetChanged();
      
      super.onPause(); 
  } 
  
  // ===========================================================
  // Super method
  // ===========================================================
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      // The layout must be set before findViewById can locate lvScales further down.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_blues_scales_pro);

      // Every ScalesData must be added before the adapter is created, because the adapter is
      // handed scalesList itself.
      context = getApplicationContext();
      scalesList = new ArrayList<ScalesData>();
      
      // Each scale takes three arrays. The first holds 7 sounds, one per note, indexed by the
      // current note 0 to 6. The second holds 8 images: index 0 is shown when stopped and index
      // note+1 while playing or paused. The third holds 7 tutor images, one per note. playSound
      // and getView rely on these lengths.
      ScalesData C = new ScalesData("C", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_c),
              new int [] { R.raw.scales_m_c1, R.raw.scales_m_ds1, R.raw.scales_m_f1, R.raw.scales_m_fs1,
                          R.raw.scales_m_g1, R.raw.scales_m_bb1, R.raw.scales_m_cc1 }, 
              new int [] { R.drawable.scales_b_c, R.drawable.scales_b_c_1, R.drawable.scales_b_c_2, R.drawable.scales_b_c_3,
                      R.drawable.scales_b_c_4, R.drawable.scales_b_c_5, R.drawable.scales_b_c_6,
                      R.drawable.scales_b_c_7 }, 
              new int [] { R.drawable.scales_b_t_c1, R.drawable.scales_b_t_c2, R.drawable.scales_b_t_c3, R.drawable.scales_b_t_c4, 
                      R.drawable.scales_b_t_c5, R.drawable.scales_b_t_c6, R.drawable.scales_b_t_c7 }
                      );
      // Rows appear in the order they are added. The list index becomes the row position that
      // getView stores in each button's tag and the click handlers read back.
      scalesList.add(C);
      ScalesData Db = new ScalesData("Db", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_db),
              new int [] { R.raw.scales_m_cs1, R.raw.scales_m_e1, R.raw.scales_m_fs1, R.raw.scales_m_g1,
                      R.raw.scales_m_gs1, R.raw.scales_m_b1, R.raw.scales_m_cs2 }, 
              new int [] { R.drawable.scales_b_db, R.drawable.scales_b_db_1, R.drawable.scales_b_db_2, R.drawable.scales_b_db_3,
                      R.drawable.scales_b_db_4, R.drawable.scales_b_db_5, R.drawable.scales_b_db_6,
                      R.drawable.scales_b_db_7 }, 
              new int [] { R.drawable.scales_b_t_db1, R.drawable.scales_b_t_db2, R.drawable.scales_b_t_db3, R.drawable.scales_b_t_db4, 
                      R.drawable.scales_b_t_db5, R.drawable.scales_b_t_db6, R.drawable.scales_b_t_db7 }
                      );
      scalesList.add(Db);
      ScalesData D = new ScalesData("D", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_d),
              new int [] { R.raw.scales_m_d1, R.raw.scales_m_f1, R.raw.scales_m_g1, R.raw.scales_m_gs1,
                      R.raw.scales_m_a1, R.raw.scales_m_cc1, R.raw.scales_m_d2 }, 
              new int [] { R.drawable.scales_b_d, R.drawable.scales_b_d_1, R.drawable.scales_b_d_2, R.drawable.scales_b_d_3,
                      R.drawable.scales_b_d_4, R.drawable.scales_b_d_5, R.drawable.scales_b_d_6,
                      R.drawable.scales_b_d_7 }, 
              new int [] { R.drawable.scales_b_t_d1, R.drawable.scales_b_t_d2, R.drawable.scales_b_t_d3, R.drawable.scales_b_t_d4, 
                      R.drawable.scales_b_t_d5, R.drawable.scales_b_t_d6, R.drawable.scales_b_t_d7 }
                      );
      scalesList.add(D);
      ScalesData Eb = new ScalesData("Eb", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_eb),
              new int [] { R.raw.scales_m_ds1, R.raw.scales_m_fs1, R.raw.scales_m_gs1, R.raw.scales_m_a1,
                      R.raw.scales_m_bb1, R.raw.scales_m_cs2, R.raw.scales_m_ds2 }, 
              new int [] { R.drawable.scales_b_eb, R.drawable.scales_b_eb_1, R.drawable.scales_b_eb_2, R.drawable.scales_b_eb_3,
                      R.drawable.scales_b_eb_4, R.drawable.scales_b_eb_5, R.drawable.scales_b_eb_6,
                      R.drawable.scales_b_eb_7 }, 
              new int [] { R.drawable.scales_b_t_eb1, R.drawable.scales_b_t_eb2, R.drawable.scales_b_t_eb3, R.drawable.scales_b_t_eb4, 
                      R.drawable.scales_b_t_eb5, R.drawable.scales_b_t_eb6, R.drawable.scales_b_t_eb7 }
                      );
      scalesList.add(Eb);
      ScalesData E = new ScalesData("E", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_e),
              new int [] { R.raw.scales_m_e1, R.raw.scales_m_g1, R.raw.scales_m_a1, R.raw.scales_m_bb1,
                      R.raw.scales_m_b1, R.raw.scales_m_d2, R.raw.scales_m_e2 }, 
              new int [] { R.drawable.scales_b_e, R.drawable.scales_b_e_1, R.drawable.scales_b_e_2, R.drawable.scales_b_e_3,
                      R.drawable.scales_b_e_4, R.drawable.scales_b_e_5, R.drawable.scales_b_e_6,
                      R.drawable.scales_b_e_7 }, 
              new int [] { R.drawable.scales_b_t_e1, R.drawable.scales_b_t_e2, R.drawable.scales_b_t_e3, R.drawable.scales_b_t_e4, 
                      R.drawable.scales_b_t_e5, R.drawable.scales_b_t_e6, R.drawable.scales_b_t_e7 }
                      );
      scalesList.add(E);
      ScalesData F = new ScalesData("F", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_f),
              new int [] { R.raw.scales_m_f1, R.raw.scales_m_gs1, R.raw.scales_m_bb1, R.raw.scales_m_b1,
                      R.raw.scales_m_cc1, R.raw.scales_m_ds2, R.raw.scales_m_f2 }, 
              new int [] { R.drawable.scales_b_f, R.drawable.scales_b_f_1, R.drawable.scales_b_f_2, R.drawable.scales_b_f_3,
                      R.drawable.scales_b_f_4, R.drawable.scales_b_f_5, R.drawable.scales_b_f_6,
                      R.drawable.scales_b_f_7 }, 
              new int [] { R.drawable.scales_b_t_f1, R.drawable.scales_b_t_f2, R.drawable.scales_b_t_f3, R.drawable.scales_b_t_f4, 
                      R.drawable.scales_b_t_f5, R.drawable.scales_b_t_f6, R.drawable.scales_b_t_f7 }
                      );
      scalesList.add(F);
      ScalesData Gb = new ScalesData("Gb", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_gb),
              new int [] { R.raw.scales_m_fs1, R.raw.scales_m_a1, R.raw.scales_m_b1, R.raw.scales_m_cc1,
                      R.raw.scales_m_cs2, R.raw.scales_m_e2, R.raw.scales_m_fs2 }, 
              new int [] { R.drawable.scales_b_gb, R.drawable.scales_b_gb_1, R.drawable.scales_b_gb_2, R.drawable.scales_b_gb_3,
                      R.drawable.scales_b_gb_4, R.drawable.scales_b_gb_5, R.drawable.scales_b_gb_6,
                      R.drawable.scales_b_gb_7 }, 
              new int [] { R.drawable.scales_b_t_gb1, R.drawable.scales_b_t_gb2, R.drawable.scales_b_t_gb3, R.drawable.scales_b_t_gb4, 
                      R.drawable.scales_b_t_gb5, R.drawable.scales_b_t_gb6, R.drawable.scales_b_t_gb7 }
                      );
      scalesList.add(Gb);
      ScalesData G = new ScalesData("G", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_g),
              new int [] { R.raw.scales_m_g1, R.raw.scales_m_bb1, R.raw.scales_m_cc1, R.raw.scales_m_cs2,
                      R.raw.scales_m_d2, R.raw.scales_m_f2, R.raw.scales_m_g2 }, 
              new int [] { R.drawable.scales_b_g, R.drawable.scales_b_g_1, R.drawable.scales_b_g_2, R.drawable.scales_b_g_3,
                      R.drawable.scales_b_g_4, R.drawable.scales_b_g_5, R.drawable.scales_b_g_6,
                      R.drawable.scales_b_g_7 }, 
              new int [] { R.drawable.scales_b_t_g1, R.drawable.scales_b_t_g2, R.drawable.scales_b_t_g3, R.drawable.scales_b_t_g4, 
                      R.drawable.scales_b_t_g5, R.drawable.scales_b_t_g6, R.drawable.scales_b_t_g7 }
                      );
      scalesList.add(G);
      ScalesData Ab = new ScalesData("Ab", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_ab),
              new int [] { R.raw.scales_m_gs1, R.raw.scales_m_b1, R.raw.scales_m_cs2, R.raw.scales_m_d2,
                      R.raw.scales_m_ds2, R.raw.scales_m_fs2, R.raw.scales_m_gs2 }, 
              new int [] { R.drawable.scales_b_ab, R.drawable.scales_b_ab_1, R.drawable.scales_b_ab_2, R.drawable.scales_b_ab_3,
                      R.drawable.scales_b_ab_4, R.drawable.scales_b_ab_5, R.drawable.scales_b_ab_6,
                      R.drawable.scales_b_ab_7 }, 
              new int [] { R.drawable.scales_b_t_ab1, R.drawable.scales_b_t_ab2, R.drawable.scales_b_t_ab3, R.drawable.scales_b_t_ab4, 
                      R.drawable.scales_b_t_ab5, R.drawable.scales_b_t_ab6, R.drawable.scales_b_t_ab7 }
                      );
      scalesList.add(Ab);
      ScalesData A = new ScalesData("A", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_a),
              new int [] { R.raw.scales_m_a1, R.raw.scales_m_cc1, R.raw.scales_m_d2, R.raw.scales_m_ds2,
                      R.raw.scales_m_e2, R.raw.scales_m_g2, R.raw.scales_m_a2 }, 
              new int [] { R.drawable.scales_b_a, R.drawable.scales_b_a_1, R.drawable.scales_b_a_2, R.drawable.scales_b_a_3,
                      R.drawable.scales_b_a_4, R.drawable.scales_b_a_5, R.drawable.scales_b_a_6,
                      R.drawable.scales_b_a_7 }, 
              new int [] { R.drawable.scales_b_t_a1, R.drawable.scales_b_t_a2, R.drawable.scales_b_t_a3, R.drawable.scales_b_t_a4, 
                      R.drawable.scales_b_t_a5, R.drawable.scales_b_t_a6, R.drawable.scales_b_t_a7 }
                      );
      scalesList.add(A);
      ScalesData Bb = new ScalesData("Bb", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_bb),
              new int [] { R.raw.scales_m_bb1, R.raw.scales_m_cs2, R.raw.scales_m_ds2, R.raw.scales_m_e2,
                      R.raw.scales_m_f2, R.raw.scales_m_gs2, R.raw.scales_m_bb2 }, 
              new int [] { R.drawable.scales_b_bb, R.drawable.scales_b_bb_1, R.drawable.scales_b_bb_2, R.drawable.scales_b_bb_3,
                      R.drawable.scales_b_bb_4, R.drawable.scales_b_bb_5, R.drawable.scales_b_bb_6,
                      R.drawable.scales_b_bb_7 }, 
              new int [] { R.drawable.scales_b_t_bb1, R.drawable.scales_b_t_bb2, R.drawable.scales_b_t_bb3, R.drawable.scales_b_t_bb4, 
                      R.drawable.scales_b_t_bb5, R.drawable.scales_b_t_bb6, R.drawable.scales_b_t_bb7 }
                      );
      scalesList.add(Bb);
      ScalesData B = new ScalesData("B", "Blues", 
              getResources().getDrawable(R.drawable.scales_b_b),
              new int [] { R.raw.scales_m_b1, R.raw.scales_m_d2, R.raw.scales_m_e2, R.raw.scales_m_f2,
                      R.raw.scales_m_fs2, R.raw.scales_m_a2, R.raw.scales_m_b2 }, 
              new int [] { R.drawable.scales_b_b, R.drawable.scales_b_b_1, R.drawable.scales_b_b_2, R.drawable.scales_b_b_3,
                      R.drawable.scales_b_b_4, R.drawable.scales_b_b_5, R.drawable.scales_b_b_6,
                      R.drawable.scales_b_b_7 }, 
              new int [] { R.drawable.scales_b_t_b1, R.drawable.scales_b_t_b2, R.drawable.scales_b_t_b3, R.drawable.scales_b_t_b4, 
                      R.drawable.scales_b_t_b5, R.drawable.scales_b_t_b6, R.drawable.scales_b_t_b7 }
                      );
      scalesList.add(B);
      
      // The rows are not bound until the adapter is set below, so the list stays empty until then.
      lvScales = (ListView)findViewById(R.id.lvScales);
      
      // The adapter is given no list argument: its constructor passes the outer scalesList, so the
      // row count follows that list.
      scalesAdapter = new ScalesAdapter(context);
      lvScales.setAdapter(scalesAdapter);
      // Turns off the cached-bitmap drawing for rows during layout animations and scrolling, so
      // each row is drawn directly from its views.
      lvScales.setAnimationCacheEnabled(false);
      lvScales.setScrollingCacheEnabled(false);
  }
      

  
  /**
   * Holds the child views of one inflated row so that recycled rows skip the findViewById lookups.
   * It is stored as the row view's tag.
   */
  private class ViewHolder {
      private TextView tvCap, tvMajor;
      private Button btnPlay, btnStop;
      private LinearLayout llTutorImage, llBackground;
      private RelativeLayout llBottom;
      private ImageButton btnExpand;
      private HorizontalScrollView scrTutor;
      private ImageView  ivScales;

      /**
       * Looks up each child once, when a row is first inflated. All these ids must exist in
       * itemrow_scales_pro, or the fields stay null and getView fails when it uses them.
       */
      public ViewHolder(View base) {
          tvCap  = (TextView)base.findViewById(R.id.tvCap);
          tvMajor = (TextView)base.findViewById(R.id.tvMajor);
          btnPlay = (Button)base.findViewById(R.id.btnPlay);
          btnStop = (Button)base.findViewById(R.id.btnStop);
          btnExpand = (ImageButton)base.findViewById(R.id.btnExpand);
          ivScales = (ImageView)base.findViewById(R.id.ivScales);
          llBackground = (LinearLayout)base.findViewById(R.id.llBackground);
          llTutorImage = (LinearLayout)base.findViewById(R.id.llTutorImage);
          llBottom = (RelativeLayout)base.findViewById(R.id.llBottom);
          scrTutor = (HorizontalScrollView)base.findViewById(R.id.scrTutorImage);
      }
  }
  
  /**
   * Binds one ScalesData to one row and wires the row's buttons to the activity's handlers. It
   * owns no state of its own; everything it shows is read from scalesList on each call.
   */
  class ScalesAdapter extends ArrayAdapter<ScalesData>
  {
      
      public ScalesAdapter(Context context)
      {
          // The resource id -1 is never used, because getView inflates its own row layout instead
          // of letting ArrayAdapter do it.
          super(context, -1, scalesList);
      }   
  
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
          ViewHolder holder = null;
          
          // A null convertView means no recycled row is available, so a new one is inflated and
          // its ViewHolder is attached. Otherwise the holder saved on the recycled view is reused.
          if (convertView == null) { 
              convertView = getLayoutInflater().inflate(R.layout.itemrow_scales_pro, parent, false);
              holder = new ViewHolder(convertView);
              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag();
          }
          
          // Every field below is set again on each call, because a recycled row still carries the
          // text, images and tags of whatever position it showed before.
          ScalesData sData = scalesList.get(position);
          int note = sData.getCurrentNote(); 
          int [] tutorImages = sData.getTutorImage(); 

          holder.tvCap.setText(sData.getCap());
          holder.tvMajor.setText(sData.getMajor());
          
          // Clears the tutor images from the row's previous binding; without this, each rebind
          // would add seven more images to the strip.
          holder.llTutorImage.removeAllViews();
          
          Display display = getWindowManager().getDefaultDisplay();
          // Each tutor image is sized to a third of the screen in each direction. For example, a
          // 1080x1920 display gives 360x640 images.
          int w_3 = display.getWidth() / 3;
          int h_3 = display.getHeight() / 3;    
          
          // One LayoutParams object is shared by all images in this row, since they all have the
          // same size.
          LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(w_3, h_3);
          
          ImageView iv;
          // Adds one image per tutor entry, seven for every scale built in onCreate, so index i
          // matches note index i.
          for (int i=0; i<sData.getTutorImage().length; i++)
          {
              iv = new ImageView(context);
              iv.setImageResource(tutorImages[i]);
              
              // A stopped row shows the whole strip at full opacity. A playing or paused row shows
              // only the current note at 255 and the rest at IMAGE_ALPHA.
              if (sData.getPlayStatus() == 2 || i == note) { // stop or current note
                  iv.setAlpha(255);
              } else {
                  iv.setAlpha(IMAGE_ALPHA);
              }
              
              iv.setLayoutParams( layoutParam );
              iv.setAdjustViewBounds(true);
              iv.setScaleType(ImageView.ScaleType.FIT_XY);
              holder.llTutorImage.addView(iv);
              
          }
          
          // scroll the tutor strip towards the current note
          int w = w_3*(note) - (w_3/2) ;
          // Aims to place the current note's image partly in view. With w_3 = 360, note 3 gives
          // 360*3 - 180 = 900 pixels, while note 0 gives -180.
          holder.scrTutor.smoothScrollTo( w, 0);
          
          // New listeners are attached on every bind. The position is not captured here; each
          // handler reads it back from the view's tag, which is set at the end of this method.
          holder.btnPlay.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  btnPlay_onClick(v);
              }
          });
          
          holder.btnStop.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  btnStop_onClick(v);
              }
          });
          
          holder.btnExpand.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  btnExpand_onClick(v);
              }
          });
          
          // Tapping the bottom bar does the same thing as the expand arrow, so it is also tagged
          // with the position.
          holder.llBottom.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  btnExpand_onClick(v);
              }
          });
          
          // Status 0 shows the pause image on the play button, and status 1 or 2 shows the play
          // image. Any other status leaves the button and note image as the recycled row had them.
          if (sData.getPlayStatus()==0)
          {
              // playing
              holder.btnPlay.setBackgroundResource(R.drawable.scales_btn_pause);
              // Index note+1 is used because index 0 of the note images is the stopped image.
              holder.ivScales.setImageResource(sData.getNoteImg()[note+1]);
          }
          else if (sData.getPlayStatus()==1) // pause
          {
              holder.btnPlay.setBackgroundResource(R.drawable.scales_button_play);
              holder.ivScales.setImageResource(sData.getNoteImg()[note+1]);
          }
          else if (sData.getPlayStatus()==2) // stop
          {
              holder.btnPlay.setBackgroundResource(R.drawable.scales_button_play);
              // Index 0 of the note images is the stopped picture, so a stopped row shows no
              // highlighted note.
              holder.ivScales.setImageResource(sData.getNoteImg()[0]);
          }
          
          
          // Collapsed rows use GONE, so the tutor strip takes no space in the list.
          if (sData.isExpand()) {
              holder.llTutorImage.setVisibility(View.VISIBLE);
              holder.btnExpand.setBackgroundResource(R.drawable.scales_arrow_up);
          } else {
              holder.llTutorImage.setVisibility(View.GONE);
              holder.btnExpand.setBackgroundResource(R.drawable.scales_arrow_down);
          }
          
          
          // Odd positions get the darker background pair and even positions the lighter one. Both
          // are reassigned each time, because recycled rows keep their old backgrounds.
          if ((position)%2 == 1) {
              holder.llBackground.setBackgroundResource(R.drawable.scales_item_bg2);
              holder.llBottom.setBackgroundResource(R.drawable.scales_bottom_dark);
          } else {
              holder.llBackground.setBackgroundResource(R.drawable.scales_item_bg1);
              holder.llBottom.setBackgroundResource(R.drawable.scales_bottom_light);
          }
          
          // The click handlers cast these tags back to Integer to find the row, so all four views
          // must be tagged here on every bind.
          holder.btnPlay.setTag(position);
          holder.btnStop.setTag(position);
          holder.btnExpand.setTag(position);
          holder.llBottom.setTag(position);

          return convertView;
      }
  } // ScalesAdapter END
 
  /**
   * Toggles a row between playing and paused. A paused or stopped row starts playing at its
   * current note, and a stopped row starts at note 0 because stopSound resets it.
   */
  private void btnPlay_onClick(View view) 
  {
      int pos = (Integer)view.getTag();
      ScalesData sData = scalesList.get(pos);
      
      // Status 0 means the row is playing, so a press pauses it. The status is also set to 1 by
      // pauseSound, so the result is the same either way.
      if (sData.getPlayStatus()==0)
      {
          // currently playing, stop playing -> pause
          sData.setPlayStatus(1);
          pauseSound(sData);
      }
      else // pause / start
      {
          // The status must be 0 before playSound runs, because playSound's notifyDataSetChanged
          // redraws this row as playing. Resuming from pause creates a new player, so the current
          // note starts again from its beginning.
          sData.setPlayStatus(0);
          playSound(sData, sData.getCurrentNote());
      }
      scalesAdapter.notifyDataSetChanged();
  }
  
  /**
   * Stops the row regardless of its current status. stopSound always resets the note to 0.
   */
  private void btnStop_onClick(View view) 
  {
      int pos = (Integer)view.getTag();
      ScalesData sData = scalesList.get(pos);

      stopSound(sData);
  }
  
  /*
   * Plays the scale note by note, starting at nNote, and stops after the last note
   * Pre-condition: "nNote <= 6", otherwise nothing is played
   */
  private void playSound(final ScalesData scalesData, final int nNote)
  {
      // Once the last note, index 6, has played, the completion listener calls stopSound rather
      // than this method, so this return only guards against a larger argument.
      if (nNote > 6) return;

      // Recorded before playing, so getView highlights this note and pause or resume can restart
      // from it.
      scalesData.setCurrentNote(nNote);
      int mediaId = scalesData.getNotes()[nNote];
      // MediaPlayer.create returns a player that is already prepared, so start can be called at
      // once. The player is stored on the row so that pauseSound and stopSound can release it.
      MediaPlayer mp = MediaPlayer.create(context, mediaId);
      scalesData.setMediaPlayer(mp);
      mp.start();
      // Each completed note starts the next note, so a full run is seven players created and
      // released one after another. For example, when note 2 ends, its player is released and
      // playSound(…, 3) runs.
      mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer mp) {
              // When note 6 finishes, stopSound releases the stored player, which is this one,
              // sets the status to stopped and resets the note to 0.
              if (nNote +1 > 6) {
                  stopSound(scalesData);
              } else {
                  // The finished player is released before the next one is created. playSound then
                  // replaces the row's stored reference with the new player.
                  mp.release(); // destroy object
                  playSound(scalesData, nNote +1);
              }
          }
      });
      
      // Redraws the rows for each note, so the highlighted tutor image and note image advance as
      // the scale plays.
      scalesAdapter.notifyDataSetChanged();
      
      System.out.println("###note: "+ nNote);
  }

  
  /*
   * Pauses the scale and releases its MediaPlayer object, keeping the current note
   */
  private void pauseSound(ScalesData scalesData)
  {
      // Sets the status itself, so callers do not need to set it first.
      scalesData.setPlayStatus(1);
      // Clears the reference as well, so no later call reuses the player.
      scalesData.releasePlayer();

      scalesAdapter.notifyDataSetChanged();
  }
  
  /*
   * Stops the scale, releases its MediaPlayer object and resets to the first note
   */
  private void stopSound(ScalesData scalesData)
  {
      // Releasing first ends any note still sounding, so its completion listener cannot start the
      // next note after the row is reset.
      scalesData.releasePlayer();
      scalesData.setPlayStatus(2);
      // Resetting to note 0 means the next play starts the scale from the first note, and getView
      // shows note image 0.
      scalesData.setCurrentNote(0);

      scalesAdapter.notifyDataSetChanged();
  }
  

  /**
   * Shows or hides a row's tutor strip. It is reached from both the arrow button and the bottom
   * bar, which carry the same position tag.
   */
  private void btnExpand_onClick(View view) 
  {
      System.out.println("btnExpand onClick");
      int pos = (Integer)view.getTag();
      ScalesData sData = scalesList.get(pos);
      
      // Only the flag is flipped here; getView applies the VISIBLE or GONE state and the arrow
      // image on the redraw that follows.
      sData.setExpand(!sData.isExpand());
      scalesAdapter.notifyDataSetChanged();
  }
  
}
