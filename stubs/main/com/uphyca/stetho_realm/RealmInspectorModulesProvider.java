/*
 * Stand-in for Stetho's Realm inspector plugin (not served); it only hands Stetho's stand-in a
 * provider that inspects nothing.
 */
package com.uphyca.stetho_realm;

import android.content.Context;

import com.facebook.stetho.Stetho;

public class RealmInspectorModulesProvider implements Stetho.InspectorModulesProvider {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider();
        }
    }
}
