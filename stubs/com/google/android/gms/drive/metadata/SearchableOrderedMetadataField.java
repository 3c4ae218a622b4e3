// Stand-in for Google Play services' com.google.android.gms.drive.metadata.SearchableOrderedMetadataField: a metadata field, known by its name.
package com.google.android.gms.drive.metadata;

public interface SearchableOrderedMetadataField<T> extends SearchableMetadataField<T> {
}
