package com.obdeno.emanuel;

import android.content.Context;

/**
 * What the device's resources say of the track grid.
 */
final class DeviceUtils {

    private DeviceUtils() {
    }

    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * @return The width the grid's columns share, in pixels.
     */
    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
