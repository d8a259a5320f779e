/*
 * Holds the app's eighteen UI colours in one shared, mutable object. getInstance builds it once
 * from an integer array resource, and the private constructor copies array entry i into the colour
 * with index i, the same order as the ThemeColours enum. Any slot the array does not reach keeps
 * its field default. Getters return the current values, and the public setters change them for
 * every caller, since all callers share the one instance. Colours are packed ARGB ints, as
 * @ColorInt marks.
 */
package com.galraro.android.data;

import android.content.Context;
import android.support.annotation.ColorInt;

import com.galraro.android.library.R;

/**
 * A singleton class which holds theme definitions and colours, for use in the UI.
 */

public class TunedTheme {

    /**
     * Null until the first getInstance call and never cleared in this class, so the colours read
     * from the first context are kept for the life of the loaded class.
     */
    private static TunedTheme instance = null;

    //Theme Colour Definitions
    /*---------------------------------------------------------------------------------------------*/
    @ColorInt
    private static int[] JBHIFI_FM = {
            0xFFFFFF00,//COLOUR_NAVIGATION_BACKGROUND
            0xFF000000,//COLOUR_TOP_MENU_TEXT
            0xFFFFFFFF,//COLOUR_TOP_MENU_UNDERLINE
            0xFF000000,//COLOUR_MAIN_TEXT
            0xFFC0C0C0,//COLOUR_SEARCHBOX_BACKGROUND
            0xFFFFFFFF,//COLOUR_MAIN_BACKGROUND
            0xFFFFFF00,//COLOUR_BRAND_PRIMARY
            0xFF000000,//COLOUR_BUTTON_TITLE_TEXT
            0xFFC0C0C0,//COLOUR_HEADING_BAR
            0xFF404040,//COLOUR_DETAIL_TEXT
            0xFFC0C0C0,//COLOUR_TEXT_FIELD_BACKGROUND
            0xFF434343,//COLOUR_TEXT_FIELD_TEXT
            0xFFED282A,//COLOUR_TUNED_PROGRESS
            0xFFDDDDDD,//COLOUR_TUNED_BUFFER_PROGRESS
            0xFF666666,//COLOUR_TUNED_PROGRESS_BACKGROUND
            0xFFDDDDDD,//COLOUR_TUNED_BORDER
            0x80000000,//COLOUR_SEPARATOR
            0xFFFFFF00 //COLOUR_SPLASH_BACKGROUND
    };

    /**
     * Uses the same 18-slot order, so slot i here and slot i in the other two arrays describe the
     * same ThemeColours entry.
     */
    @ColorInt
    private static int[] TUNED_FLOW = {
            0xFF25CDB1, //COLOUR_NAVIGATION_BACKGROUND
            0xFFFFFFFF, //COLOUR_TOP_MENU_TEXT
            0xFFFFFFFF, //COLOUR_TOP_MENU_UNDERLINE
            0xFF000000, //COLOUR_MAIN_TEXT
            0xFFC0C0C0, //COLOUR_SEARCHBOX_BACKGROUND
            0xFFFFFFFF, //COLOUR_MAIN_BACKGROUND
            0xFF25CDB1, //COLOUR_BRAND_PRIMARY
            0xFFFFFFFF, //COLOUR_BUTTON_TITLE_TEXT
            0xFFC0C0C0, //COLOUR_HEADING_BAR
            0xFF404040, //COLOUR_DETAIL_TEXT
            0xFFC0C0C0, //COLOUR_TEXT_FIELD_BACKGROUND
            0xFF434343, //COLOUR_TEXT_FIELD_TEXT
            0xFFED282A, //COLOUR_TUNED_PROGRESS
            0xFFDDDDDD, //COLOUR_TUNED_BUFFER_PROGRESS
            0xFF666666, //COLOUR_TUNED_PROGRESS_BACKGROUND
            0xFFDDDDDD, //COLOUR_TUNED_BORDER
            0x80000000, //COLOUR_SEPARATOR
            0xFF25CDB1  //COLOUR_SPLASH_BACKGROUND
    };

