/*
 * Shows a note transposition screen for three instruments. Each of the three buttons opens a
 * single-choice dialog of note names, and the chosen index relabels all three buttons from
 * parallel arrays so they name the same position. An image button toggles between the graph panel
 * and a table panel, swapping their visibility and moving the button itself. The table is a
 * ListView fed by semicolon-joined rows whose columns follow the piano, trumpet and sax arrays at
 * the same index. onCreate must run before any handler, since the handlers and refreshButton use
 * the views it looks up.
 */
package com.jaldetix.transposition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldetix.R;

import java.util.ArrayList;

public class TranspositionActivity extends Activity {
    private Context context;

    /**
     * Which panel is shown: 0 for the graph (the start state set in onCreate) and 1 for the table;
     * ibtnTransposition_onClick flips it.
     */
    private int nFlag = 0;

    private LinearLayout llGraph;
    private LinearLayout llTable;
    private ListView lvTransposition;
    private ArrayList transpositionList;
    private TranspositionAdapter transpositionAdapter;

    private ImageButton ibtnTransposition;
    private Button btnSax;
    private Button btnTrumpet;
    private Button btnPiano;

    private View graphView;
    private View tableView;

    /**
     * The three arrays are parallel, with 13 entries each and the last repeating the first. One
     * index names the matching note on every instrument: index 0 gives A on sax, D on trumpet and
     * C on piano. Any index passed to refreshButton must be within 0..12.
     */
    private String saxArr[] = {"A","Bb","B","C","C#","D","D#","E","F","F#","G","G#","A"};
    private String trumpetArr[] = {"D","D#","E","F","F#","G","G#","A","Bb","B","C","C#","D"};
    private String pianoArr[] = {"C","C#","D","D#","E","F","F#","G","G#","A","Bb","B","C"};

    /**
     * Index last chosen in any of the three dialogs; it marks the checked item when the next
     * dialog opens.
     */
    private int currentPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transposition);
        context = getApplicationContext();

        llGraph = (LinearLayout) findViewById(R.id.llGraph);
        llTable = (LinearLayout) findViewById(R.id.llTable);
        ibtnTransposition = (ImageButton) findViewById(R.id.ibtnTransposition);
        btnSax = (Button)findViewById(R.id.btnSax);
        btnTrumpet = (Button) findViewById(R.id.btnTrumpet);
        btnPiano = (Button) findViewById(R.id.btnPiano);
        lvTransposition = (ListView) findViewById(R.id.lvTransposition);

        // Label the buttons from index 0 before any dialog opens, so currentPos and the button
        // text agree from the start.
        refreshButton(0);

        // Start on the graph panel, matching nFlag 0.
        llTable.setVisibility(View.INVISIBLE);

        transpositionList = new ArrayList();

        // Each row lists piano;trumpet;sax for the same array index. For example, row 1 is
        // pianoArr[1], trumpetArr[1] and saxArr[1], which is C#, D# and Bb. The trailing semicolon
        // adds no column, since String.split drops trailing empty strings.
        transpositionList.add("C;D;A;");
        transpositionList.add("C#;D#;Bb;");
        transpositionList.add("D;E;B;");
        transpositionList.add("D#;F;C;");
        transpositionList.add("E;F#;C#;");
        transpositionList.add("F;G;D;");
        transpositionList.add("F#;G#;D#;");
        transpositionList.add("G;A;E;");
        transpositionList.add("G#;Bb;F;");
        transpositionList.add("A;B;F#;");
        transpositionList.add("Bb;C;G;");
        transpositionList.add("B;C#;G#;");
        transpositionList.add("C;D;A;");

        transpositionAdapter = new TranspositionAdapter(context, transpositionList);
        lvTransposition.setAdapter(transpositionAdapter);
    }

    public void ibtnTransposition_onClick(View v){
        // Alternates between 0 and 1, so every second click returns to the graph.
        nFlag = (nFlag + 1) % 2;

        if (nFlag == 1) {
            Animation aniGraphOut = AnimationUtils.loadAnimation(this, R.anim.transposition_graph_out);
            Animation aniTableIn = AnimationUtils.loadAnimation(this, R.anim.transposition_table_in);
            llGraph.startAnimation(aniGraphOut);
            llGraph.setVisibility(View.INVISIBLE);
            llTable.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Keep the button beside the table by placing it to the left of the now-visible table.
            params.addRule(RelativeLayout.LEFT_OF, llTable.getId());
            ibtnTransposition.setLayoutParams(params);
            ibtnTransposition.setImageResource(R.drawable.transposition_table_button_out);
        } else {
            Animation aniGraphIn = AnimationUtils.loadAnimation(this, R.anim.transposition_graph_in);
            Animation aniTableOut = AnimationUtils.loadAnimation(this, R.anim.transposition_table_out);
            llGraph.setVisibility(View.VISIBLE);
            llTable.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, so the button goes back to the parent's right edge while
            // the table is hidden.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            ibtnTransposition.setLayoutParams(params);
            llGraph.startAnimation(aniGraphIn);
            ibtnTransposition.setImageResource(R.drawable.transposition_table_button_in);
        }
    }

    public void btnSax_onClick(View v){
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(saxArr, currentPos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshButton(id);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void btnTrumpet_onClick(View v){
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(trumpetArr, currentPos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshButton(id);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void btnPiano_onClick(View v){
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(pianoArr, currentPos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshButton(id);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sets every button from the same index, then stores it as currentPos. A pos outside 0..12
     * throws ArrayIndexOutOfBoundsException before currentPos changes.
     */
    public void refreshButton(int pos){
        btnSax.setText(saxArr[pos]);
        btnTrumpet.setText(trumpetArr[pos]);
        btnPiano.setText(pianoArr[pos]);
        currentPos = pos;
    }

    /**
     * Draws each semicolon-joined row string into three text views. The -1 resource id is never
     * inflated, because getView builds every row itself.
     */
    private class TranspositionAdapter extends ArrayAdapter<ArrayList> {

        private ArrayList transpositionList;


        public TranspositionAdapter(Context context, ArrayList objects) {
            super(context, -1, objects);

            this.transpositionList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflate a layout and look up its text views only for a new row; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.itemrow_transposition_table, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row must split into at least three fields, or the indexing below throws.
            String[] strArr = ((String) transpositionList.get(position)).split(";");

            holder.tvOne.setText(strArr[0]);
            holder.tvTwo.setText(strArr[1]);
            holder.tvThree.setText(strArr[2]);

            return convertView;
        }

        /**
         * Caches the three column views of one row, so a recycled row skips findViewById.
         */
        private class ViewHolder {

            public TextView tvOne;
            public TextView tvTwo;
            public TextView tvThree;

            public ViewHolder(View view) {

                tvOne = (TextView) view.findViewById(R.id.tvOne);
                tvTwo = (TextView) view.findViewById(R.id.tvTwo);
                tvThree = (TextView) view.findViewById(R.id.tvThree);
            }
        }
    }
}
