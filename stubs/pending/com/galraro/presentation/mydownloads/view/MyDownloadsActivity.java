/*
 * Stands in for com.galraro.presentation.mydownloads.view.MyDownloadsActivity while its file in src/main/java is still on the pom's list of files left
 * out of the build: a plain, empty screen that the code in the build can name and start. Delete this
 * file when the real one comes into the build.
 */
package com.galraro.presentation.mydownloads.view;

public class MyDownloadsActivity extends android.app.Activity {
}
