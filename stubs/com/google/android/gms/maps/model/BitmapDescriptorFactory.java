// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptorFactory: makes marker image descriptors.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_YELLOW = 60f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_CYAN = 180f;
    public static final float HUE_AZURE = 210f;
    public static final float HUE_BLUE = 240f;
    public static final float HUE_VIOLET = 270f;
    public static final float HUE_MAGENTA = 300f;
    public static final float HUE_ROSE = 330f;

    private BitmapDescriptorFactory() {
    }

    /**
     * This factory works at any time, whereas the real factory fails until the Maps SDK has been
     * initialized.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor("defaultMarker()");
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker(" + hue + ")");
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("fromResource(0x" + Integer.toHexString(resourceId) + ")");
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor("fromBitmap(" + image.getWidth() + "x" + image.getHeight() + ")");
    }
}
