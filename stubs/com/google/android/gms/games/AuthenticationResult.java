// Stand-in for Play Games Services (stubs/).
package com.google.android.gms.games;

/**
 * Carries only an authenticated flag.
 */
public class AuthenticationResult {
    private final boolean isAuthenticated;

    public AuthenticationResult(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }
}
