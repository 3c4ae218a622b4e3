/*
 * Gates entry to the app on fine-location and external-storage write permissions, and opens
 * MainActivity4 once both are held. onCreate checks both permissions and treats devices below API
 * 23 as already granted. If both are held it forwards at once; otherwise it shows a privacy panel,
 * and a single OK button advances `step`. The first tap reveals the permission explanation, and
 * the second requests only the missing permissions. onRequestPermissionsResult updates the shared
 * flags: if either is still false, an alert closes the activity when dismissed, otherwise
 * MainActivity4 starts.
 */
package com.obvarex.android.busroutes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvarex.android.busroutes.record.MainActivity4;

public class PermissionActivity extends AppCompatActivity {

	/**
	 * Held so the alert built in onRequestPermissionsResult gets this Activity as its context.
	 */
	private Context context;
    /**
     * Set in onCreate, updated from permission results; MainActivity4 is launched only when both
     * this and locationGranted are true.
     */
    private boolean storageGranted;
    private boolean locationGranted;
    private final int storageRequestCode = 22;  // Request code for a storage-only permission request
    private final int permissionRequestCode = 23;  // The request code used in requestPermissions()
    /**
     * Button state: 0 shows the privacy panel, 1 shows the permission panel, 2 means a request was
     * sent, and later taps fall to default and do nothing.
     */
    private int step;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BusRoutes", "Permission: onCreate()---");
        super.onCreate(savedInstanceState);

        context = this;

        storageGranted = locationGranted = false;
        // Runtime permissions exist only from API 23, so on older devices both flags are simply
        // set true and the activity forwards immediately.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
            }
        } else {
            locationGranted = true;
            storageGranted = true;
        }

        // The return keeps a finishing activity from inflating its layout or wiring the button.
        if (locationGranted && storageGranted){
            Intent i = new Intent(this, MainActivity4.class); // start main activity
            startActivity(i);
            finish();   // finish self
            Log.d("BusRoutes", "PermissionActivity will finish---");
            return;
        }

        setContentView(R.layout.activity_permission);
        findViewById(R.id.llPrivacy).setVisibility(View.VISIBLE);
        findViewById(R.id.llPermission).setVisibility(View.GONE);
        findViewById(R.id.llProgress).setVisibility(View.GONE);
        step = 0;
        findViewById(R.id.btnOk).setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (step){
                        case 0:{
                            step = 1;
                            findViewById(R.id.llPrivacy).setVisibility(View.GONE);
                            findViewById(R.id.llPermission).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.btnOk)).setText(R.string.button_understand);
                            ((TextView)findViewById(R.id.btnOk)).setTextColor(getResources().getColor(R.color.statusbar_background));
                            break;
                        }
                        case 1:{

                            step = 2;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                                String[] permissions;
                                // Only missing permissions are requested: with location held and
                                // storage missing the array is just WRITE_EXTERNAL_STORAGE, with
                                // neither it holds both in that order; if both are held the tap
                                // ends here with step already at 2.
                                if (locationGranted) {
                                    if (storageGranted) return;
                                    // 此步才能申请权限
                                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                } else {
                                    if (storageGranted) {
                                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                                    } else {
                                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    }
                                }
                                // The answer comes back through onRequestPermissionsResult under
                                // permissionRequestCode.
                                requestPermissions(permissions, permissionRequestCode);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        );
    }

    @Override
    public void onPause(){
        super.onPause();    // Always call the superclass method first
        Log.d("BusRoutes", "Permission:onPause---");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("BusRoutes", "Permission:onStop---");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("BusRoutes", "Permission:onDestroy---");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("BusRoutes", "Permission:onRequestPermissionsResult---");
        // If request is cancelled, the result arrays are empty.
        if (grantResults == null || grantResults.length == 0) return;

        // storageRequestCode reads only grantResults[0], while permissionRequestCode matches each
        // entry by name, since the request may hold one or two permissions.
        switch (requestCode){
            case storageRequestCode: {
                // If request is granted, grantResult array contains PackageManager.PERMISSION_GRANTED
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) storageGranted = true;
                break;
            }
            case permissionRequestCode:{
                // If request is granted, grantResult array contains PackageManager.PERMISSION_GRANTED
                for(int i = 0; i < permissions.length; i++){
                    if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // Location is set from the result either way, while storage below can
                            // only change to true.
                            locationGranted = false;
                        } else {
                            locationGranted = true;
                        }
                    } else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) storageGranted = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Either flag still false shows one alert with both hints; dismissing it by OK or
        // otherwise finishes the activity without starting MainActivity4.
        if (!storageGranted || !locationGranted){
            AlertDialog ad = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(
                    getString(R.string.location_permission_denied_hint) + "\n\n" +
                    getString(R.string.storage_permission_denied_hint) + "\n"
                    ).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){ }
                    }).create();
            ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.e("BusRoutes", "storage permission or location permission is not granted ---");
                    finish();
                }
            });
            ad.show();
        } else {
            // Hint and button are hidden so no second request can be sent while the progress panel
            // shows and MainActivity4 starts.
            findViewById(R.id.flHint).setVisibility(View.GONE);
            findViewById(R.id.btnOk).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
            Intent i = new Intent(this, MainActivity4.class);
            startActivity(i);
            finish();
        }
    }
}
