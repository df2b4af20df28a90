/*
 * Lets the user tick timers for removal from a list passed in under the extra "value", then hands
 * the remaining timers back to the caller. onCreate builds one Item per timer, keyed by its index,
 * and a map from that index to a checked flag, all false at first. DeleteAdapter draws each
 * timer's weekdays, time and action summary, and flips the flag when the row or its checkbox is
 * clicked. The OK button deletes every flagged timer from the list and finishes with RESULT_OK and
 * the shortened list.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Settingtimer_delete extends Activity {
	
	private ListView	ls_timer_option_delete;
	private Button		btn_commit;
	private DeleteAdapter deleteAdapter;
	private ArrayList<Item> itemList;
	/**
	 * Item ids and map keys both run 0 to n-1, so an id is also the timer's position in
	 * alltimerSet.
	 */
	private Map <Integer, Boolean> isCheckedMap;
	private ArrayList<TimeSetForm> alltimerSet;
	class Item {
		private int id;
	}
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingtimer_delete);
		
		ls_timer_option_delete = (ListView) findViewById(R.id.ls_delete_timer_option);
		btn_commit = (Button) findViewById(R.id.btn_OK);
		
		itemList = new ArrayList<Item>();
		isCheckedMap = new HashMap<Integer, Boolean>();
		
		Intent intent = getIntent();
		// The caller must put an ArrayList of TimeSetForm under "value"; an intent with no extras
		// makes getExtras() return null and this line throw.
		alltimerSet =  (ArrayList<TimeSetForm>) intent.getExtras().getSerializable("value");
		//transfer all timer (list size number) to all item and visible status
		int list_size = alltimerSet.size();
		for (int i = 0; i < list_size; i++){
			Item item = new Item();
			item.id = i;
			itemList.add(item);
			isCheckedMap.put(i, false);
		}
		deleteAdapter = new DeleteAdapter(this, itemList);
		ls_timer_option_delete.setAdapter(deleteAdapter);
		//onclick button: remove checked timers and return the rest
		btn_commit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Walks backwards so a removal never shifts an index still to be checked: with
				// three timers and 0 and 2 ticked, index 2 goes, then index 0, leaving the old
				// timer 1; a forward walk would shift entries down after the first removal.
				for (int i = alltimerSet.size() - 1; i > -1; i--){
					boolean isChecked = isCheckedMap.get(i);
					if (isChecked){
						alltimerSet.remove(i);
					}
				}
				Intent intent = new Intent();
				intent.setClass(Settingtimer_delete.this, Settingtimer.class);
				// The caller gets type "DELETE" and the remaining timers under
				// "net.jaldanix.delete_list".
				intent.putExtra("net.jaldanix.timer_type", "DELETE");
				intent.putExtra("net.jaldanix.delete_list", alltimerSet);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	public class DeleteAdapter extends BaseAdapter {
        public ArrayList<Item> list;
        private Context context;

        //constructor
        public DeleteAdapter(Context context, ArrayList<Item> list) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }
        
        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return list.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }
        LayoutInflater inflater;
        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {
        	// Position, item id and timer index match because onCreate filled itemList in list
        	// order.
        	final Item item = list.get(position);
        	final int id = item.id;
            final TimeSetForm timeSetForm  = alltimerSet.get(position);
            ViewHolder holder;
            // A recycled row already holds its looked-up views in the tag, so findViewById runs
            // only for newly inflated rows.
            if(convertview == null)
            {
                holder = new ViewHolder();
                convertview = inflater.inflate(R.layout.item_timer_option_delete, null);
                holder.txt_weekdays[0] = (TextView)convertview.findViewById(R.id.txt_sunday);
                holder.txt_weekdays[1] = (TextView)convertview.findViewById(R.id.txt_monday);
                holder.txt_weekdays[2] = (TextView)convertview.findViewById(R.id.txt_tuesday);
                holder.txt_weekdays[3] = (TextView)convertview.findViewById(R.id.txt_wednesday);
                holder.txt_weekdays[4] = (TextView)convertview.findViewById(R.id.txt_thursday);
                holder.txt_weekdays[5] = (TextView)convertview.findViewById(R.id.txt_friday);
                holder.txt_weekdays[6] = (TextView)convertview.findViewById(R.id.txt_saturday);
                holder.txt_Time = (TextView)convertview.findViewById(R.id.txt_time);
                holder.txt_Action = (TextView)convertview.findViewById(R.id.txt_action);
                holder.chk_Delete = (CheckBox)convertview.findViewById(R.id.chk_timer_delete);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }
            // tks[0] is the weekday mask in decimal and tks[1] the time shown as it stands; a
            // string without '-' leaves tks with one element and tks[1] throws.
            String[] tks = timeSetForm.timeString.toString().split("-");
            int weekdays = Integer.valueOf(tks[0]);
            // Reads one bit per day from bit 0 upward: a mask of 5 sets bits 0 and 2, so Sunday
            // and Tuesday turn white and the other five dark gray.
            for (int i = 0; i < 7; i++ ){
            	if ((weekdays&0x01) == 0 ){
            		holder.txt_weekdays[i].setTextColor(Color.DKGRAY);
            	}
            	else{
            		holder.txt_weekdays[i].setTextColor(Color.WHITE);
            	}
            	weekdays = weekdays>>1;
            }
            holder.txt_Time.setText(tks[1]);
            //action string
            String action = new String();
            int do_length = timeSetForm.dO_chkArrayList.size();
            // Each DO entry adds "DO-chk:radio, ". From a fourth entry on, the trailing ", " is
            // cut and "....." appended, so at most three entries are listed.
            for (int i = 0; i < timeSetForm.dO_chkArrayList.size() ; i++){
            	if (i > 2){
            		action = action.substring(0, action.length() - 2);
            		action += ".....";
            		break;
            	}
            	action += "DO-"+timeSetForm.dO_chkArrayList.get(i).toString()+":"+
            				timeSetForm.dO_radioArrayList.get(i)+", ";
            }
            // A TO entry is shown only when at most two DO entries were listed; the ", " left
            // after the last DO entry then acts as the separator, and "..." marks further TO
            // entries.
            if (do_length <= 2 && timeSetForm.tO_chkArrayList.size() > 0){
            		action += "TO-"+timeSetForm.tO_chkArrayList.get(0).toString()+":"+
            					timeSetForm.tO_stringArrayList.get(0);
            		if(timeSetForm.tO_chkArrayList.size() > 1) 
            			action += "...";
            }
            else{
            	// Drops the trailing ", ". With four or more DO entries this also cuts two dots
            	// from ".....", so the text ends in "...".
            	if (action.length() > 0){
            		action = action.substring(0, action.length() - 2);
            	}
            }
            holder.txt_Action.setText(action);
            // Set from the map on every call, because a recycled view may still show another row's
            // checkbox state.
            holder.chk_Delete.setChecked(isCheckedMap.get(id));
            // Listeners are attached anew on each call, so the id they capture is always the row
            // currently drawn.
            holder.chk_Delete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					isCheckedMap.put(id, !isCheckedMap.get(id));
					// Redraws all rows so the checkbox matches the flipped flag, even when the row
					// itself was clicked rather than the box.
					deleteAdapter.notifyDataSetChanged();
				}
            });
            convertview.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					isCheckedMap.put(id, !isCheckedMap.get(id));
					deleteAdapter.notifyDataSetChanged();
				}
            });
            return convertview;
        }

        public final class ViewHolder {
        	public TextView []txt_weekdays = new TextView[7];
            public TextView txt_Time;
            public TextView txt_Action;
            public CheckBox chk_Delete;
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
