// Stand-in for Amazon's Admob adapter (stubs/): the key of the Amazon extras in an Admob request.
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent {
}
