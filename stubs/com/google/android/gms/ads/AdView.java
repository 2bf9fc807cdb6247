// Stand-in for the ad service's banner view (ads are a service, not rebuilt here): it holds no ad and loads none.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener adListener)
    {
    }

    /**
     * Empty here; the real AdView requests an ad.
     */
    public void loadAd(AdRequest adRequest)
    {
    }
}
