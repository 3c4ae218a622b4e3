/*
 * Drives the app's start the way a device would. With both permissions already granted,
 * PermissionActivity starts MainActivity4 and finishes during its own setup. The test then builds
 * MainActivity4 from that very intent, lays its decor view out at 480×800, walks the tree to
 * collect the visible texts and draws it into a bitmap saved as PNG. The second test refuses
 * location and expects a dialog, after which the gate finishes.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as on a device: PermissionActivity hands over to MainActivity4, whose visible texts are
 * printed and whose screen is written as a PNG (-Dshot=..., default target/main-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front leaves the gate nothing to ask, so it hands over at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity4.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // The screen is built from the intent the gate started, so it gets whatever extras the
        // gate passed on.
        Activity main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
        // Running the posted tasks first fills in views that are set through messages before
        // anything is measured.
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        // Measuring and laying out at exactly 480×800 makes the drawn view match the bitmap
        // created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen shows:" + texts);
        // Only the map tab title is asserted; the rest of the texts is just printed.
        assertTrue(texts.toString().contains(main.getString(R.string.tab_map)));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode this draw produces real pixels, not a blank bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If its directory is missing,
        // FileOutputStream throws and the test fails.
        File shot = new File(System.getProperty("shot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    @Test
    public void refusedPermissionShowsItsDialogAndFinishes() {
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        gate.findViewById(R.id.btnOk).performClick();
        gate.findViewById(R.id.btnOk).performClick();
        String[] asked = shadowOf(gate).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Location is denied and the second permission granted. The location denial alone must
        // bring up the dialog.
        gate.onRequestPermissionsResult(23, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The dialog's dismissal is handled through the main looper, so the looper is idled before
        // the finishing check.
        ShadowLooper.idleMainLooper();
        assertTrue(gate.isFinishing());
    }

    /**
     * Walks depth-first and appends each non-empty TextView (buttons included) as " [text]". A
     * hidden view stops the walk for its whole subtree, since none of its children can be shown.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
