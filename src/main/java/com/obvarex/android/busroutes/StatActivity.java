/*
 * Shows trip statistics for a chosen date range and exports the matching routes as a CSV file. A
 * period tab or the Stat button sets the range in startTime and endTime, and runStat checks it.
 * showStatistics then reads one summary map from the route database and passes distance and speeds
 * to showDistance and showSpeeds, which convert them using the unit preferences read in onCreate.
 * The Export button writes a header, then writeRouteRows writes one line per route plus a totals
 * line through the Locale.US formatters. onResume always clicks the Today tab, so each return to
 * the screen recomputes today's figures.
 */
package com.obvarex.android.busroutes;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own click listener, and onClick dispatches on the view id for the four
 * period tabs, both date fields and the two buttons.
 */
public class StatActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText startTimeEdit, endTimeEdit;
    /**
     * Range bounds in epoch milliseconds; every period tab sets endTime to the next local
     * midnight, so the whole current day falls inside the range.
     */
    public long startTime;
    public long endTime;
    private SimpleDateFormat dateFormat;
    private BusRouteDatabase routeDb;
    private CoordinatorLayout rootLayout;
    private LinearLayout detailsLayout;
    /**
     * The display formatters follow the device locale, so their decimal separator may be a comma;
     * the csv ones are fixed to Locale.US.
     */
    private DecimalFormat wholeNumberFormat, oneDecimalFormat, twoDecimalFormat, csvOneDecimalFormat, csvTwoDecimalFormat;
    private String distanceUnitPref, speedUnitPref;
    private String distanceUnitLabel, speedUnitLabel;
    /**
     * Multiplier from km/h to the chosen distance unit per hour, left at 1 for km.
     */
    private float speedFactor;
    private boolean yardsAndMiles;
    private FirebaseAnalytics analytics;
    private InterstitialAdHelper interstitialAd;
    /**
     * Resolved once when the class loads; the export folder busRoutes sits directly under this
     * directory.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    private static final String busRoutesDir = externalStorageDir + "/busRoutes/";
    /**
     * Id of the highlighted period tab, or 0 while no tab has been highlighted yet.
     */
    private int selectedPeriodId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) {
            AppUtils.forceEnglish(this);
        }
        setContentView(R.layout.activity_stat);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        routeDb = new BusRouteDatabase(this);
        // Opened here and closed in onDestroy; every statistic and export query goes through this
        // connection.
        routeDb.open();

        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
        startTimeEdit = (EditText) findViewById(R.id.etStartTime);
        endTimeEdit = (EditText) findViewById(R.id.etEndTime);
        // The details stay hidden until runStat accepts a range.
        detailsLayout.setVisibility(View.GONE);
        findViewById(R.id.tvToday).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
        findViewById(R.id.tvYear).setOnClickListener(this);
        findViewById(R.id.tvAllOthers).setOnClickListener(this);
        startTimeEdit.setOnClickListener(this);
        endTimeEdit.setOnClickListener(this);
        findViewById(R.id.btnStat).setOnClickListener(this);
        findViewById(R.id.btnExport).setOnClickListener(this);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        wholeNumberFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        // The CSV export keeps a decimal point on every device language, so no number adds a column.
        csvOneDecimalFormat = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        csvTwoDecimalFormat = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));

        // Unit preferences are strings: distance "1" is metric, "2" miles and "3" nautical miles;
        // speed "2" selects pace, and any other value selects speed. Both default to "1".
        distanceUnitPref = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnitPref = AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        yardsAndMiles = AppUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles");
        Log.d("BusRoutes", "RLA:DistanceUnitValue=" + distanceUnitPref + ", SpeedUnitValue=" + speedUnitPref);

        // Example: with distance preference "2" the factor is 0.621371, so 100 km/h is shown as
        // 62.1 mi/h.
        speedFactor = 1.0f;
        distanceUnitLabel = "km";
        if ("2".equals(distanceUnitPref)) {
            speedFactor = 0.621371f;
            distanceUnitLabel = "mi";
        } else if ("3".equals(distanceUnitPref)) {
            speedFactor = 0.5399568f;
            distanceUnitLabel = "nm";
        }
        speedUnitLabel = "km/h";
        // Pace takes priority over the distance unit: with speed preference "2" the label stays
        // min/km even when distances are in miles, which matches the 60/speed formulas that ignore
        // speedFactor.
        if ("2".equals(speedUnitPref))
            speedUnitLabel = "min/km";
        else if ("2".equals(distanceUnitPref))
            speedUnitLabel = "mi/h";
        else if ("3".equals(distanceUnitPref))
            speedUnitLabel = "knot";

        interstitialAd = null;
        // The interstitial is created only when ads should show, which is why onStop checks it for
        // null.
        if (AppUtils.shouldShowAds(this)) {
            interstitialAd = new InterstitialAdHelper(this, 1.0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString("aid", AppUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent("Resume_Stat", bundle);

        // Simulates tapping Today, so the tab highlight, date fields and figures are reset on
        // every resume.
        findViewById(R.id.tvToday).performClick();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Shows the ad only when the activity is really closing, not when another screen covers
        // it.
        if (isFinishing() && interstitialAd!=null) {
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvToday:
                selectPeriodTab(R.id.tvToday);
                // Today: the range starts at local midnight today and ends at the next midnight.
                Calendar cal=Calendar.getInstance();
                clearTimeOfDay(cal);
                startTime = cal.getTimeInMillis();
                endTime = endOfTodayMillis();
                updateDateFields();
                runStat();
                break;
            case R.id.tvMonth:
                selectPeriodTab(R.id.tvMonth);
                Calendar cal2=Calendar.getInstance();
                // Month: the range starts on the first day of the current month at midnight.
                cal2.set(Calendar.DAY_OF_MONTH,1);
                clearTimeOfDay(cal2);
                startTime = cal2.getTimeInMillis();
                endTime = endOfTodayMillis();
                updateDateFields();
                runStat();
                break;
            case R.id.tvYear:
                selectPeriodTab(R.id.tvYear);
                Calendar cal3=Calendar.getInstance();
                // Year: the range starts on January 1 of the current year at midnight, and the end
                // is still the next midnight.
                cal3.set(Calendar.DAY_OF_MONTH,1);
                cal3.set(Calendar.MONTH,0);
                clearTimeOfDay(cal3);
                startTime = cal3.getTimeInMillis();
                endTime = endOfTodayMillis();
                updateDateFields();
                runStat();
                break;
            case R.id.tvAllOthers:
                selectPeriodTab(R.id.tvAllOthers);
                // Custom range: this only reveals the date row and hides the old figures; no
                // statistics run until the Stat button is pressed.
                findViewById(R.id.rlPeriod).setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                return;
            case R.id.etStartTime:
                // The picker opens on the field's current text, and the fragment is given the
                // field it should fill.
                showDatePicker(startTimeEdit, startTimeEdit.getText().toString());
                return;
            case R.id.etEndTime:
                Log.d("BusRoutes", "end time clicked---");
                showDatePicker(endTimeEdit, endTimeEdit.getText().toString());
                return;
            case R.id.btnStat:
                // Uses the current startTime and endTime fields; this class never parses the date
                // text back into them.
                runStat();
                break;
            case R.id.btnExport:
                // The file name is built from the formatted range, so exporting the same range
                // again overwrites the earlier file through FileWriter.
                String from = formatDate(startTime);
                String to = formatDate(endTime);
                File dir = new File(busRoutesDir);
                // mkdir creates only the last folder level and its result is not checked, so a
                // failure shows up only when the writer is opened.
                if (!dir.exists())
                    dir.mkdir();
                String path = busRoutesDir + getString(R.string.app_name) + "_" + from + "_" + to  + ".csv";
                FileWriter fileWriter;
                BufferedWriter writer;
                // If the file cannot be opened, the export stops before anything is written.
                try {
                    fileWriter = new FileWriter(path);
                    writer = new BufferedWriter(fileWriter);
                } catch (Exception e) {
                    Log.e("BusRoutes", "Exception:", e);
                    showMessage("write error1");
                    return;
                }
                try {
                    // The header has the same twelve columns that writeRouteRows puts on each
                    // line.
                    StringBuilder headerText = new StringBuilder(500);
                    headerText.append("No,").append(getString(R.string.date)).append(",").append(getString(R.string.from)).append(",").append(getString(R.string.to2));
                    headerText.append(",").append(getString(R.string.duration)).append(",").append(getString(R.string.distance));
                    headerText.append(",").append(getString(R.string.distance_unit)).append(",").append(getString(R.string.avg_speed));
                    headerText.append(",").append(getString(R.string.max_speed)).append(",").append(getString(R.string.hint_in));
                    headerText.append(",").append(getString(R.string.hint_out)).append(",").append(getString(R.string.hint_stations));
                    writer.write(headerText.toString());
                    writer.newLine();
                } catch (IOException e) {
                    Log.e("BusRoutes", "Exception:", e);
                    showMessage("write error2");
                }

                // Rows are written even if the header write failed, and writeRouteRows handles
                // errors for each line itself.
                writeRouteRows(writer);

                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("BusRoutes", "Exception:", e);
                    showMessage("write error4");
                }
                ((TextView)findViewById(R.id.tvExportFile)).setText(path);
                showMessage(getString(R.string.hint_succeed));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (routeDb!=null)
            routeDb.close();
    }

    /**
     * Moves the selected state to the tapped tab and leaves it unchanged when the same tab is
     * tapped again; the date row is shown only for the custom tab.
     */
    private void selectPeriodTab(int id) {
        if (selectedPeriodId!=id) {
            findViewById(id).setSelected(true);
            if (selectedPeriodId != 0)
                findViewById(selectedPeriodId).setSelected(false);
            selectedPeriodId = id;
        }
        findViewById(R.id.rlPeriod).setVisibility( id==R.id.tvAllOthers ? View.VISIBLE : View.GONE);
    }
    private void runStat() {
        detailsLayout.setVisibility(View.GONE);
        // Equal or reversed bounds leave the details hidden and show the error message instead of
        // querying.
        if (startTime >= endTime) {
            showMessage("Error od Date.");
            return;
        }
        detailsLayout.setVisibility(View.VISIBLE);
        Log.d("BusRoutes", "Do stat from "+ formatDate(startTime) + " to " + formatDate(endTime));
        showStatistics();
    }

    /**
     * Reads one aggregate map. The casts require distance and maxSpeed to be Float, duration Long
     * and the three counts Integer. The export path is cleared at the end because it belongs to an
     * earlier range.
     */
    private void showStatistics() {
        Map<String, Object> routeSummary = routeDb.getRouteSummary(startTime, endTime);
        float totalDistance = (Float) routeSummary.get("distance");
        float maxSpeed = (Float) routeSummary.get("maxSpeed");
        long duration = (Long) routeSummary.get("duration");
        int up = (Integer) routeSummary.get("up");
        int down = (Integer) routeSummary.get("down");
        int stations = (Integer) routeSummary.get("stations");
        showDistance(totalDistance);
        ((TextView)findViewById(R.id.tvTotalTime)).setText(AppUtils.formatHoursMinutesSeconds(duration));
        showSpeeds(maxSpeed, totalDistance, duration);
        ((TextView)findViewById(R.id.tvInOutNumber)).setText((up + " / " + down));
        ((TextView)findViewById(R.id.tvStationNumber)).setText(String.valueOf(stations));
        ((TextView)findViewById(R.id.tvExportFile)).setText("");
    }

    /**
     * Takes meters and picks the unit and precision by size. Metric examples: 650 shows as "650
     * m", 2500 as "2.50 km" and 12345 as "12.3 km".
     */
    private void showDistance(float totalDistance) {  //m
        if ("1".equals(distanceUnitPref)) { //m
            if (totalDistance < 1000) {
                ((TextView)findViewById(R.id.tvDistance)).setText(wholeNumberFormat.format(totalDistance));
                ((TextView)findViewById(R.id.tvDistanceUnit)).setText("m");
            }
            else if (totalDistance < 10000) {
                ((TextView)findViewById(R.id.tvDistance)).setText(twoDecimalFormat.format(totalDistance/1000));
                ((TextView)findViewById(R.id.tvDistanceUnit)).setText("km");
            }
            else {
                ((TextView)findViewById(R.id.tvDistance)).setText(oneDecimalFormat.format(totalDistance/1000));
                ((TextView)findViewById(R.id.tvDistanceUnit)).setText("km");
            }
        }
        else if ("2".equals(distanceUnitPref)) {
            // With yards enabled, distances under one mile (1609.34 m) show in yards, so 800 m ×
            // 1.0936133 gives about 875 yds; distances under ten miles use two decimals.
            if (yardsAndMiles) {
                if (totalDistance < 1609.340f) {
                    ((TextView)findViewById(R.id.tvDistance)).setText(wholeNumberFormat.format(totalDistance * 1.0936133f));
                    ((TextView)findViewById(R.id.tvDistanceUnit)).setText("yds");
                } else if (totalDistance < 16093.400f) {
                    ((TextView)findViewById(R.id.tvDistance)).setText(twoDecimalFormat.format(totalDistance/1000 * 0.621371f));
                    ((TextView)findViewById(R.id.tvDistanceUnit)).setText("mi");
                } else {
                    ((TextView)findViewById(R.id.tvDistance)).setText(oneDecimalFormat.format(totalDistance/1000 * 0.621371f));
                    ((TextView)findViewById(R.id.tvDistanceUnit)).setText("mi");
                }
            } else {
                // Without yards, short distances show as fractional miles, so 800 m gives 0.50 mi.
                if (totalDistance < 16093.400f) {
                    ((TextView)findViewById(R.id.tvDistance)).setText(twoDecimalFormat.format(totalDistance/1000 * 0.621371f));
                    ((TextView)findViewById(R.id.tvDistanceUnit)).setText("mi");
                } else {
                    ((TextView)findViewById(R.id.tvDistance)).setText(oneDecimalFormat.format(totalDistance/1000 * 0.621371f));
                    ((TextView)findViewById(R.id.tvDistanceUnit)).setText("mi");
                }
            }
        }
        else if ("3".equals(distanceUnitPref)) {
            // 18520 m is ten nautical miles; below that two decimals are used, so 5000 m gives
            // 2.70 nm.
            if (totalDistance < 18520.000f) {
                ((TextView)findViewById(R.id.tvDistance)).setText(twoDecimalFormat.format(totalDistance/1000 * 0.5399568f));
                ((TextView)findViewById(R.id.tvDistanceUnit)).setText("nm");
            } else {
                ((TextView)findViewById(R.id.tvDistance)).setText(oneDecimalFormat.format(totalDistance/1000 * 0.5399568f));
                ((TextView)findViewById(R.id.tvDistanceUnit)).setText("nm");
            }
        }
        else {
            ((TextView)findViewById(R.id.tvDistance)).setText("");
            ((TextView)findViewById(R.id.tvDistanceUnit)).setText("");
        }
    }
    /**
     * Max speed arrives in km/h from the summary, while the average is derived here from distance
     * and duration.
     */
    private void showSpeeds(float maxSpeed, float totalDistance, long duration) {
        ((TextView)findViewById(R.id.tvSpeedUnit1)).setText(speedUnitLabel);
        ((TextView)findViewById(R.id.tvSpeedUnit2)).setText(speedUnitLabel);
        if ("2".equals(speedUnitPref)) {
            // Pace is 60 divided by km/h, which grows without bound near zero, so near-zero speeds
            // show blank instead. Example: 24 km/h gives 2.5 min/km.
            if (maxSpeed < 0.0001f)
                ((TextView)findViewById(R.id.tvMaxSpeed)).setText( "");
            else
                ((TextView)findViewById(R.id.tvMaxSpeed)).setText(oneDecimalFormat.format(60/maxSpeed));
        }
        else {
            ((TextView) findViewById(R.id.tvMaxSpeed)).setText(oneDecimalFormat.format( maxSpeed * speedFactor ));
        }
        // No recorded time means no average, and this check also avoids dividing by zero.
        if (duration == 0)
            ((TextView)findViewById(R.id.tvAvgSpeed)).setText("-");
        else {
            // Meters times 3600 divided by milliseconds gives km/h: 12000 m in 1800000 ms gives
            // 24.0.
            float avgSpeed = totalDistance * 3600 / duration;  //km/h
            if ("2".equals(speedUnitPref)) {
                if (avgSpeed < 0.0001f)
                    ((TextView)findViewById(R.id.tvAvgSpeed)).setText( "");
                else
                    ((TextView)findViewById(R.id.tvAvgSpeed)).setText(oneDecimalFormat.format(60/avgSpeed));
            }
            else
                ((TextView)findViewById(R.id.tvAvgSpeed)).setText(oneDecimalFormat.format(avgSpeed * speedFactor));
        }
    }
    private void showMessage(String text) {
        Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).show();
    }
    /**
     * Writes one CSV line per route in the range and then a totals line; with no routes, nothing
     * follows the header. The totals add up durations, distances and counts, keep the highest max
     * speed, and compute the average from the totals instead of averaging the per-route averages.
     */
    private void writeRouteRows(BufferedWriter writer) {
        ArrayList<Map<String, Object>> rows = routeDb.getRouteSummaries(startTime, endTime);
        if (rows.size() <=0) return;
        float totalDistance = 0, maxSpeed = 0;
        long totalDuration = 0;
        int up = 0, down = 0, stations = 0, totalUp = 0, totalDown = 0, totalStations = 0;
        for (int i=0; i<rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            long dur = (Long)row.get("duration");
            totalDuration = totalDuration + dur;
            float dist = (Float)row.get("distance");
            totalDistance = totalDistance + dist;
            float ms = (Float)row.get("maxSpeed");
            if (ms>maxSpeed) maxSpeed = ms;
            // Timestamps are formatted to 19 characters: the first 10 are the date and characters
            // 11 to 18 are the clock time.
            String time1 = AppUtils.formatTimestamp((Long)row.get("startTime"), 19);
            String time2 = AppUtils.formatTimestamp((Long)row.get("endTime"), 19);
            // When a route ends on the day it started, the To column holds only the clock time;
            // otherwise it holds the full end timestamp.
            if (time1.substring(0, 10).equals(time2.substring(0, 10)))
                time2 = time2.substring(11, 19);
            up = (Integer)row.get("up");
            totalUp = totalUp + up;
            down = (Integer)row.get("down");
            totalDown = totalDown + down;
            stations = (Integer)row.get("stations");
            totalStations = totalStations + stations;
            StringBuilder line = new StringBuilder(1000);
            line.append(i + 1).append(",").append(time1.substring(0, 10)).append(",").append(time1.substring(11, 19)).append(",").append(time2);
            line.append(",").append(AppUtils.formatHoursMinutesSeconds(dur)).append(",").append(formatDistance(dist));
            // The per-route average comes from the stored averageSpeed, not from distance over
            // duration as in the totals line.
            line.append(",").append(distanceUnitLabel).append(",").append(formatSpeed((Float)row.get("averageSpeed")));
            line.append(",").append(formatSpeed(ms)).append(",").append(up);
            line.append(",").append(down).append(",").append(stations);
            writeLine(writer, line.toString());
        }
        StringBuilder last = new StringBuilder(1000);
        // Total goes in the No column, and the three empty fields skip date, from and to so the
        // later values line up with the header.
        last.append(getString(R.string.total)).append(",,,,").append(AppUtils.formatHoursMinutesSeconds(totalDuration)).append(",").append(formatDistance(totalDistance));
        last.append(",").append(distanceUnitLabel).append(",").append(totalDuration == 0 ? "-" : formatSpeed(totalDistance * 3600 / totalDuration)).append(",").append(formatSpeed(maxSpeed));
        last.append(",").append(totalUp).append(",").append(totalDown).append(",").append(totalStations);
        writeLine(writer, last.toString());
    }
    /**
     * An error on one line is reported, and the next line is still attempted.
     */
    private void writeLine(BufferedWriter writer, String line) {
        try {
            writer.write(line);
            writer.newLine();
        } catch (IOException e) {
            Log.e("BusRoutes", "Exception:", e);
            showMessage("write error3");
        }
    }

    private void showDatePicker(EditText editText, String currentDate) {
        DatePickerFragment dialog = DatePickerFragment.newInstance(currentDate);
        dialog.dateField = editText;
        dialog.show(getSupportFragmentManager(), "datePicker");
    }


    private void updateDateFields() {
        startTimeEdit.setText(formatDate(startTime));
        endTimeEdit.setText(formatDate(endTime));
    }
    private String formatDate(long millis) {
        return dateFormat.format(new Date(millis));
    }

    /**
     * Moves the calendar to local midnight of the day it already holds.
     */
    private static void clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Local midnight at the start of tomorrow; adding one DAY_OF_YEAR rolls over month and year
     * ends.
     */
    private static long endOfTodayMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        clearTimeOfDay(cal);
        return cal.getTimeInMillis();
    }

    /**
     * Returns speed text with the unit attached, so 24 km/h in miles becomes "14.9mi/h" and pace
     * mode gives "2.5min/km", or an empty string for a near-zero speed.
     */
    private String formatSpeed(float kmPerHour) {
        if ("2".equals(speedUnitPref)) {
            if (kmPerHour < 0.0001f)
                return "";
            return csvOneDecimalFormat.format(60/kmPerHour) + speedUnitLabel;
        }
        else
            return csvOneDecimalFormat.format(kmPerHour * speedFactor) + speedUnitLabel;
    }

    /**
     * Converts meters to the chosen unit with two decimals at every size, unlike the screen; an
     * unknown unit preference yields a single space.
     */
    private String formatDistance(float meters) {
        if ("1".equals(distanceUnitPref)) {
            return csvTwoDecimalFormat.format(meters / 1000);
        } else if ("2".equals(distanceUnitPref)) {
            return csvTwoDecimalFormat.format(meters / 1000 * 0.621371f);
        } else if ("3".equals(distanceUnitPref)) {
            return csvTwoDecimalFormat.format(meters / 1000 * 0.5399568f);
        }
        return " ";
    }
}
