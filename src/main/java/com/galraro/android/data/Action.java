/*
 * Enumerates action codes. toString returns the short code, so PLAYLIST_ADD_VIDEO prints as
 * "ADDV", while name() and valueOf still use the constant name, so valueOf("ADDV") throws.
 */
package com.galraro.android.data;

public enum Action {
    ADD("A"),
    DELETE("D"),

    //Playlist actions
    PLAYLIST_ADD_PRODUCT("ADD"),
    PLAYLIST_ADD_VIDEO("ADDV"),
    PLAYLIST_ADD_PLAYLIST("ADDP"),
    PLAYLIST_ADD_VIDEO_PLAYLIST("ADDPV"),
    PLAYLIST_DELETE_PLAYLIST("DELP"),
    PLAYLIST_RENAME_PLAYLIST("RENP"),
    PLAYLIST_REPOSITION_PRODUCT("REPO"),
    PLAYLIST_UPDATE_PLAYLIST("UPDT"),
    PLAYLIST_DELETE_PRODUCT("DELT");

    private String name;

    Action(String name){
        this.name = name;
    }

    public String toString(){
        return this.name;
    }
}
