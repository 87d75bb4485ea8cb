package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public final class Units {

    private Units() {
    }

    /**
     * @return the density-independent size in pixels, rounded
     */
    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getResources().getDisplayMetrics().density);
    }
}
