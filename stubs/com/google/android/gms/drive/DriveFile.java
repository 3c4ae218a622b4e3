// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
}
