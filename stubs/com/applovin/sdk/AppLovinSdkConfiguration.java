// Stand-in for the AppLovin MAX SDK (stubs/): what initialization reports.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
