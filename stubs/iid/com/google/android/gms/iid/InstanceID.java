package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Compile-time stand-in for the GCM library's InstanceID, which no registry serves. It is kept out
 * of the library's jar: the library reaches it only where the GCM library is present on the device
 * (PIOCommonUtils.hasGCM), and there the real class is used.
 */
public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /**
     * Without the GCM library no token can be had.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("GCM is not available");
    }
}
