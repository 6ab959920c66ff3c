// Stand-in for Amazon Publisher Services (stubs/): keeps the registration it was given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public static String appId;
    public static String[] mraidSupportedVersions;
    public static MRAIDPolicy mraidPolicy;

    public static void getInstance(String id, Context context) {
        appId = id;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
