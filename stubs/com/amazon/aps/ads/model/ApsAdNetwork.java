// Stand-in for Amazon Publisher Services (stubs/).
package com.amazon.aps.ads.model;

public enum ApsAdNetwork {
    MAX
}