    /**
     * Entries of 0x00000000, at slots 0 and 5, are fully transparent. 0xAADBB55B at slot 8 has
     * alpha 0xAA = 170 of 255, so it is partly see-through.
     */
    @ColorInt
    private static int[] NADA_KITA = {
            0x00000000, //COLOUR_NAVIGATION_BACKGROUND
            0xFFFFFFFF, //COLOUR_TOP_MENU_TEXT
            0xFFFFFFFF, //COLOUR_TOP_MENU_UNDERLINE
            0xFFFFFFFF, //COLOUR_MAIN_TEXT
            0xFFC0C0C0, //COLOUR_SEARCHBOX_BACKGROUND
            0x00000000, //COLOUR_MAIN_BACKGROUND
            0xFFF7433E, //COLOUR_BRAND_PRIMARY
            0xFFFFFFFF, //COLOUR_BUTTON_TITLE_TEXT
            0xAADBB55B, //COLOUR_HEADING_BAR
            0xFFFFFF50, //COLOUR_DETAIL_TEXT
            0xFFEEEEEE, //COLOUR_TEXT_FIELD_BACKGROUND
            0xFF434343, //COLOUR_TEXT_FIELD_TEXT
            0xFFEA2B32, //COLOUR_TUNED_PROGRESS
            0xFFDDDDDD, //COLOUR_TUNED_BUFFER_PROGRESS
            0xFF808080, //COLOUR_TUNED_PROGRESS_BACKGROUND
            0xFF1B1B1B, //COLOUR_TUNED_BORDER
            0x64FFFFFF, //COLOUR_SEPARATOR
            0xFF1B1B1B  //COLOUR_SPLASH_BACKGROUND
    };

    /**
     * Obtains the singleton {@link TunedTheme} object, and creates it if it does not exist
     *
     * @param context the {@link android.app.Activity} or {@link android.app.Application} context
     * @return The singleton {@link TunedTheme} object
     */
    public static TunedTheme getInstance(Context context) {
        // Only the first call reads resources. Later calls ignore their context argument, so a
        // different context, theme or configuration does not rebuild the colours.
        if (instance == null) {
            //Retrieve theme colours from context resources
            int[] theme = context.getResources().getIntArray(R.array.theme);
            //Construct a new TunedTheme object
            instance = new TunedTheme(theme);
        }
        return instance;
    }

    /**
     * Assigns colours from an int array to the private member variables
     *
     * @param themeColours An int array containing theme colours in @ColorIntformat
     */
    private TunedTheme(@ColorInt int[] themeColours) {
        // A null array skips all assignments and leaves every colour at its field initialiser.
        // Java runs those initialisers before this constructor body, even though the fields are
        // declared further down.
        if (themeColours != null) {
            // Walks every entry. An array of 10 colours sets indices 0 to 9 and leaves 10 to 17 at
            // their defaults; for example, colourTextFieldBackground stays 0xFFC0C0C0.
            for (int index = 0; index < themeColours.length; index++) {
                // The switch has no default branch, so entries at index 18 and above are read but
                // ignored. Adding a colour needs a new case, field, getter, setter and enum
                // constant together.
                switch (index) {
                    // Case numbers must match the ThemeColours ordinals and the entry order of the
                    // theme resource array; swapping two cases swaps those colours on screen.
                    case 0:
                        setColourNavigationBackground(themeColours[index]);
                        break;
                    case 1:
                        setColourTopMenuText(themeColours[index]);
                        break;
                    case 2:
                        setColourTopMenuUnderline(themeColours[index]);
                        break;
                    case 3:
                        setColourMainText(themeColours[index]);
                        break;
                    case 4:
                        setColourSearchboxBackground(themeColours[index]);
                        break;
                    case 5:
                        setColourMainBackground(themeColours[index]);
                        break;
                    case 6:
                        setColourBrandPrimary(themeColours[index]);
                        break;
                    case 7:
                        setColourButtonTitleText(themeColours[index]);
                        break;
                    case 8:
                        setColourHeadingBar(themeColours[index]);
                        break;
                    case 9:
                        setColourDetailText(themeColours[index]);
                        break;
                    case 10:
                        setColourTextFieldBackground(themeColours[index]);
                        break;
                    case 11:
                        setColourTextFieldText(themeColours[index]);
                        break;
                    case 12:
                        setColourTunedProgress(themeColours[index]);
                        break;
                    case 13:
                        setColourTunedBufferProgress(themeColours[index]);
                        break;
                    case 14:
                        setColourTunedProgressBackground(themeColours[index]);
                        break;
                    case 15:
                        setColourTunedBorder(themeColours[index]);
                        break;
                    case 16:
                        setColourSeparator(themeColours[index]);
                        break;
                    case 17:
                        setColourSplashBackground(themeColours[index]);
                        break;
                }
            }
        }
    }

