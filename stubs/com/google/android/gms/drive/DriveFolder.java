// Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
