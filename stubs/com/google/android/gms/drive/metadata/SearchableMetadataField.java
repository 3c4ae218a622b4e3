// Stand-in for Google Play services' com.google.android.gms.drive.metadata.SearchableMetadataField: a metadata field, known by its name.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
