/*
 * Opens the settings, help, other-apps and feedback screens the way the route list's menu starts
 * them. It then checks what each screen does with stored preferences, its lists, the intents it
 * starts and the server's replies. fromListsMenu captures the intent the menu starts and destroys
 * the list screen before returning it. The feedback tests point pref_server_url at a local
 * RouteServer, an unused port or a missing page, and use sendFeedback to tap send and wait for a
 * new alert dialog.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obvarex.android.busroutes.entrance.RouteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import server.RouteServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen the route lists' menu item opens, as the app starts it. */
    Intent fromListsMenu(int item) {
        // Storage permission is granted before the list screen is set up.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<RouteListActivity> screen = Robolectric.buildActivity(RouteListActivity.class).setup();
        shadowOf(screen.get()).clickMenuItem(item);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();   // closes its database for the next test
        return next;
    }

    @Test
    public void trackSettingsStoreConvertedValuesAndResetVoiceCount() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_distance_unit", "2")
                .putString("pref_altitude_calibration", "100").putString("pref_max_speed_threshold", "50").commit();
        AppUtils.setPrefFloat(app, "ROUTE_DISTANCE", 1234f);
        AppUtils.setPrefInt(app, "pref_voice_speak_times", 7);
        Intent intent = fromListsMenu(R.id.miSetting).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                SettingsActivity3.TrackMarkerPreferenceFragment.class.getName());
        Robolectric.buildActivity(SettingsActivity3.class, intent).setup();
        // Opening the track and marker page rewrites the stored strings as floats divided by
        // 3.28084 and 0.621371: 100 becomes about 30.48 and 50 about 80.47.
        assertEquals(100 / 3.28084f, AppUtils.getPrefFloat(app, "pref_altitude_calibration", 0), 0.01);
        assertEquals(50 / 0.621371f, AppUtils.getPrefFloat(app, "pref_max_speed_threshold", 0), 0.01);
        // The voice count drops from 7 to 0, and the voice distance setting takes the stored route
        // distance, 1234.
        assertEquals(0, AppUtils.getPrefInt(app, "pref_voice_speak_times", -1));
        assertEquals(1234f, AppUtils.getPrefFloat(app, "pref_voice_frequency_setting_distance", 0), 0);

        // The process is killed while a page is open: a new process (statics unset) restores the page.
        for (Class<?> page : new Class<?>[]{SettingsActivity3.TrackMarkerPreferenceFragment.class, SettingsActivity3.LocationPreferenceFragment.class}) {
            // Each page is built, its state is saved into a bundle and the activity is torn down,
            // as the system does before it kills the process.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
            Bundle saved = new Bundle();
            Robolectric.buildActivity(SettingsActivity3.class, intent).setup().saveInstanceState(saved).pause().stop().destroy();
            for (Field f : SettingsActivity3.class.getDeclaredFields()) {
                // Clears every static object field of SettingsActivity3, as a new process would
                // have them, except fields typed OnPreferenceChangeListener, which stay set.
                if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.getType() != Preference.OnPreferenceChangeListener.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
            // Created again from the saved bundle, the activity must still hold a fragment of the
            // page that was open.
            SettingsActivity3 restored = Robolectric.buildActivity(SettingsActivity3.class, intent).setup(saved).get();
            assertTrue(restored.getFragmentManager().getFragments().stream().anyMatch(page::isInstance));
        }
    }

    @Test
    public void helpShowsSevenGroupsEndingWithTheVersion() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, fromListsMenu(R.id.miHelp)).setup().get();
        ExpandableListView list = help.findViewById(R.id.elvHelp);
        // Seven groups; the last, at index 6, holds the version string in its first child.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.getExpandableListAdapter().getChild(6, 0).toString().contains(help.getString(R.string.app_version)));
    }

    @Test
    public void otherAppsCardExpandsAndDownloadOpensTheStore() {
        AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class, fromListsMenu(R.id.miDownload)).setup().get();
        View card = apps.findViewById(R.id.incGpsTracker);
        // Tapping the card expands it, making its main section visible.
        card.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.llMain).getVisibility());
        card.findViewById(R.id.tvDownload).performClick();
        Intent next = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The download link starts a view intent whose data ends with the app's id on the store.
        assertTrue(next.getDataString().endsWith("id=com.obvarex.android.gpsTracker"));

        // With the zh-rCN qualifier, the same tap starts a direct download of the installer file
        // instead of the store page.
        RuntimeEnvironment.setQualifiers("zh-rCN");   // the installer itself, over https
        apps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
        apps.findViewById(R.id.incGpsTracker).findViewById(R.id.tvDownload).performClick();
        assertEquals("https://www.apps.example/downloads/gpsTrackerBd.apk", shadowOf(apps).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyFeedbackIsRefused() {
        FeedbackActivity2 feedback = Robolectric.buildActivity(FeedbackActivity2.class, fromListsMenu(R.id.miFeedback)).setup().get();
        feedback.findViewById(R.id.btnSend).performClick();
        // Sending with no text shows the emptyFeedback toast and leaves the send button enabled.
        assertEquals(feedback.getString(R.string.emptyFeedback), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.findViewById(R.id.btnSend).isEnabled());
    }

    /** Opens the feedback screen, sends a text and waits for a dialog other than the one given. */
    private static FeedbackActivity2 sendFeedback(AlertDialog before) throws Exception {
        FeedbackActivity2 feedback = Robolectric.buildActivity(FeedbackActivity2.class).setup().get();
        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("Works well");
        feedback.findViewById(R.id.btnSend).performClick();
        // Waits up to 100 × 50 ms, about five seconds, idling the main looper each time so the
        // reply posted to it can show its dialog; it returns even if no dialog came and leaves the
        // check to the caller.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return feedback;
    }

    @Test
    public void feedbackIsSentToTheFeedbackPageAndSuccessClosesTheScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        // Passing null as the old dialog means any dialog ends the wait.
        FeedbackActivity2 feedback = sendFeedback(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.feedbackSuccess), shadowOf(dialog).getMessage().toString());
        // OK on the success dialog closes the feedback screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aFeedbackNotTakenLetsTheUserSendAgainAndALeftScreenShowsNothing() throws Exception {
        String server = "http://127.0.0.1:" + RouteServer.start(0) + "/";
        AlertDialog shown = null;
        // no server at all, then a page that answers 404
        for (String url : new String[]{"http://127.0.0.1:1/", server + "gone/"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_url", url).commit();
            FeedbackActivity2 feedback = sendFeedback(shown);
            AlertDialog last = shown;
            shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shown != null && shown != last);
            assertEquals(feedback.getString(R.string.feedbackFail), shadowOf(shown).getMessage().toString());
            shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After OK on the failure dialog the send button is enabled again, so the text can be
            // sent once more.
            assertTrue(feedback.findViewById(R.id.btnSend).isEnabled());
        }

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_url", server).commit();
        ActivityController<FeedbackActivity2> left = Robolectric.buildActivity(FeedbackActivity2.class).setup();
        ((EditText) left.get().findViewById(R.id.etFeedback)).setText("Works well");
        left.get().findViewById(R.id.btnSend).performClick();
        left.pause().stop().destroy();   // the user goes back before the reply
        // The reply arrives after the screen is gone; a second of idling must bring no new dialog,
        // so the latest one is still the last failure dialog.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
    }
}
