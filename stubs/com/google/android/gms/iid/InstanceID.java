package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.security.SecureRandom;

/**
 * Stand-in for the push service's instance ID (play-services-gcm is not served): getInstance gives the app's
 * instance, which makes registration tokens here, random for the instance and tied to sender and scope.
 */
public final class InstanceID {

    private static InstanceID instance;

    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(Long.toHexString(new SecureRandom().nextLong()));
        }
        return instance;
    }

    public String getToken(String senderId, String scope, Bundle options) {
        // Built locally with no network call; InstanceID.getToken asks a server and can throw
        // IOException.
        return id + ":" + scope + ":" + senderId;
    }
}
