/*
 * Gives the app label's resource id from the application info and resolves any passed string
 * resource id to its text.
 */
package com.synelin.masterkicau;

import android.content.Context;

/** The station's name, shared when no track text is at hand: the app's label. */
public class AccentColors
{
    public static int getStationId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId)
    {
        return context.getString(stationId);
    }
}
