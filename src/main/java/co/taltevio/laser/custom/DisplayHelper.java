package co.taltevio.laser.custom;

import android.content.Context;

public class DisplayHelper {

    /**
     * Converts density-independent pixels to pixels of the display.
     */
    public static int getDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
