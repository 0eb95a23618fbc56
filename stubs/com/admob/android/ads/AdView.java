/*
 * Stand-in for AdMob's AdView, whose ad service is not reached here. It inflates from main.xml
 * as a plain view and never has an ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad service is reached, so there is never an ad. */
    public boolean hasAd() {
        return false;
    }
}
