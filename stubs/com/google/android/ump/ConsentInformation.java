// Stand-in for Google's consent SDK (stubs/): no consent form can be shown here, so consent is
// not required.
package com.google.android.ump;

public class ConsentInformation {
    public int getConsentStatus() {
        return ConsentStatus.NOT_REQUIRED;
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int REQUIRED = 1;
        public static final int NOT_REQUIRED = 2;
        public static final int OBTAINED = 3;
    }
}
