/*
 * Lets the user create or edit one timer entry: the weekdays it repeats on, a time of day, and a
 * set of numbered DO and TO rows. onCreate reads the calling intent. An index string containing
 * "-1" means a new timer, and the intent then supplies the DO and TO counts. Any other index means
 * an edit, and the intent then supplies existing tables and content in "days-HH:MM" form. The two
 * list adapters read and write the activity's shared tables directly as rows are clicked, and
 * btnListener either runs the weekday-then-time dialogs or packs everything into a result intent
 * and finishes.
 */
package net.jaldanix.musedct2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class Settingtimer_add_new extends Activity{
	private LinearLayout linear_repeat;
	private LinearLayout linear_repeat_content;
	private TextView txt_weekday_title;
	private TextView txt_weekday_content;
	private TextView txt_weekday_content_time;
	String[] txt_weekdays=new String[7];
	String[] txt_weekdays_full=new String[7];
	/**
	 * Index 0 is Sunday through index 6 Saturday, matching bits 0 to 6 of the weekday mask decoded
	 * in onCreate and built on commit.
	 */
	boolean[] repeat_weekdays_ischecked=new boolean[7];
	/**
	 * Scratch copy handed to the weekday dialog, so that cancelling leaves
	 * repeat_weekdays_ischecked unchanged.
	 */
	boolean[] boolean_tmp=new boolean[7];
	private ListView ls_DO;
	private ListView ls_TO;
	private TimePicker timePicker;
	private Button btn_commit;

	TimerAdapter adapter;
	TimerAdapter_add_DO adapter_DO;
	TimerAdapter_add_TO adapter_TO;

	String txt_repeat;
	String txt_time;

	String edit_position;
	String edit_content;

	/**
	 * These tables are indexed by row number, and the adapters' click handlers write straight into
	 * them; they are what the commit branch returns.
	 */
	boolean[] chk_DO_table;
	boolean[] radio_DO_table;
	boolean[] chk_TO_table;
	ArrayList<String> msg_TO_table;

	/**
	 * Only set from the intent for a new timer; editing takes the table sizes from the arrays
	 * passed in.
	 */
	int DO_num;
	int TO_num;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingtimer_add_new);

		linear_repeat =(LinearLayout) findViewById(R.id.linear_repeat);
		linear_repeat_content =(LinearLayout) findViewById(R.id.linear_repeat_content);
		txt_weekday_title=(TextView) findViewById(R.id.txt_title_repeat);
		txt_weekday_content=(TextView) findViewById(R.id.txt_repeat_content);
		txt_weekday_content_time=(TextView) findViewById(R.id.txt_repeat_content_time);
		timePicker=(TimePicker) findViewById(R.id.timePicker);
		ls_DO = (ListView) findViewById(R.id.ls_add_timer_option_DO);
		ls_TO = (ListView) findViewById(R.id.ls_add_timer_option_TO);
		btn_commit=(Button) findViewById(R.id.btn_OK);

		Intent intent=getIntent();
		edit_position=intent.getStringExtra("net.jaldanix.timer_index");

		DO_num=-1;
		TO_num=-1;

		if(edit_position.contains("-1") == true){
			// Counts arrive as strings and are parsed here. A missing extra or a non-numeric value
			// throws.
			DO_num = Integer.valueOf(intent.getStringExtra("net.jaldanix.timer_do_num").toString());
			TO_num = Integer.valueOf(intent.getStringExtra("net.jaldanix.timer_to_num").toString());
			chk_DO_table=new boolean[DO_num];
			radio_DO_table=new boolean[DO_num];
			chk_TO_table=new boolean[TO_num];

			for(int i=0;i<DO_num;i++){
				chk_DO_table[i]=false;
				radio_DO_table[i]=false;
			}
			
			msg_TO_table = new ArrayList<String>();
			for(int i=0;i<TO_num;i++){
				chk_TO_table[i]=false;
				// The list is filled with empty strings so it has exactly TO_num entries. The TO
				// dialog replaces entries with set(), which needs the index to already exist.
				msg_TO_table.add("");
			}				
		}
		else {
			edit_content=intent.getStringExtra("net.jaldanix.timer_content");
			// The clone gives this screen its own copies of the arrays carried in the intent.
			chk_DO_table=intent.getBooleanArrayExtra("net.jaldanix.timer_do_chk_table").clone();
		    chk_TO_table=intent.getBooleanArrayExtra("net.jaldanix.timer_to_chk_table").clone();
			radio_DO_table=intent.getBooleanArrayExtra("net.jaldanix.timer_do_radio_table").clone();
			
			msg_TO_table = new ArrayList<String>();
			msg_TO_table.addAll(intent.getStringArrayListExtra("net.jaldanix.timer_to_msg_table"));
		}

		timePicker.setIs24HourView(true);

		txt_weekdays[0]=getString(R.string.sunday_2);
		txt_weekdays[1]=getString(R.string.monday_2);
		txt_weekdays[2]=getString(R.string.tuesday_2);
		txt_weekdays[3]=getString(R.string.wednesday_2);
		txt_weekdays[4]=getString(R.string.thursday_2);
		txt_weekdays[5]=getString(R.string.friday_2);
		txt_weekdays[6]=getString(R.string.saturday_2);

		txt_weekdays_full[0]=getString(R.string.sunday);
		txt_weekdays_full[1]=getString(R.string.monday);
		txt_weekdays_full[2]=getString(R.string.tuesday);
		txt_weekdays_full[3]=getString(R.string.wednesday);
		txt_weekdays_full[4]=getString(R.string.thursday);
		txt_weekdays_full[5]=getString(R.string.friday);
		txt_weekdays_full[6]=getString(R.string.saturday);

		txt_repeat = new String();
		if(edit_position.contains("-1") == false){
			// tks[0] is a decimal weekday bitmask and tks[1] the "HH:MM" time. For example
			// "62-07:30" is 0111110 in binary, which sets Monday through Friday and leaves Sunday
			// and Saturday clear.
			String[] tks = edit_content.split("-");
			int edit_days = Integer.valueOf(tks[0]);
			
			for(int i=0; i<7; i++){
				if((edit_days & 1) != 0){
					repeat_weekdays_ischecked[i] = true;
					txt_repeat += txt_weekdays[i];
					txt_repeat += ", ";
				}
				edit_days>>=1;
			}
			// Strips the trailing ", " left by the loop. An empty string means mask 0, which shows
			// the Never label instead.
			if(txt_repeat.length() != 0){
				txt_repeat = txt_repeat.substring(0, txt_repeat.length()-2);
			}else{
				txt_repeat += getString(R.string.Never);
			}
			txt_time = tks[1];
		}else{
			// A new timer defaults to every day checked and a time of 12:00.
			for(int i=0; i<7; i++){
				txt_repeat+=txt_weekdays[i];
				txt_repeat+=", ";
				repeat_weekdays_ischecked[i]=true;
			}
			txt_repeat=txt_repeat.substring(0, txt_repeat.length()-2);
			txt_time="12:00";
		}

		txt_weekday_content.setText(txt_repeat);
		txt_weekday_content_time.setText(txt_time);

		txt_weekday_title.setOnClickListener(btnListener);
		txt_weekday_content.setOnClickListener(btnListener);
		txt_weekday_content_time.setOnClickListener(btnListener);
		linear_repeat.setOnClickListener(btnListener);
		linear_repeat_content.setOnClickListener(btnListener);

		// The adapters copy these arrays only to fix their row counts. Each row's checked state is
		// read from the activity fields on every bind.
		adapter_DO = new TimerAdapter_add_DO(this, chk_DO_table);
		ls_DO.setAdapter(adapter_DO);
		adapter_TO = new TimerAdapter_add_TO(this, chk_TO_table);
		ls_TO.setAdapter(adapter_TO);

		// ADD Button click event.
		btn_commit.setOnClickListener(btnListener);
	}

	/**
	 * Shows strings of the form "title-content" split on '-'. Each item needs at least one '-', or
	 * tks[1] throws.
	 */
	public class TimerAdapter extends ArrayAdapter<String>{
		private ArrayList<String> timer;
		public TimerAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			timer = (ArrayList<String>) objects;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =convertView;
			if(v==null){
		    LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v=vi.inflate(R.layout.item_timer_option, null);
			}
	
			String timer_now=timer.get(position);
	
			if(timer_now !=null){
				TextView txt_title=(TextView)v.findViewById(R.id.timer_option_title);
				TextView txt_content=(TextView)v.findViewById(R.id.timer_option_content);
				String[] tks = timer_now.split("-");
				txt_title.setText(tks[0]);
				txt_content.setText(tks[1]);
			}
			return v;
		}
	}

	public class TimerAdapter_add_DO extends BaseAdapter{

	    private LayoutInflater inflater;
        private Context context;
        private boolean[] chk_DO_table_tmp;
        
		public TimerAdapter_add_DO(Context context, boolean[] chk_DO){
          // This copy only sizes the list; later changes to chk_DO_table do not change the row
          // count.
          chk_DO_table_tmp = chk_DO.clone();  
          this.context = context;
          inflater = LayoutInflater.from(this.context);
        }

		@Override
		public int getCount() {
			return chk_DO_table_tmp.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int m_position = position;

			final ViewHolder holder;
		    // Standard view-holder recycling: views are inflated once and their child lookups are
		    // cached in the tag.
		    if(convertView==null)
	        {
		    	holder = new ViewHolder(); 
		    	convertView = inflater.inflate(R.layout.item_timer_option_do, null);
		    	holder.chk_for_DO =(CheckBox) convertView.findViewById(R.id.chk_timer_DO);
		    	holder.txt_DO_num = (TextView) convertView.findViewById(R.id.txt_timer_DO_num);
		    	holder.radioGroup = (RadioGroup) convertView.findViewById(R.id.rad_group);
		    	holder.DO_on = (RadioButton) convertView.findViewById(R.id.rad_on);
		    	holder.DO_off = (RadioButton) convertView.findViewById(R.id.rad_off);
		    	
		    	convertView.setTag(holder);
	        }
		    else
		    {
		    	holder = (ViewHolder)convertView.getTag(); 
		    }
		    
		    // Every bind restores the row from the tables, because a recycled view still shows the
		    // state of the row it last displayed.
		    holder.chk_for_DO.setChecked(chk_DO_table[m_position]);
	    	holder.txt_DO_num.setText(String.valueOf(m_position));
	    	
	    	if(radio_DO_table[m_position] == true){
	    		holder.DO_on.setChecked(true);
	    	}else{
	    		holder.DO_off.setChecked(true);
	    	}
	    	
	    	
	    	// Listeners are attached again on each bind so that the captured m_position always
	    	// matches the row the view now shows.
	    	holder.DO_on.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radio_DO_table[m_position] = true;
				}
			});
	    	
	    	holder.DO_off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radio_DO_table[m_position] = false;
				}
			});
	    	
	    	holder.chk_for_DO.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the table rather than reading isChecked(). This stays in step only
					// because the table value was pushed into the checkbox at bind time.
					chk_DO_table[m_position] = !chk_DO_table[m_position];
				}
			});

	    	return convertView;
		}
		
		public final class ViewHolder{
	        public CheckBox chk_for_DO;
	        public TextView txt_DO_num; 
	        public RadioGroup radioGroup;
	        public RadioButton DO_on;
	        public RadioButton DO_off;
	    }

	}

	public class TimerAdapter_add_TO extends BaseAdapter{

		LayoutInflater inflater;
		private Context context;
		private boolean[] chk_TO_table_tmp;
		public TimerAdapter_add_TO(Context context, boolean[] chk_TO){
			// As in the DO adapter, this clone only fixes getCount.
			chk_TO_table_tmp = chk_TO.clone();
			this.context = context;
			inflater = LayoutInflater.from(this.context);				   
		}

		@Override
		public int getCount() {
			return chk_TO_table_tmp.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int m_position = position;
			ViewHolder holder;
			if(convertView==null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_timer_option_to, null);
				holder.chk_for_TO =(CheckBox) convertView.findViewById(R.id.chk_timer_TO);
				holder.txt_TO_num = (TextView) convertView.findViewById(R.id.txt_timer_TO_num);
				holder.txt_TO_content = (EditText) convertView.findViewById(R.id.edit_timer_TO);
				// Direct typing is disabled; a tap opens an input dialog instead, and that is the
				// only place the message text is changed.
				holder.txt_TO_content.setFocusable(false);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.chk_for_TO.setChecked(chk_TO_table[m_position]);
			holder.txt_TO_num.setText(String.valueOf(m_position));
			
			// Entries are "" for a new timer, so the null check only matters for lists passed in
			// from the caller.
			if(msg_TO_table.get(m_position) != null){
				holder.txt_TO_content.setText(msg_TO_table.get(m_position));
			}
			
			holder.chk_for_TO.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chk_TO_table[m_position] = !chk_TO_table[m_position];
				}
			});
			
			holder.txt_TO_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final EditText input = new EditText(Settingtimer_add_new.this);
					new AlertDialog.Builder(Settingtimer_add_new.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.inputedata)
					.setView(input)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Stores the entered text for this row, then notifyDataSetChanged
							// rebinds the rows so the EditText shows the new message.
							msg_TO_table.set(m_position, input.getText().toString());
							TimerAdapter_add_TO.this.notifyDataSetChanged();							
						}
					})
					.setNegativeButton(R.string.lblcancel, null).show();
				}
			});
			
			return convertView;
		}

		public final class ViewHolder{
			public CheckBox chk_for_TO;
			public TextView txt_TO_num; 
			public EditText txt_TO_content;
		}


	}

	/**
	 * One listener serves the five repeat-area views and the commit button; it tells them apart by
	 * comparing references.
	 */
	private View.OnClickListener btnListener =  new View.OnClickListener(){

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			//新增修改重複時間
			if(v == linear_repeat || v == linear_repeat_content || v==txt_weekday_title || v==txt_weekday_content || v==txt_weekday_content_time){

				// Seeds the scratch array from the committed selection. The multi-choice dialog
				// updates the array it is given as items are toggled.
				for(int i=0;i<7;i++){
					boolean_tmp[i]=repeat_weekdays_ischecked[i];
				}

				AlertDialog.Builder repeat_dlg = new AlertDialog.Builder(Settingtimer_add_new.this);
				repeat_dlg.setTitle(R.string.repeat);

				repeat_dlg.setMultiChoiceItems(txt_weekdays_full, boolean_tmp, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Only logs. The toggles themselves are recorded by the dialog in
						// boolean_tmp.
						Log.d("Settingtimer_add", "repeat_weekdays_ischecked[0] = " + repeat_weekdays_ischecked[0]);
					}
				});

				repeat_dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK commits the scratch selection and rebuilds the label with the same
						// trim-or-Never rule used in onCreate. It then always continues to the
						// time picker, so editing weekdays also offers a time change.
						txt_repeat = "";
						for(int i=0;i<7;i++){
							repeat_weekdays_ischecked[i] = boolean_tmp[i];
							if(repeat_weekdays_ischecked[i]){
								txt_repeat += txt_weekdays[i];
								txt_repeat += ", ";
							}
						}
						int txt_repeat_length = txt_repeat.length(); 
						if(txt_repeat_length != 0){
							txt_repeat= txt_repeat.substring(0, txt_repeat_length-2);
						}else{
							txt_repeat += getString(R.string.Never);
						}

						txt_weekday_content.setText(txt_repeat);

						// Seeds the picker from the label. The label always holds "HH:MM", coming
						// from the 12:00 default, the edit content, or the format below.
						String[] tks = txt_weekday_content_time.getText().toString().split(":");
						int hours =Integer.valueOf(tks[0]);
						int minute = Integer.valueOf(tks[1]);
						TimePickerDialog mTimePicker = new TimePickerDialog(Settingtimer_add_new.this, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// Zero-pads both fields; hour 7 and minute 5 become "07:05", the
								// form the split above expects.
								txt_weekday_content_time.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute));
							}
						}, hours, minute, true);
						mTimePicker.show();
					}
				});

				repeat_dlg.setNegativeButton(R.string.lblcancel, null);
				repeat_dlg.create();
				repeat_dlg.show();
			//加時間並返回設定時間頁面
			}else if(v == btn_commit){
				int weekday;
				weekday = 0;
				
				// Walks from Saturday down to Sunday, shifting before adding, so Sunday lands in
				// bit 0. With Monday and Wednesday checked: i=3 gives 1, i=2 gives 2, i=1 gives 5,
				// i=0 gives 10, which is binary 1010, bits 1 and 3.
				for(int i=6;i>-1;i--)
				{ 
					weekday = weekday<<1;
					if(repeat_weekdays_ischecked[i])
					{
						weekday++; 
					}
				}
				
				// Builds the same "mask-HH:MM" form that onCreate parses, for example "10-08:30".
				String new_time = String.valueOf(weekday) + "-" + txt_weekday_content_time.getText().toString();

				Intent intent=new Intent();
				intent.setClass(Settingtimer_add_new.this, Settingtimer.class);
				// The type is "ADD" for both new and edited timers. The unchanged index ("-1" for
				// a new timer) is what distinguishes them for the receiver.
				intent.putExtra("net.jaldanix.timer_type", "ADD");
				intent.putExtra("net.jaldanix.timer_index", edit_position);
				intent.putExtra("net.jaldanix.timer_content", new_time);
				intent.putExtra("net.jaldanix.timer_do_chk_table", chk_DO_table);
				intent.putExtra("net.jaldanix.timer_do_radio_table", radio_DO_table);
				intent.putExtra("net.jaldanix.timer_to_chk_table", chk_TO_table);
				intent.putStringArrayListExtra("net.jaldanix.timer_to_msg_table", msg_TO_table);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
}
