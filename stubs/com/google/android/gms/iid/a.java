package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.security.SecureRandom;

/**
 * Stand-in for the push service's instance ID (play-services-gcm is not served): b(Context) gives the app's
 * instance, which makes registration tokens here, random for the instance and tied to sender and scope.
 */
public final class a {

    private static a instance;

    private final String id;

    private a(String id) {
        this.id = id;
    }

    public static synchronized a b(Context context) {
        if (instance == null) {
            instance = new a(Long.toHexString(new SecureRandom().nextLong()));
        }
        return instance;
    }

    public String a(String senderId, String scope, Bundle options) {
        return id + ":" + scope + ":" + senderId;
    }
}
