/*
 * Lets the user pick a date for one of StatActivity's start or end fields. newInstance turns a
 * text date into Bundle arguments, onCreateDialog reads them back to seed a DatePickerDialog, and
 * onDateSet writes the pick both to the text field and, as epoch milliseconds, to the matching
 * field on the activity. The caller must set dateField before the dialog fires.
 */
package com.obvarex.android.busroutes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

public final class DatePickerFragment extends android.support.v4.app.DialogFragment 
		implements DatePickerDialog.OnDateSetListener {
	/**
	 * Assigned by the caller after newInstance; its view id decides which activity field onDateSet
	 * updates.
	 */
	EditText dateField;
	private StatActivity activity;
	private int year;
	private int month;
	private int day;
	
	
	static DatePickerFragment newInstance(final String currentDate) {
        DatePickerFragment fragment = new DatePickerFragment();
        int y;
		int m;
		int d;
		// The text is expected as year-month-day separated by hyphens; an empty string, a wrong
		// number of parts or a non-numeric part all fall back to today's date. The string must not
		// be null.
		if ("".equals(currentDate)) {
			Calendar calendar = Calendar.getInstance();
	        y = calendar.get(Calendar.YEAR);
	        m = calendar.get(Calendar.MONTH);
	        d = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			String[] dateStr = currentDate.split("-");
			if (dateStr.length == 3) {
				try {
					y = Integer.parseInt(dateStr[0]);
					// DatePickerDialog and Calendar count months from zero, so a month part of 3
					// is stored as 2.
					m = Integer.parseInt(dateStr[1]) - 1;
					d = Integer.parseInt(dateStr[2]);
				} catch (Exception e) {
					Calendar calendar = Calendar.getInstance();
			        y = calendar.get(Calendar.YEAR);
			        m = calendar.get(Calendar.MONTH);
			        d = calendar.get(Calendar.DAY_OF_MONTH);
				}
			} else {
				Calendar calendar = Calendar.getInstance();
		        y = calendar.get(Calendar.YEAR);
		        m = calendar.get(Calendar.MONTH);
		        d = calendar.get(Calendar.DAY_OF_MONTH);
			}
		}

        Bundle args = new Bundle();
        args.putInt("year", y);
        args.putInt("month", m);
        args.putInt("day", d);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (StatActivity)getActivity();
        // Reading arguments rather than fields means the seeded date survives fragment
        // re-creation, so the fragment must be built through newInstance.
        Bundle args = getArguments();
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
        return new DatePickerDialog(activity, this, year, month, day);
    }
	
	@Override
    public final void onDateSet(final DatePicker view, int yearPicked, int monthPicked, int dayPicked) {
        
		// Locale.US keeps ASCII digits, and monthPicked + 1 restores the 1-based month that
		// newInstance parses.
		String datePickStr = String.format(Locale.US, "%d-%02d-%02d", yearPicked, monthPicked + 1, dayPicked);
		
		dateField.setText(datePickStr);
		Calendar pickedDay = Calendar.getInstance();
		pickedDay.set(yearPicked, monthPicked, dayPicked, 0, 0, 0);
		
		// update data point in activity
		if (dateField.getId() == activity.startTimeEdit.getId()) {
			activity.startTime = pickedDay.getTimeInMillis();
		} else if (dateField.getId() == activity.endTimeEdit.getId()) {
			activity.endTime = pickedDay.getTimeInMillis();
		}
    }
	
}
