/*
 * Lists three scope constants, NONE, LOCAL and SHARED, with no fields or behavior.
 */
package com.obvarex.android.busroutes.record;

public enum RouteScope {
    
    NONE,
    LOCAL,
    SHARED;

}
