// Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer: the results of a query.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int i) {
        return items.get(i);
    }

    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
