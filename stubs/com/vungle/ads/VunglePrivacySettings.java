// Stand-in for Liftoff Monetize (stubs/): keeps the last CCPA status.
package com.vungle.ads;

public class VunglePrivacySettings {
    public static Boolean ccpaStatus;

    public static void setCCPAStatus(boolean optedIn) {
        ccpaStatus = optedIn;
    }
}
