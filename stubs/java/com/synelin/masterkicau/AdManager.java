/*
 * Both methods ignore their arguments and return.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it accepts the screens' calls and
 * shows nothing.
 */
public class AdManager
{
    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
