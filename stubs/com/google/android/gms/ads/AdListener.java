// Stand-in for the ad service's listener (ads are a service, not rebuilt here): no ad calls it.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdLeftApplication()
    {
    }
}
