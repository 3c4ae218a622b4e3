// Stand-in for Google Play services' com.google.android.gms.drive.Metadata: what the stand-in Drive knows of a file or folder.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final String mimeType;

    Metadata(DriveId driveId, String mimeType) {
        this.driveId = driveId;
        this.mimeType = mimeType;
    }

    public boolean isFolder() {
        return driveId.file.isDirectory();
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return driveId.file.getName();
    }

    public String getOriginalFilename() {
        return isFolder() ? null : getTitle();
    }

    public String getMimeType() {
        return mimeType;
    }

    public Date getModifiedDate() {
        return new Date(driveId.file.lastModified());
    }

    /** The field's value: title, mimeType, trashed (never, here) or modifiedDate. */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        String name = field.getName();
        // Any other field name gives the modified date here, not that field's value as in Play
        // services.
        Object value = name.equals("title") ? getTitle() : name.equals("mimeType") ? mimeType
                : name.equals("trashed") ? Boolean.FALSE : getModifiedDate();
        return (T) value;
    }
}
