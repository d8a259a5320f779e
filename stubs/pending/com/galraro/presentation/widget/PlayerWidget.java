/*
 * Stands in for com.galraro.presentation.widget.PlayerWidget while its file in src/main/java is still on the pom's list of files left
 * out of the build: a plain, empty widget provider that the code in the build can name and start. Delete this
 * file when the real one comes into the build.
 */
package com.galraro.presentation.widget;

public class PlayerWidget extends android.appwidget.AppWidgetProvider {

    public static void requestUpdate(android.content.Context context) {
    }
}
