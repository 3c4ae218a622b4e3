// Stand-in for Google Play services' com.google.android.gms.drive.metadata.SortableMetadataField: a metadata field, known by its name.
package com.google.android.gms.drive.metadata;

public interface SortableMetadataField<T> extends MetadataField<T> {
}
