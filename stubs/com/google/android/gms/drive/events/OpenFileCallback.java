// Stand-in for Google Play services' com.google.android.gms.drive.events.OpenFileCallback: what DriveResourceClient.openFile reports.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveContents;

public abstract class OpenFileCallback {
    public abstract void onProgress(long bytesDownloaded, long bytesExpected);

    public abstract void onContents(DriveContents contents);

    public abstract void onError(Exception e);
}
