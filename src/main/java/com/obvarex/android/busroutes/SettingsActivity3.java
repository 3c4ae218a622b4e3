/*
 * Hosts the app's settings screen: a header list from pref_headers that opens one of four
 * preference pages, each a nested fragment. The activity's onCreate fills static fields (context,
 * resources, prefs, label arrays, analytics handle, device id) that the static fragments and the
 * shared change listener read later, so it must run before any page is built. Each page passes its
 * preferences to bindPreferenceSummaryToValue, which attaches the shared listener and calls it
 * once with the stored value so the summary shows at once. The listener then turns raw stored
 * codes into readable summaries, writes some derived values back to preferences and logs analytics
 * for three toggles.
 */
package com.obvarex.android.busroutes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.util.List;

public class SettingsActivity3 extends AppCompatPreferenceActivity {

    /**
     * Distance unit code read from pref_distance_unit: "2" picks the feet/miles arrays and labels,
     * "3" the nm arrays on the voice page and nm/h for speed, and anything else falls back to
     * metres; the listener reads it for the altitude and max-speed units.
     */
    private static String distanceUnit;               //米或英里
    /**
     * Label arrays indexed by the listener: each stored code is mapped to a position in one of
     * these to build the summary text.
     */
    private static String [] distanceUnitEntries;
    private static String [] speedUnitEntries;
    private static String [] speedDisplayEntries;         //速度显示效果

    private static SharedPreferences prefs;
    static private String [] voiceFrequencyEntries;
    /**
     * Entries and values are matched by position, so entry i labels value i; the entries array is
     * swapped by unit while the values array stays the same.
     */
    private static String [] locationDistanceEntries;
    private static String [] locationDistanceValues;

    private static Context context;
    private static Resources resources;

    /**
     * Times each toggle's listener branch ran since its page was created; the first run comes from
     * binding, so only later runs count as user changes.
     */
    private static int groupTracksToggleCount;
    private static int globalTracksToggleCount;
    private static int alwaysEnglishToggleCount;

    private static String voiceFrequency;

    private static FirebaseAnalytics analytics;
    /**
     * Device id sent with each toggle analytics event as the "aid" parameter.
     */
    private static String aid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so the forced locale is in place before any header or page
        // text is inflated.
        if (MyApplication.alwaysEnglish) AppUtils.forceEnglish(this);

        // These statics are shared with the static fragments and the listener, which read context
        // and resources without null checks. They are set only here, before super.onCreate, which
        // creates the page that was open when the screen is restored after the process was killed.
        context = this;
        resources = getResources();

        analytics = FirebaseAnalytics.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Set up front, so whoever started this screen gets RESULT_OK however the user leaves it.
        setResult(Activity.RESULT_OK);

