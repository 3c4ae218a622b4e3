// Stand-in for Google Play services' com.google.android.gms.drive.query.SortableField: the field the app sorts on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public class SortableField {
    public static final SortableMetadataField<Date> MODIFIED_DATE = new SortableMetadataField<Date>() {
        public String getName() {
            return "modifiedDate";
        }
    };
}
