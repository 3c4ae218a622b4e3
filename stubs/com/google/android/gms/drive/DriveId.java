// Stand-in for Google Play services' com.google.android.gms.drive.DriveId: names a file or folder of the stand-in Drive by its path under the Drive directory.
package com.google.android.gms.drive;

import java.io.File;

/**
 * No equals here: two ids of one file differ, unlike Play services' DriveId.
 */
public class DriveId {
    final File file;
    private final String path;

    DriveId(File file, String path) {
        this.file = file;
        this.path = path;
    }

    public DriveFile asDriveFile() {
        return new DriveFile() {
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder() {
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    public String encodeToString() {
        return "DriveId:" + path;
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
