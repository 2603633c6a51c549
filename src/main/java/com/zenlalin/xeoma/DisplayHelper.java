/*
 * Derives UI scale factors from the screen size class and the density, both read from the
 * context's resources at construction. Both getters start at 1.0 and lower it only for certain
 * size and density pairs.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

class DisplayHelper {
    private DisplayMetrics metrics;
    private Configuration configuration;

    DisplayHelper(Context context)
    {
        metrics = context.getResources().getDisplayMetrics();
        configuration = context.getResources().getConfiguration();
    }

    /**
     * Extra-large screens give 0.9 at medium and 0.8 at low density. Large screens give 0.8 at
     * high and 0.7 at extra-high density. The two size checks cannot both match, so at most one
     * switch applies.
     */
    public double getScaleCoefficient()
    {
        double scale = 1.0;
        if (isSize(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    scale = 0.9;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    scale = 0.8;
                    break;
            }
        }
        if (isSize(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    scale = 0.8;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    scale = 0.7;
                    break;
            }
        }
        return scale;
    }

    /**
     * Only a large screen at TV or xxxhdpi density gives 0.8. A large screen at high density
     * returns 1.0 here but 0.8 from getScaleCoefficient.
     */
    public double getDisplayScaling()
    {
        double scale = 1.0;
        if (isSize(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    scale = 0.8;
                    break;
            }
        }
        return scale;
    }

    /**
     * Compares only the size bits of screenLayout and ignores the other layout flags packed into
     * the same int.
     */
    private boolean isSize(int size) {
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == size;
    }

}
