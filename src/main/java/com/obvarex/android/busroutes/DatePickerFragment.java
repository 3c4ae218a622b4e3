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
	EditText dateField;
	private StatActivity activity;
	private int year;
	private int month;
	private int day;
	
	
	static DatePickerFragment newInstance(final String src) {
        DatePickerFragment f = new DatePickerFragment();
        int y;
		int m;
		int d;
		if ("".equals(src)) {
			Calendar calendar = Calendar.getInstance();
	        y = calendar.get(Calendar.YEAR);
	        m = calendar.get(Calendar.MONTH);
	        d = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			String[] dateStr = src.split("-");
			if (dateStr.length == 3) {
				try {
					y = Integer.parseInt(dateStr[0]);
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
        f.setArguments(args);
        return f;
    }
	
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (StatActivity)getActivity();
        Bundle args = getArguments();
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
        DatePickerDialog dpd = new DatePickerDialog(activity, this, year, month, day);
        return dpd;
    }
	
	@Override
    public final void onDateSet(final DatePicker view, int yearPicked, int monthPicked, int dayPicked) {
        
		String datePickStr = String.format(Locale.US, "%d-%02d-%02d", yearPicked, monthPicked + 1, dayPicked);
		
		dateField.setText(datePickStr);
		Calendar calenderPicked = Calendar.getInstance();
		calenderPicked.set(yearPicked, monthPicked, dayPicked, 0, 0, 0);
		
		// update data point in activity
		if (dateField.getId() == activity.startTimeEdit.getId()) {
			activity.startTime = calenderPicked.getTimeInMillis();
		} else if (dateField.getId() == activity.endTimeEdit.getId()) {
			activity.endTime = calenderPicked.getTimeInMillis();
		}
    }
	
}
