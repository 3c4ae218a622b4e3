// Stand-in for Google Play services' com.google.android.gms.drive.DriveResource.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
