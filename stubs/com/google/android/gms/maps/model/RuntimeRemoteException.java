// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.RuntimeRemoteException: an unchecked wrapper for a RemoteException.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
