/*
 * Drives the timer screens under Robolectric the way a user would. A click in Settingtimer starts
 * Settingtimer_add_new or Settingtimer_delete for a result, and started() builds that screen from
 * the intent Settingtimer recorded. The test then works the screen's widgets and dialogs, and
 * returnResult() hands the finished screen's result back to Settingtimer, which refreshes its
 * list. started() only peeks at the recorded intent while returnResult() consumes it, so each
 * started screen must be followed by exactly one returnResult() before the next click. Each test
 * gets a fresh Settingtimer from setUp, and noWeekdayIsNever expects the list to hold only its own
 * timer.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding, editing and deleting timers from Settingtimer. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	private ActivityController<Settingtimer> timers;

	@Before
	public void setUp() {
		timers = Robolectric.buildActivity(Settingtimer.class).setup();
	}

	@After
	public void tearDown() {
		timers.pause().stop().destroy();
	}

	private ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	private List<String> shownTimers() {
		ListView list = list(timers.get(), R.id.ls_timer);
		List<String> shown = new ArrayList<String>();
		// Reads the adapter's items rather than drawn rows, and each item's toString is what the
		// asserts compare. Items have the form mask-HH:mm, where the asserts show that weekday
		// index i (0 is Sunday) adds 2^i. Mon and Wed give 2 + 8 = 10, and all seven days give
		// 127.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(list.getAdapter().getItem(i).toString());
		return shown;
	}

	private View row(Activity activity, int listId, int position) {
		ListView list = list(activity, listId);
		// Builds a fresh row for that position without a recycled view, so clicks on it reach the
		// screen only through the listeners its getView sets.
		return list.getAdapter().getView(position, null, list);
	}

	/** Runs the screen the timer list started and hands its result back. */
	private <T extends Activity> T started(Class<T> type) {
		// peek leaves the intent queued so returnResult can take it later; the class check catches
		// a click that started a different screen.
		Intent intent = shadowOf(timers.get()).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent gives the new screen its extras, which is how the edit
		// case opens with the stored days, time and outputs.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private void returnResult(Activity screen) {
		// getNext consumes the queued intent, pairing the result with the request that started
		// this screen.
		Intent request = shadowOf(timers.get()).getNextStartedActivityForResult().intent;
		// Only a finished screen's result is handed back, so an OK click that did not finish the
		// screen fails here rather than as a wrong list.
		assertTrue(screen.isFinishing());
		// receiveResult delivers the code and data to Settingtimer's onActivityResult under the
		// request's code, as a real return would.
		shadowOf(timers.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Unticks the given weekdays in the repeat dialog, then sets the time. */
	private void repeat(Settingtimer_add_new screen, int[] untick, int hour, int minute) {
		// Opens the weekday dialog, whose rows run from Sun to Sat as the default label shows.
		screen.findViewById(R.id.linear_repeat).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = days.getListView();
		for (int day = 0; day < 7; day++)
			list.getAdapter().getView(day, null, list); // drawn rows carry the current ticks
		for (int day : untick)
			list.performItemClick(null, day, day);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming the days opens the time picker, so the latest dialog is now that picker and
		// the order of these steps matters.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work so the labels the asserts read are up to date.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Settingtimer_add_new addTimer() {
		timers.get().findViewById(R.id.button_add).performClick();
		Settingtimer_add_new screen = started(Settingtimer_add_new.class);
		// A new timer starts with every day at 12:00, which is also what the second timer keeps.
		assertEquals("Sun, Mon, Tue, Wed, Thu, Fri, Sat", text(screen, R.id.txt_repeat_content));
		assertEquals("12:00", text(screen, R.id.txt_repeat_content_time));
		return screen;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void addEditAndDeleteTimers() {
		// add: Monday and Wednesday at 07:30, DO 1 on, TO 2 with a text
		Settingtimer_add_new add = addTimer();
		// Unticking indexes 0, 2, 4, 5 and 6 leaves 1 and 3, which are Mon and Wed.
		repeat(add, new int[] { 0, 2, 4, 5, 6 }, 7, 30);
		assertEquals("Mon, Wed", text(add, R.id.txt_repeat_content));
		// Row 1 of the DO list is the output that the delete screen later labels DO-1.
		View doRow = row(add, R.id.ls_add_timer_option_DO, 1);
		doRow.findViewById(R.id.chk_timer_DO).performClick();
		doRow.findViewById(R.id.rad_on).performClick();
		// Row 2 of the TO list is later shown as TO-2 with its text.
		View toRow = row(add, R.id.ls_add_timer_option_TO, 2);
		toRow.findViewById(R.id.chk_timer_TO).performClick();
		toRow.findViewById(R.id.edit_timer_TO).performClick();
		// Clicking the text field opens an input dialog whose view is the EditText that is read
		// back on OK.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("Lights on");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		add.findViewById(R.id.btn_OK).performClick();
		returnResult(add);
		// Mon and Wed give 2 + 8 = 10, at 07:30.
		assertEquals(Arrays.asList("10-07:30"), shownTimers());

		// a second timer, then edit the first: it opens with its days, time and outputs
		Settingtimer_add_new second = addTimer();
		second.findViewById(R.id.btn_OK).performClick();
		returnResult(second);
		// Clicking position 0 reopens the first timer in the same add screen, this time for
		// editing.
		list(timers.get(), R.id.ls_timer).performItemClick(null, 0, 0);
		Settingtimer_add_new edit = started(Settingtimer_add_new.class);
		assertEquals("Mon, Wed", text(edit, R.id.txt_repeat_content));
		assertEquals("07:30", text(edit, R.id.txt_repeat_content_time));
		View editedDo = row(edit, R.id.ls_add_timer_option_DO, 1);
		assertTrue(((CheckBox) editedDo.findViewById(R.id.chk_timer_DO)).isChecked());
		assertTrue(((android.widget.RadioButton) editedDo.findViewById(R.id.rad_on)).isChecked());
		View editedTo = row(edit, R.id.ls_add_timer_option_TO, 2);
		assertEquals("Lights on", ((EditText) editedTo.findViewById(R.id.edit_timer_TO)).getText().toString());
		// Unticking index 1 removes Mon and leaves Wed alone, giving mask 8 at 18:05.
		repeat(edit, new int[] { 1 }, 18, 5);
		edit.findViewById(R.id.btn_OK).performClick();
		returnResult(edit);
		// The edited timer keeps position 0, and the untouched second timer shows the defaults,
		// 127 at 12:00.
		assertEquals(Arrays.asList("8-18:05", "127-12:00"), shownTimers());

		// delete: the checked timer goes, the rest come back
		list(timers.get(), R.id.ls_timer).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		Settingtimer_delete delete = started(Settingtimer_delete.class);
		View first = row(delete, R.id.ls_delete_timer_option, 0);
		// Row 0 of the delete list is the edited timer, showing its time and each chosen output
		// with its setting.
		assertEquals("18:05", ((TextView) first.findViewById(R.id.txt_time)).getText().toString());
		assertEquals("DO-1:ON, TO-2:Lights on", ((TextView) first.findViewById(R.id.txt_action)).getText().toString());
		// Ticking only the first row marks just that timer for deletion.
		first.findViewById(R.id.chk_timer_delete).performClick();
		delete.findViewById(R.id.btn_OK).performClick();
		returnResult(delete);
		assertEquals(Arrays.asList("127-12:00"), shownTimers());
	}

	@Test
	public void noWeekdayIsNever() {
		Settingtimer_add_new add = addTimer();
		// Unticking all seven days leaves mask 0, which the screen shows as Never and the list as
		// 0-06:00.
		repeat(add, new int[] { 0, 1, 2, 3, 4, 5, 6 }, 6, 0);
		assertEquals("Never", text(add, R.id.txt_repeat_content));
		add.findViewById(R.id.btn_OK).performClick();
		returnResult(add);
		assertEquals(Arrays.asList("0-06:00"), shownTimers());
	}
}