    //Theme Colour Setters / Getters
    /*---------------------------------------------------------------------------------------------*/
    @ColorInt
    public int getColourNavigationBackground() {
        // Returns the value as last set, not a fresh resource read, so it reflects any setter call
        // made since construction.
        return colourNavigationBackground;
    }

    /**
     * Setters run during construction and can run again later from any holder of the instance. No
     * check is made, so any int is accepted; for example, 0 gives fully transparent black.
     */
    public void setColourNavigationBackground(@ColorInt int colourNavigationBackground) {
        this.colourNavigationBackground = colourNavigationBackground;
    }

    @ColorInt
    public int getColourTopMenuText() {
        return colourTopMenuText;
    }

    public void setColourTopMenuText(@ColorInt int colourTopMenuText) {
        this.colourTopMenuText = colourTopMenuText;
    }

    @ColorInt
    public int getColourTopMenuUnderline() {
        return colourTopMenuUnderline;
    }

    public void setColourTopMenuUnderline(@ColorInt int colourTopMenuUnderline) {
        this.colourTopMenuUnderline = colourTopMenuUnderline;
    }

    @ColorInt
    public int getColourMainText() {
        return colourMainText;
    }

    public void setColourMainText(@ColorInt int colourMainText) {
        this.colourMainText = colourMainText;
    }

    @ColorInt
    public int getColourSearchboxBackground() {
        return colourSearchboxBackground;
    }

    public void setColourSearchboxBackground(@ColorInt int colourSearchboxBackground) {
        this.colourSearchboxBackground = colourSearchboxBackground;
    }

    @ColorInt
    public int getColourMainBackground() {
        return colourMainBackground;
    }

    public void setColourMainBackground(@ColorInt int colourMainBackground) {
        this.colourMainBackground = colourMainBackground;
    }

    @ColorInt
    public int getColourBrandPrimary() {
        return colourBrandPrimary;
    }

    public void setColourBrandPrimary(@ColorInt int colourBrandPrimary) {
        this.colourBrandPrimary = colourBrandPrimary;
    }

    @ColorInt
    public int getColourButtonTitleText() {
        return colourButtonTitleText;
    }

    public void setColourButtonTitleText(@ColorInt int colourButtonTitleText) {
        this.colourButtonTitleText = colourButtonTitleText;
    }

    @ColorInt
    public int getColourHeadingBar() {
        return colourHeadingBar;
    }

    public void setColourHeadingBar(@ColorInt int colourHeadingBar) {
        this.colourHeadingBar = colourHeadingBar;
    }

    @ColorInt
    public int getColourDetailText() {
        return colourDetailText;
    }

    public void setColourDetailText(@ColorInt int colourDetailText) {
        this.colourDetailText = colourDetailText;
    }

    @ColorInt
    public int getColourTextFieldBackground() {
        return colourTextFieldBackground;
    }

    public void setColourTextFieldBackground(@ColorInt int colourTextFieldBackground) {
        this.colourTextFieldBackground = colourTextFieldBackground;
    }

    @ColorInt
    public int getColourTextFieldText() {
        return colourTextFieldText;
    }

    public void setColourTextFieldText(@ColorInt int colourTextFieldText) {
        this.colourTextFieldText = colourTextFieldText;
    }

    @ColorInt
    public int getColourTunedProgress() {
        return colourTunedProgress;
    }

    public void setColourTunedProgress(@ColorInt int colourTunedProgress) {
        this.colourTunedProgress = colourTunedProgress;
    }

    @ColorInt
    public int getColourTunedBufferProgress() {
        return colourTunedBufferProgress;
    }

    public void setColourTunedBufferProgress(@ColorInt int colourTunedBufferProgress) {
        this.colourTunedBufferProgress = colourTunedBufferProgress;
    }

    @ColorInt
    public int getColourTunedProgressBackground() {
        return colourTunedProgressBackground;
    }

    public void setColourTunedProgressBackground(@ColorInt int colourTunedProgressBackground) {
        this.colourTunedProgressBackground = colourTunedProgressBackground;
    }

    @ColorInt
    public int getColourTunedBorder() {
        return colourTunedBorder;
    }

