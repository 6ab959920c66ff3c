// Stand-in for Amazon Publisher Services (stubs/).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    DFP, CUSTOM
}
