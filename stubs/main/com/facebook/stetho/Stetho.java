/*
 * Stand-in for Stetho (a debug bridge to desktop developer tools; its jar is not served).
 * Nothing is opened: the builder collects nothing and initialize does nothing.
 */
package com.facebook.stetho;

import android.content.Context;

public class Stetho {

    public interface DumperPluginsProvider {
    }

    public interface InspectorModulesProvider {
    }

    public static final class Initializer {
    }

    public static final class InitializerBuilder {
        public InitializerBuilder enableDumpapp(DumperPluginsProvider plugins) {
            return this;
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider modules) {
            return this;
        }

        public Initializer build() {
            return new Initializer();
        }
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(Context context) {
        return new DumperPluginsProvider() { };
    }

    public static void initialize(Initializer initializer) {
    }
}
