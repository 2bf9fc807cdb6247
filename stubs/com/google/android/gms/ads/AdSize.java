// Stand-in for the ad service's banner sizes (ads are a service, not rebuilt here).
package com.google.android.gms.ads;

public class AdSize
{
    /**
     * Holds no size, whereas the real BANNER is 320x50.
     */
    public static final AdSize BANNER = new AdSize();
}
