package com.galraro.android.constants;

/**************************************************************************************************
 * Constants used when manipulating playlists
 **************************************************************************************************/
public class PlaylistConstants {

    //region Loop Mode
    /*********************************************************************************************/
    public static final int LOOP_MODE_NONE = 0; // No loop
    //endregion


}
