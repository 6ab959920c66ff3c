// Stand-in for Mintegral (stubs/): one SDK that keeps its do-not-track status.
package com.mbridge.msdk.out;

public class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    public static class MBridgeSDK {
        public Boolean doNotTrackStatus;

        public void setDoNotTrackStatus(boolean status) {
            doNotTrackStatus = status;
        }
    }
}
