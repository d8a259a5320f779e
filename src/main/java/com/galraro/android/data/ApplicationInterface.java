package com.galraro.android.data;

/**
 * Supplies the settings that differ per application built on this library.
 */
public interface ApplicationInterface {

    /**
     * These fields must be advertised by a class that implements this interface:
     * - GCM SenderID for Firebase Messaging
     * - Application ID for SharedPreferences, Files, etc.
     * - Streams Path for Audio Library details
     * - Intermentation Tag: an identifier of the application build
     * - The FQCN of the startup activity for starting the application
     * - The device user ID (for this application)
     * - The name of the package that is the Application entry point
     */

    String getGcmSenderId();

    String getApplicationId();

    String getStreamsPath();

    /**
     * Returns the build identifier described above as the Intermentation Tag.
     */
    String getIntermentTag();

    String getStartupActivityName();

    String getDeviceUserId();

    /**
     * Returns the name of the package that is the application entry point.
     */
    String getHandsetPackageName();

}
