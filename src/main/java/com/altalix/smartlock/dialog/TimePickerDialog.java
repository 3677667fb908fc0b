/*
 * Lets the user pick a date and time in a dialog and writes the result into a TextView, with the
 * date and the time on two lines. showPicker inflates a date picker and a 24-hour time picker and
 * seeds them from the constructor's string or from the current time. onDateChanged keeps
 * currentText and the dialog title in step with every change. The positive button writes
 * currentText, while the negative button writes the starting value back instead.
 */
package com.altalix.smartlock.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.altalix.smartlock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener{
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog dialog;
	/**
	 * Latest picker value as yyyy-MM-dd HH:mm; it is null until onDateChanged first runs.
	 */
	private String currentText;
	private Activity activity;
	/**
	 * Starting value in the 年/月/日/colon form; initPickers fills it from the clock when it is
	 * empty, so cancel always has something to parse.
	 */
	private String dateString;

	/**
	 * 日期时间选择控件
	 * 
	 * @param activity
	 *            ：调用的父activity
	 * @param dateString
	 *            ：初始日期时间，如“2012年9月3日14:44”，为空时取当前时间
	 */

	public TimePickerDialog(Activity activity, String dateString) {
		this.activity = activity;
		this.dateString = dateString;
	}
	
	public void initPickers(DatePicker datePicker, TimePicker timePicker) {
		Calendar cal = Calendar.getInstance();
		if (dateString != null && !"".equals(dateString)) {
			cal = parseDateTime(dateString);
		} else {
			// Calendar months are zero-based, so 1 is added here and subtracted again in
			// parseDateTime. Minutes are not zero-padded, so 8:05 becomes "8:5", which still
			// parses back to minute 5.
			dateString = cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1)
					+ "月" + cal.get(Calendar.DAY_OF_MONTH) + "日"
					+ cal.get(Calendar.HOUR_OF_DAY) + ":"
					+ cal.get(Calendar.MINUTE);
		}
		// Passing this registers onDateChanged for date changes; the time listener is attached
		// separately in showPicker.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}
	public AlertDialog showPicker(final TextView tv) {
		final LinearLayout dateTimeLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		initPickers(datePicker, timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
		dialog = new AlertDialog.Builder(activity).setTitle(dateString)
				.setView(dateTimeLayout)
				.setPositiveButton(activity.getResources().getString(R.string.menu_set), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(formatWithNewline(currentText));
					}
				})
				.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-parses the starting string rather than reading the pickers, so
						// cancelling discards any change.
						String tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(parseDateTime(dateString).getTime());
						tv.setText(formatWithNewline(tempDate));
					}
				}).show();
        // Must follow the show() chain, because onDateChanged calls dialog.setTitle and dialog is
        // assigned only once the builder returns. This also fills currentText, so pressing set at
        // once writes the seeded value.
        onDateChanged(null, 0, 0, 0);
		return dialog;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Reuses onDateChanged, which ignores its arguments and reads both pickers directly, so
		// passing null and zeros is harmless.
		onDateChanged(null, 0, 0, 0);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		currentText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
		dialog.setTitle(currentText);
	}
	
	private Calendar parseDateTime(String datetime) {
		Calendar calendar = Calendar.getInstance();
		// Splits at the first 日 into a date part and a time part, then splits the date part at 年
		// and 月 and the time part at the colon; for example, a time part "8:07" yields hour 8 and
		// minute 7.
		String dateString = substringAtDelimiter(datetime, "日", "index",
				"front");
		String timeString = substringAtDelimiter(datetime, "日", "index", "back");
		String yearString = substringAtDelimiter(dateString, "年", "index",
				"front");
		String monthAndDayString = substringAtDelimiter(dateString, "年", "index",
				"back");
		String monthString = substringAtDelimiter(monthAndDayString, "月", "index", "front");
		String dayOfMonthString = substringAtDelimiter(monthAndDayString, "月", "index",
				"back");
		String hourOfDayString = substringAtDelimiter(timeString, ":", "index",
				"front");
		String minuteString = substringAtDelimiter(timeString, ":", "index",
				"back");

		// An empty piece, which comes from a missing delimiter, makes Integer.valueOf throw
		// NumberFormatException, and nothing here catches it.
		int year = Integer.valueOf(yearString.trim()).intValue();
		int monthOfYear = Integer.valueOf(monthString.trim()).intValue() - 1;
		int dayOfMonth = Integer.valueOf(dayOfMonthString.trim()).intValue();
		int hourOfDay = Integer.valueOf(hourOfDayString.trim()).intValue();
		int minute = Integer.valueOf(minuteString.trim()).intValue();

		// Seconds and milliseconds keep the current clock values, since only these five fields are
		// set.
		calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
		return calendar;
	}

	/***
	 * 日期与时间之间换行
	 * 
	 * @param dateString
	 * @return
	 */
	public String formatWithNewline(String dateString) {
		// For yyyy-MM-dd HH:mm the first 10 characters are the date; index 10, the space, is
		// dropped, and the rest, "HH:mm", goes on the second line. Input shorter than 11
		// characters throws.
		return dateString.substring(0, 10) + "\n" + dateString.substring(11, dateString.length());
	}
	
	public static String substringAtDelimiter(String subject, String delimiter,
			String which, String front) {

		int index;

		// "index" selects the first occurrence and any other value the last. front "front" returns
		// the text before the delimiter and anything else the text after it; a missing delimiter
		// gives "" either way.
		if (which.equalsIgnoreCase("index")) {
			index = subject.indexOf(delimiter);
		} else {
			index = subject.lastIndexOf(delimiter);
		}

		if (front.equalsIgnoreCase("front")) {
			if (index != -1) {
				return subject.substring(0, index);
			} else {
				return "";
			}
		} else {
			if (index != -1) {
				return subject.substring(index + 1, subject.length());
			} else {
				return "";
			}
		}
	}
}
