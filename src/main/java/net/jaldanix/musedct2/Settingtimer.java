/*
 * Shows the timers as a list of their time strings and keeps two parallel lists in step:
 * alltimerSet holds the TimeSetForm records, and timerStrings holds the texts the adapter
 * displays. Adding and editing both open Settingtimer_add_new with request code ADD_TIMER, and an
 * index of -1 marks a new timer. onActivityResult branches on the returned timer_type and updates
 * alltimerSet. It then rebuilds timerStrings from that list, so both lists keep the same length
 * and order.
 */
package net.jaldanix.musedct2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The timer list. The add button opens Settingtimer_add_new for a new timer, a tap edits that
 * timer, a long press opens Settingtimer_delete; their results are applied to the list.
 */
public class Settingtimer extends Activity {

	// Output counts of a new timer; no command asks the box for them.
	static final int DO_NUM = 4;
	/**
	 * Sizes the TO tables built for editing, as DO_NUM sizes the DO tables. Both counts are sent
	 * as strings to the editor for a new timer.
	 */
	static final int TO_NUM = 4;
	/**
	 * Request codes. onActivityResult does not read them; it relies on timer_type in the returned
	 * data.
	 */
	private static final int ADD_TIMER = 1;
	private static final int DELETE_TIMER = 2;

	/**
	 * Entry i is row i of the ListView, because timerStrings is only ever rebuilt from this list
	 * in order.
	 */
	private ArrayList<TimeSetForm> alltimerSet = new ArrayList<TimeSetForm>();
	private ArrayList<String> timerStrings = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingtimer);
		ListView ls_timer = (ListView) findViewById(R.id.ls_timer);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, timerStrings);
		ls_timer.setAdapter(adapter);
		Button btn_add = (Button) findViewById(R.id.button_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settingtimer.this, Settingtimer_add_new.class);
				// The index travels as a string. onActivityResult appends a timer whose index
				// contains -1.
				intent.putExtra("net.jaldanix.timer_index", "-1");
				intent.putExtra("net.jaldanix.timer_do_num", String.valueOf(DO_NUM));
				intent.putExtra("net.jaldanix.timer_to_num", String.valueOf(TO_NUM));
				startActivityForResult(intent, ADD_TIMER);
			}
		});
		ls_timer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Expands the stored form into fixed-size tables indexed by output number. Each
				// entry of dO_chkArrayList names a checked DO output, and the entry at the same
				// position in dO_radioArrayList gives its ON/OFF state. E.g. ["2"] with ["ON"]
				// gives chk {f,f,t,f} and radio {f,f,t,f}. Stored numbers must lie in 0..DO_NUM-1.
				TimeSetForm form = alltimerSet.get(position);
				boolean[] chk_DO_table = new boolean[DO_NUM];
				boolean[] radio_DO_table = new boolean[DO_NUM];
				boolean[] chk_TO_table = new boolean[TO_NUM];
				// Unchecked TO slots keep an empty message. This keeps the list TO_NUM long, so
				// set(num, ...) below always has a slot to write.
				ArrayList<String> msg_TO_table = new ArrayList<String>();
				for (int i = 0; i < TO_NUM; i++)
					msg_TO_table.add("");
				for (int i = 0; i < form.dO_chkArrayList.size(); i++) {
					int num = Integer.parseInt(form.dO_chkArrayList.get(i));
					chk_DO_table[num] = true;
					radio_DO_table[num] = form.dO_radioArrayList.get(i).equals("ON");
				}
				for (int i = 0; i < form.tO_chkArrayList.size(); i++) {
					int num = Integer.parseInt(form.tO_chkArrayList.get(i));
					chk_TO_table[num] = true;
					msg_TO_table.set(num, form.tO_stringArrayList.get(i));
				}
				Intent intent = new Intent(Settingtimer.this, Settingtimer_add_new.class);
				intent.putExtra("net.jaldanix.timer_index", String.valueOf(position));
				intent.putExtra("net.jaldanix.timer_content", form.timeString);
				intent.putExtra("net.jaldanix.timer_do_chk_table", chk_DO_table);
				intent.putExtra("net.jaldanix.timer_do_radio_table", radio_DO_table);
				intent.putExtra("net.jaldanix.timer_to_chk_table", chk_TO_table);
				intent.putStringArrayListExtra("net.jaldanix.timer_to_msg_table", msg_TO_table);
				startActivityForResult(intent, ADD_TIMER);
			}
		});
		ls_timer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole list goes to the delete screen, whichever row was pressed. Its reply
				// replaces the list in onActivityResult.
				Intent intent = new Intent(Settingtimer.this, Settingtimer_delete.class);
				intent.putExtra("value", alltimerSet);
				startActivityForResult(intent, DELETE_TIMER);
				return true;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or a result with no data leaves the list unchanged.
		if (resultCode != RESULT_OK || data == null)
			return;
		String type = data.getStringExtra("net.jaldanix.timer_type");
		if ("ADD".equals(type)) {
			// Adding and editing both return ADD; the index extra decides between appending and
			// replacing in place.
			TimeSetForm form = new TimeSetForm();
			form.timeString = data.getStringExtra("net.jaldanix.timer_content");
			form.dO_chkArrayList = new ArrayList<String>();
			form.dO_radioArrayList = new ArrayList<String>();
			form.tO_chkArrayList = new ArrayList<String>();
			form.tO_stringArrayList = new ArrayList<String>();
			boolean[] chk_DO_table = data.getBooleanArrayExtra("net.jaldanix.timer_do_chk_table");
			boolean[] radio_DO_table = data.getBooleanArrayExtra("net.jaldanix.timer_do_radio_table");
			boolean[] chk_TO_table = data.getBooleanArrayExtra("net.jaldanix.timer_to_chk_table");
			ArrayList<String> msg_TO_table = data.getStringArrayListExtra("net.jaldanix.timer_to_msg_table");
			// Reverses the expansion done in onItemClick: only checked indexes are kept, each
			// paired at the same list position with its radio state or message. E.g. chk {f,t,f,f}
			// with radio {f,f,f,f} gives ["1"] and ["OFF"].
			for (int i = 0; i < chk_DO_table.length; i++) {
				if (chk_DO_table[i]) {
					form.dO_chkArrayList.add(String.valueOf(i));
					form.dO_radioArrayList.add(radio_DO_table[i] ? "ON" : "OFF");
				}
			}
			for (int i = 0; i < chk_TO_table.length; i++) {
				if (chk_TO_table[i]) {
					form.tO_chkArrayList.add(String.valueOf(i));
					form.tO_stringArrayList.add(msg_TO_table.get(i));
				}
			}
			// Any index containing -1 appends. Otherwise the parsed number replaces that position,
			// which must still exist in alltimerSet.
			String index = data.getStringExtra("net.jaldanix.timer_index");
			if (index.contains("-1"))
				alltimerSet.add(form);
			else
				alltimerSet.set(Integer.parseInt(index), form);
		} else if ("DELETE".equals(type)) {
			// The delete screen returns the complete remaining list, which replaces the current
			// one instead of entries being removed one by one.
			alltimerSet = (ArrayList<TimeSetForm>) data.getSerializableExtra("net.jaldanix.delete_list");
		}
		// Runs after both ADD and DELETE, and after any other type with the list unchanged. The
		// display texts are rebuilt from scratch so the adapter's positions match alltimerSet.
		timerStrings.clear();
		for (TimeSetForm form : alltimerSet)
			timerStrings.add(form.timeString);
		adapter.notifyDataSetChanged();
	}
}
