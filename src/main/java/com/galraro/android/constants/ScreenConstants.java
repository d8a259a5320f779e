package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used for determining screen sizes and size classes
 *
 * Screen Sizes and Densities
 * --------------------------------------------
 * To avoid confusion, as you build your app, you should internalize the following relationships
 * for your target devices:
 *
 * 320 x 480 (mdpi) is equivalent to 240 x 400 (ldpi) - normal (phone screen; ~1"x1.5")
 * 320 x 480 (mdpi) is equivalent to 480 x 800 (hdpi) - normal (phone screen; ~1"x1.5")
 * 320 x 480 (mdpi) is equivalent to 720 x 1280 (xhdpi) - normal (phone screen; ~1"x1.5")
 * 320 x 480 (mdpi) is equivalent to 1080 x 1920 (xxhdpi) - normal (phone screen; ~1"x1.5")
 * a 480 x 800 (hdpi) tablet is the approximate physical size of a 600 x 1024 (mdpi) tablet.
 * 720 x 1280 (xhdpi) is equivalent to a 1536 x 2048 (xhdpi) - large (10" tablet; ~7"x10")
 *
 * Notes:
 * --------------------------------------------
 * - The ratio of heights is mdpi / xxhdpi is 480 / 1920 = 0.25
 * - The ratio of widths is mdpi / xxhdpi is 320 / 1080 = 0.296
 **************************************************************************************************/
public class ScreenConstants {

    //Determining screen size class
    public final static int METRIC_TABLET_HEIGHT = 752; //height of the screen in pixels for mdpi
    /**
     * Both dimensions are in mdpi pixels, so a physical screen must be converted to mdpi before
     * comparison.
     */
    public final static int METRIC_TABLET_WIDTH = 1232; //width of the screen in pixels for mdpi

    /**
     * Each of these full HD thresholds is larger than its tablet counterpart.
     */
    public final static int METRIC_FULL_HD_HEIGHT = 1008; //height of the screen in pixels for mdpi
    public final static int METRIC_FULL_HD_WIDTH = 1776; //width of the screen in pixels for mdpi

}
