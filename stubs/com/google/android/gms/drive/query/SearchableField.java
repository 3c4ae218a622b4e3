// Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField: the fields the app searches on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

import java.util.Date;

public class SearchableField {
    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        public String getName() {
            return "title";
        }
    };
    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
        public String getName() {
            return "mimeType";
        }
    };
    public static final SearchableMetadataField<Boolean> TRASHED = new SearchableMetadataField<Boolean>() {
        public String getName() {
            return "trashed";
        }
    };
    public static final SearchableOrderedMetadataField<Date> MODIFIED_DATE = new SearchableOrderedMetadataField<Date>() {
        public String getName() {
            return "modifiedDate";
        }
    };
}
