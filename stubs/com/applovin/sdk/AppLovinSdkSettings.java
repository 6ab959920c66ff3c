// Stand-in for the AppLovin MAX SDK (stubs/).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean isVerboseLoggingEnabled;
    public boolean isMuted;

    public void setVerboseLogging(boolean enabled) {
        isVerboseLoggingEnabled = enabled;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }
}
