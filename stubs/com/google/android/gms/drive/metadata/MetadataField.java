// Stand-in for Google Play services' com.google.android.gms.drive.metadata.MetadataField: a metadata field, known by its name.
package com.google.android.gms.drive.metadata;

public interface MetadataField<T> {
    String getName();
}
