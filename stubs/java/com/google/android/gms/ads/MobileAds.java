// Stand-in for the AdMob SDK (an ad service): initialising needs no network and does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