    public void setColourTunedBorder(@ColorInt int colourTunedBorder) {
        this.colourTunedBorder = colourTunedBorder;
    }

    @ColorInt
    public int getColourSeparator() {
        return colourSeparator;
    }

    public void setColourSeparator(@ColorInt int colourSeparator) {
        this.colourSeparator = colourSeparator;
    }

    @ColorInt
    public int getColourSplashBackground() {
        // With no resource entry at index 17, this returns the field default 0xFF1B1B1B.
        return colourSplashBackground;
    }

    public void setColourSplashBackground(@ColorInt int colourSplashBackground) {
        this.colourSplashBackground = colourSplashBackground;
    }

    //Theme Colour Fields
    /*---------------------------------------------------------------------------------------------*/
    @ColorInt
    private int colourNavigationBackground = JBHIFI_FM[0];
    /**
     * This and most following defaults take the same index from the first built-in colour array.
     * Three fields below use other values, and all of them apply when the resource array is null
     * or too short.
     */
    @ColorInt
    private int colourTopMenuText = JBHIFI_FM[1];
    @ColorInt
    private int colourTopMenuUnderline = JBHIFI_FM[2];
    @ColorInt
    private int colourMainText = JBHIFI_FM[3];
    @ColorInt
    private int colourSearchboxBackground = JBHIFI_FM[4];
    @ColorInt
    private int colourMainBackground = JBHIFI_FM[5];
    @ColorInt
    private int colourBrandPrimary = JBHIFI_FM[6];
    /**
     * Default is opaque white 0xFFFFFFFF, not index 7 of the first built-in array, which holds
     * 0xFF000000, so a short resource array leaves button titles white.
     */
    @ColorInt
    private int colourButtonTitleText = 0xFFFFFFFF;
    @ColorInt
    private int colourHeadingBar = JBHIFI_FM[8];
    @ColorInt
    private int colourDetailText = JBHIFI_FM[9];
    @ColorInt
    private int colourTextFieldBackground = JBHIFI_FM[10];
    @ColorInt
    private int colourTextFieldText = JBHIFI_FM[11];
    @ColorInt
    private int colourTunedProgress = JBHIFI_FM[12];
    @ColorInt
    private int colourTunedBufferProgress = JBHIFI_FM[13];
    @ColorInt
    private int colourTunedProgressBackground = JBHIFI_FM[14];
    @ColorInt
    private int colourTunedBorder = JBHIFI_FM[15];
    /**
     * Default 0xC0000000 has alpha 0xC0 = 192 of 255, about 75% opaque black, whereas index 16 of
     * the first built-in array is 0x80000000 at 128, about 50%.
     */
    @ColorInt
    private int colourSeparator = 0xC0000000;
    /**
     * Unlike index 17 of the first built-in array, 0xFFFFFF00, the splash default is 0xFF1B1B1B.
     */
    @ColorInt
    private int colourSplashBackground = 0xFF1B1B1B;

    /**
     * Enumeration for theme colour keys
     */
    public enum ThemeColours {
        /**
         * Declaration order fixes each constant's ordinal, and those ordinals mirror the
         * constructor's case numbers and the resource array layout. Inserting a constant mid-list
         * shifts every later ordinal; a new one placed before COLOUR_SEPARATOR would make it 17.
         */
        COLOUR_NAVIGATION_BACKGROUND, //0
        COLOUR_TOP_MENU_TEXT, //1
        COLOUR_TOP_MENU_UNDERLINE, //2
        COLOUR_MAIN_TEXT, //3
        COLOUR_SEARCHBOX_BACKGROUND, //4
        COLOUR_MAIN_BACKGROUND, //5
        COLOUR_BRAND_PRIMARY, //6
        COLOUR_BUTTON_TITLE_TEXT, //7
        COLOUR_HEADING_BAR, //8
        COLOUR_DETAIL_TEXT, //9
        COLOUR_TEXT_FIELD_BACKGROUND, //10
        COLOUR_TEXT_FIELD_TEXT, //11
        COLOUR_TUNED_PROGRESS, //12
        COLOUR_TUNED_BUFFER_PROGRESS, //13
        COLOUR_TUNED_PROGRESS_BACKGROUND, //14
        COLOUR_TUNED_BORDER, //15
        COLOUR_SEPARATOR, //16
        COLOUR_SPLASH_BACKGROUND //17
    }
}
