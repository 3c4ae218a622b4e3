/*
 * Shows a short toast whose view is inflated from a custom layout, with its text view set from the
 * given string resource ID.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarex.android.busroutes.R;

public final class ToastHelper {

  public static int defaultDuration=Toast.LENGTH_LONG;
  public static int count = 0;

  public static void showToast(Context context, int message) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.mytoast, null);
    ((TextView) v.findViewById(R.id.tvToast)).setText(message);
    // Built with the constructor rather than makeText so the inflated custom view can be attached.
    final Toast toast = new Toast(context);
    toast.setView(v);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.show();
  }
}
