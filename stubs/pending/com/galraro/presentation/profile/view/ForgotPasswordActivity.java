/*
 * Build placeholder until issue 14 brings the real one (presentation.profile.view.ForgotPasswordActivity):
 * a plain, empty screen that the login can start.
 */
package com.galraro.presentation.profile.view;

public class ForgotPasswordActivity extends android.app.Activity {
}
