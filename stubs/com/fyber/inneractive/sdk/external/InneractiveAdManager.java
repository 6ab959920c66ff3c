// Stand-in for DT Exchange (stubs/): keeps the last US privacy string.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static String usPrivacyString;

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }
}
