/*
 * Shows messages in the app's custom toast layout, inflating R.layout.mytoast and setting its
 * tvToast text on each call. showToast takes text, fixes a short duration and places the toast 500
 * px below the screen centre. showToastWithDuration takes a string resource id and a caller-given
 * duration, and keeps the default position.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils { 
	public static void showToast(Context context,CharSequence text) { 
		View layout=((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mytoast, null);
		((TextView)layout.findViewById(R.id.tvToast)).setText(text);
		Toast tst=new Toast(context);
		tst.setView(layout);
		tst.setDuration(Toast.LENGTH_SHORT);
		tst.setGravity(Gravity.CENTER, 0, 500);
		tst.show(); 
	}
	public static void showToastWithDuration(Context context,int strId,int duration){
		LayoutInflater inflater=((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View layout=inflater.inflate(R.layout.mytoast, null);
		TextView textView=((TextView)layout.findViewById(R.id.tvToast));
		textView.setText(strId);
		Toast tst=new Toast(context);
		tst.setView(layout);
		tst.setDuration(duration);//Toast.LENGTH_SHORT或Toast.LENGTH_LONG
		tst.show();		
	}
}