        distanceUnitEntries = resources.getStringArray(R.array.distance_unit);
        speedUnitEntries = resources.getStringArray(R.array.speed_unit);
        speedDisplayEntries = resources.getStringArray(R.array.speed_display_entry);
        voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);      //默認配置中全部以米爲單位
        // Starts with the metre labels; LocationPreferenceFragment replaces it when the unit is
        // feet.
        locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
        locationDistanceValues = resources.getStringArray(R.array.location_distance_interval_value);

        //set analytics
        aid = AppUtils.getDeviceId(this);

        super.onCreate(savedInstanceState);
        // The bar comes from the AppCompat delegate, and may be null if the theme has none, hence
        // the check.
        ActionBar actionBar = super.getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the screen and goes back to the caller.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Builds the header list; each header in the XML names one of the fragment classes allowed
        // in isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity calls this before building a fragment named in its launch intent; any
        // class name not listed here is refused, so a new page class has to be added to this list.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || LocationPreferenceFragment.class.getName().equals(fragmentName)
                || TrackMarkerPreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferenceFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Reset before binding: each bind call below runs the listener once, which brings
            // every toggle count to 1 without a toast; the user's first change makes it 2 and
            // shows the re-enter toast.
            groupTracksToggleCount = 0;
            globalTracksToggleCount = 0;
            alwaysEnglishToggleCount = 0;

            // Binding also fires each toggle's analytics event once with the stored value, even
            // before the user changes anything.
            bindPreferenceSummaryToValue(findPreference("pref_always_english"));
            bindPreferenceSummaryToValue(findPreference("pref_group_tracks_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_global_tracks_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_latitude_longitude_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_distance_unit"));
            bindPreferenceSummaryToValue(findPreference("pref_yards_and_miles"));
            bindPreferenceSummaryToValue(findPreference("pref_speed_unit"));
            bindPreferenceSummaryToValue(findPreference("pref_nickname_by_aid"));
            bindPreferenceSummaryToValue(findPreference("pref_dcim_in_photo_path"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a page starts a new settings activity on the header list rather than
                // popping this page off.
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LocationPreferenceFragment extends PreferenceFragment {
        private ListPreference locationDistancePref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location);
            setHasOptionsMenu(true);
            // Falls back to the activity's defaults when the static is null; distanceUnit defaults
            // to "1", the metre case.
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            distanceUnit = prefs.getString("pref_distance_unit", "1");

            //按距离单位选择定位距离间隔的显示项
            locationDistancePref = (ListPreference) findPreference("pref_location_distance_interval");
            // The static array and the list entries are changed together, so the summary from the
            // listener matches the text shown in the dialog. This has to come before the bind call
            // below, because binding builds the summary from locationDistanceEntries.
            if ("1".equals(distanceUnit)) {
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
                locationDistancePref.setEntries(R.array.location_distance_interval_entry_meter);
            }else if ("2".equals(distanceUnit)){
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_feet);
                locationDistancePref.setEntries(R.array.location_distance_interval_entry_feet);
            }else {
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
                locationDistancePref.setEntries(R.array.location_distance_interval_entry_meter);
            }

            bindPreferenceSummaryToValue(findPreference("pref_location_interval_foreground"));
            bindPreferenceSummaryToValue(findPreference("pref_location_interval_background"));
            bindPreferenceSummaryToValue(findPreference("pref_location_distance_interval"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Done in onStart rather than onCreate so the summary follows changes made in system
            // settings while this page was in the background.
            Preference locationMode = findPreference("pref_location_mode");
            String sLocationMode = getLocationModeLabel();
            locationMode.setSummary(sLocationMode);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TrackMarkerPreferenceFragment extends PreferenceFragment {
        private ListPreference voiceFrequencyPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_track_marker);
            setHasOptionsMenu(true);
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context);
            distanceUnit = prefs.getString("pref_distance_unit", "1");

            voiceFrequencyPref = (ListPreference) findPreference("pref_voice_frequency");
            // Same pattern as the location page but with a third case: "3" picks the nautical-mile
            // labels. getVoiceFrequencyLabel indexes voiceFrequencyEntries, so it must be set
            // before the bind call.
            if ("1".equals(distanceUnit)) {
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry);
            }else if ("2".equals(distanceUnit)){
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry_miles);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry_miles);
            }else if ("3".equals(distanceUnit)){
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry_nm);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry_nm);
            }else {
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry);
            }
            /** voice_frequency */
            voiceFrequency = AppUtils.getDefaultPrefString(context, "pref_voice_frequency", "0");

            bindPreferenceSummaryToValue(findPreference("pref_route_line_width"));
            bindPreferenceSummaryToValue(findPreference("pref_route_display_number"));
            bindPreferenceSummaryToValue(findPreference("pref_speed_display_when_replay"));
            bindPreferenceSummaryToValue(findPreference("pref_voice_frequency"));
            bindPreferenceSummaryToValue(findPreference("pref_max_speed_threshold"));
            bindPreferenceSummaryToValue(findPreference("pref_altitude_calibration"));
            bindPreferenceSummaryToValue(findPreference("pref_marker_display_days_new"));
            bindPreferenceSummaryToValue(findPreference("pref_auto_save_route_when_stopped"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);
            // pref_sync_to_google_drive is bound as a boolean, but the listener has no branch for
            // its key, so the call only attaches the listener and returns true.
            bindPreferenceSummaryToValue(findPreference("pref_sync_to_google_drive"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        /**
         * 注意：onPreferenceChange() 在 Preference 值变化的时候调用，而 onSharedPreferenceChanged() 在 SharedPreferences 落实存储的时候才调用
         * 此函数中不能使用 getPrefString() 之类的函数，因为它们读不到最新的值！
         *
         * 对于无须特别处理的哪些，可以完全不写代码!
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            boolean blDcimInPhotoPath;

            // Trimmed string form of the new value; for boolean preferences it is "true"/"false",
            // and the boolean branches cast value itself instead.
            String stringValue = value.toString().trim();
            String key = preference.getKey();

            if (key.equals("pref_distance_unit")) {
                distanceUnit = stringValue;

                String sDistanceLabel;
                // Codes map to positions: "2" gives entry 1, "3" gives entry 2, and "1" or
                // anything unknown gives entry 0.
                if ("2".equals(stringValue)) sDistanceLabel = distanceUnitEntries[1];
                else if ("3".equals(stringValue)) sDistanceLabel = distanceUnitEntries[2];
                else sDistanceLabel = distanceUnitEntries[0];

                preference.setSummary(sDistanceLabel);
            } else if (key.equals("pref_speed_unit")) {
                String sSpeedLabel;
                if ("2".equals(stringValue)) sSpeedLabel = speedUnitEntries[1];
                else  sSpeedLabel = speedUnitEntries[0];

                preference.setSummary(sSpeedLabel);
            } else if (key.equals("pref_location_interval_foreground")) {
                // Summary is the raw number plus the localized word for seconds, e.g. "3" shows as
                // "3 " followed by that word.
                preference.setSummary(stringValue + " " + context.getString(R.string.second));
            } else if (key.equals("pref_location_interval_background")) {
                preference.setSummary(stringValue + " " + context.getString(R.string.second));
            } else if (key.equals("pref_location_distance_interval")) {
                int entryValue = -1;
                // Linear search for the stored value among the value strings; e.g. if "5" sits at
                // position 2, the summary is entry 2 of the current unit's label array. A value
                // not found, or a position past the end of the entries, falls back to entry 0.
                for (int i =0;i<locationDistanceValues.length;i++){
                    if (stringValue.equals(locationDistanceValues[i])) {
                        entryValue = i;
                        break;
                    }
                }
                String sDistanceIntervalLabel;
                if (entryValue >=0 && entryValue <=locationDistanceEntries.length-1) sDistanceIntervalLabel = locationDistanceEntries[entryValue];
                else sDistanceIntervalLabel = locationDistanceEntries[0];

                preference.setSummary(sDistanceIntervalLabel);
            } else if (key.equals("pref_route_line_width")) {
                preference.setSummary(stringValue);
            } else if (key.equals("pref_speed_display_when_replay")) {
                String sSpeedDisplayLabel;
                // Only "0" selects entry 0; "1" and any other value show entry 1.
                switch (stringValue){
                    case "0":
                        sSpeedDisplayLabel=speedDisplayEntries[0];
                        break;
                    case "1":
                        sSpeedDisplayLabel=speedDisplayEntries[1];
                        break;
                    default:
                        sSpeedDisplayLabel=speedDisplayEntries[1];
                        break;
                }
                preference.setSummary(sSpeedDisplayLabel);
            } else if (key.equals("pref_voice_frequency")) {
                // A nonzero choice is also kept in pref_voice_frequency_old, so "0" never replaces
                // the last nonzero choice there.
                if (!stringValue.equals("0")) AppUtils.setPrefString(context, "pref_voice_frequency_old", stringValue);
                preference.setSummary(getVoiceFrequencyLabel(stringValue));
                // Any change, including the call from binding, records the current time, copies
                // the current ROUTE_DISTANCE float and resets the spoken count to 0. The comment
                // above this method explains why these writes use other keys and not the one being
                // changed.
                AppUtils.setPrefLong(context, "pref_voice_frequency_setting_time", System.currentTimeMillis());
                AppUtils.setPrefFloat(context, "pref_voice_frequency_setting_distance", AppUtils.getPrefFloat(context, "ROUTE_DISTANCE", 0f));
                AppUtils.setPrefInt(context, "pref_voice_speak_times", 0);
            } else if (key.equals("pref_route_display_number")) {
                // An empty value shows 300, the same number bindPreferenceSummaryToValue uses as
                // this key's default.
                if ("".equals(stringValue)) preference.setSummary("300");
                else preference.setSummary(stringValue);
            } else if (key.equals("pref_marker_display_days_new")) {
                if ("".equals(stringValue)) preference.setSummary("1000 " + context.getString(R.string.day));
                else preference.setSummary(stringValue + " " + context.getString(R.string.day));
            } else if (key.equals("pref_altitude_calibration")) {
                String sUnit = "meters";
                if ("2".equals(distanceUnit)) sUnit = "feet";

                // Empty input counts as zero; Float.parseFloat ignores the trailing space, so it
                // parses to 0.
                if ("".equals(stringValue)) stringValue = "0 ";
                preference.setSummary(stringValue + " " + sUnit);

                float fAltitudeCalibration = 0;
                // A value that does not parse leaves the calibration at 0 and throws nothing.
                try{
                    fAltitudeCalibration = Float.parseFloat(stringValue);
                }catch (Exception e){}
                // The calibration is kept in metres: with unit "2", an entry of 100 feet becomes
                // 100 / 3.28084 ≈ 30.48 before it is written.
                if ("2".equals(distanceUnit)) fAltitudeCalibration = fAltitudeCalibration / 3.28084f;   // 1m : 3.28084foot = x : y  (float 有效位数足够)
                AppUtils.setPrefFloat(context, "pref_altitude_calibration", fAltitudeCalibration);   //特别记录转换处理过的值（总以米为基本单位存储）
            } else if (key.equals("pref_max_speed_threshold")) {
                String sUnit = "km/h";
                // The label follows the unit, but only "2" is converted below: 50 mph becomes 50 /
                // 0.621371 ≈ 80.47 km/h; with "3" the number is stored as entered, while the
                // summary says nm/h.
                if ("2".equals(distanceUnit)) sUnit = "mph";
                else if ("3".equals(distanceUnit)) sUnit = "nm/h";
                // An empty value shows and parses as 80, the default bindPreferenceSummaryToValue
                // passes for this key.
                if ("".equals(stringValue)) stringValue = "80 ";
                preference.setSummary(stringValue + " " + sUnit);

                float fMaxSpeedThreshold = 0;
                try{
                    fMaxSpeedThreshold = Float.parseFloat(stringValue);
                }catch (Exception e){}
                if ("2".equals(distanceUnit)) fMaxSpeedThreshold = fMaxSpeedThreshold / 0.621371f;   //公里/小时 : 英里/小时 = x : y
                AppUtils.setPrefFloat(context, "pref_max_speed_threshold", fMaxSpeedThreshold);   //特别记录转换处理过的值
            } else if (key.equals("pref_nickname_by_aid")) {
                String nickname = stringValue;
                // An empty nickname shows the hint string instead of a blank summary.
                if (!"".equals(nickname)) preference.setSummary(nickname);
                else preference.setSummary(R.string.nickname_summary);
            } else if (key.equals("pref_group_tracks_allowed")) {
                // The cast needs a Boolean; bindPreferenceSummaryToValue passes getBoolean results
                // for these keys and the framework passes the checkbox state.
                Boolean blGroupTracksAllowed = (Boolean) value;
                preference.setSummary(blGroupTracksAllowed ? R.string.yes : R.string.no);

                groupTracksToggleCount++;
                // The toast appears only from the second run on, i.e. on user changes, not on the
                // first call made by binding.
                if (groupTracksToggleCount > 1) ToastHelper.showToast(context, R.string.reenter);
                // Event name depends on the new state; the params carry the device id and the
                // current time in milliseconds.
                String event = blGroupTracksAllowed? "Preserve_group_tracks" : "Discard_group_tracks";
                Bundle params = new Bundle();
                params.putString("aid", aid);
                params.putLong("time", System.currentTimeMillis());
                analytics.logEvent(event, params);
            } else if (key.equals("pref_global_tracks_allowed")) {
                Boolean blGlobalTracksAllowed = (Boolean) value;
                preference.setSummary(blGlobalTracksAllowed ? R.string.yes : R.string.no);

                globalTracksToggleCount++;
                if (globalTracksToggleCount > 1) ToastHelper.showToast(context, R.string.reenter);

                String event = blGlobalTracksAllowed? "Preserve_global_tracks" : "Discard_global_tracks";
                Bundle params = new Bundle();
                params.putString("aid", aid);
                params.putLong("time", System.currentTimeMillis());
                analytics.logEvent(event, params);
            } else if (key.equals("pref_always_english")) {
                Boolean blAlwaysEnglish = (Boolean) value;
                preference.setSummary(blAlwaysEnglish ? R.string.yes : R.string.no);

                alwaysEnglishToggleCount++;
                if (alwaysEnglishToggleCount > 1) ToastHelper.showToast(context, R.string.reenter);

                String event = blAlwaysEnglish? "Always_english" : "Always_country_language";
                Bundle params = new Bundle();
                params.putString("aid", aid);
                params.putLong("time", System.currentTimeMillis());
                analytics.logEvent(event, params);
            } else if (key.equals("pref_dcim_in_photo_path")) {
                blDcimInPhotoPath = (Boolean) value;
                preference.setSummary(blDcimInPhotoPath ? R.string.yes : R.string.no);
                //Pass Back
                MyApplication.dcimInPhotoPath = blDcimInPhotoPath;
                Log.d("BusRoutes", "blDcimInPhotoPath =" + MyApplication.dcimInPhotoPath);
            } else if (key.equals("pref_latitude_longitude_allowed")) {
                preference.setSummary(((Boolean) value) ? R.string.yes : R.string.no);
            } else if (key.equals("pref_yards_and_miles")) {
                // The off state shows the only-miles string rather than "no".
                preference.setSummary(((Boolean) value) ? R.string.yes : R.string.only_miles);
            } else if ((key.equals("pref_auto_save_route_when_stopped"))) {
                preference.setSummary(((Boolean) value) ? R.string.yes : R.string.no);
            }

            // Returning true lets the framework store every new value; no change is refused.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.

     * @see #preferenceChangeListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // The listener is shared by all bound preferences and picks its branch by key, so a key
        // with no branch just gets stored with no summary.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        String key = preference.getKey();

        /**
         * 运行 preferenceChangeListener.onPreferenceChange() 为每个 Preference 设置 Summary
         */
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

        // Boolean keys are read with getBoolean and default false, so the listener's casts to
        // Boolean hold.
        if (key.equals("pref_group_tracks_allowed")) {
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getBoolean(preference.getKey(), false));
        } else if (key.equals("pref_global_tracks_allowed")) {
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getBoolean(preference.getKey(), false));
        } else if (key.equals("pref_always_english")) {
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getBoolean(preference.getKey(), false));
        } else if (key.equals("pref_dcim_in_photo_path")) {
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getBoolean(preference.getKey(), false));
        } else if ((key.equals("pref_latitude_longitude_allowed")) || (key.equals("pref_yards_and_miles")) || (key.equals("pref_sync_to_google_drive")) || (key.equals("pref_auto_save_route_when_stopped"))) {
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getBoolean(preference.getKey(), false));
        } else {
            // String keys get per-key defaults that match what the listener treats as the normal
            // case, e.g. "0" for voice frequency, which maps to label 0; keys not listed, such as
            // the nickname, default to "", which the nickname branch turns into the hint text.
            String defaultValue = "";
            if (key.equals("pref_distance_unit")) defaultValue= "1";
            else if (key.equals("pref_speed_unit")) defaultValue= "1";
            else if (key.equals("pref_location_interval_foreground")) defaultValue= "1";
            else if (key.equals("pref_location_interval_background")) defaultValue= "3";
            else if (key.equals("pref_location_distance_interval")) defaultValue= "5";
            else if (key.equals("pref_route_line_width")) defaultValue= "18";
            else if (key.equals("pref_voice_frequency")) defaultValue= "0";
            else if (key.equals("pref_route_display_number")) defaultValue= "300";
            else if (key.equals("pref_marker_display_days_new")) defaultValue= "1000";
            else if (key.equals("pref_altitude_calibration")) defaultValue= "0";
            else if (key.equals("pref_max_speed_threshold")) defaultValue= "80";

            // The listener runs here right away, so the summary shows when the page opens, not
            // only after the first change.
            preferenceChangeListener.onPreferenceChange(preference, sharedPreferences.getString(preference.getKey(), defaultValue));
        }
    }

    //超大屏幕时使用多窗格
    @Override
    public boolean onIsMultiPane() {
        // Headers and the open page are shown side by side only when the screen size class is
        // XLARGE.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Uses the stored value as an index into the current unit's labels: "2" shows entry 2 if the
     * array is long enough.
     */
    private static String getVoiceFrequencyLabel (String frequency){

        int indexFrequency = -1;
        try{
            indexFrequency = Integer.parseInt(frequency);
        }catch (Exception e){}
        // A value that does not parse stays -1, so it falls into the else branch like an
        // out-of-range index and shows entry 0.
        if (indexFrequency >= 0 && indexFrequency <= voiceFrequencyEntries.length-1) return voiceFrequencyEntries[indexFrequency];
        else return voiceFrequencyEntries[0]; //缺省值
    }


    private static String getLocationModeLabel() {
        // LOCATION_MODE exists from KitKat on; older systems get an empty summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // If the setting is missing, the exception is logged and the mode stays OFF, so
                // the "location off" label is shown.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            }catch (Settings.SettingNotFoundException e){
                e.printStackTrace();
            }
            switch (locationMode) {
                case Settings.Secure.LOCATION_MODE_OFF:
                    return context.getString(R.string.location_off);
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    return context.getString(R.string.device_only);
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    return context.getString(R.string.battery_saving);
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    return context.getString(R.string.high_accuracy);
                // A mode value not listed above gives an empty summary.
                default:
                    return "";
            }
        } else {
            return "";
        }
    }
}
