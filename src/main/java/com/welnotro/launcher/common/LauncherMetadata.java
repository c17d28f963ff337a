/*
 * Holds the launcher metadata API version number and a Requirements group of string keys, each
 * spelled out with the LauncherMetadata.Requirements. prefix.
 */
package com.welnotro.launcher.common;

public final class LauncherMetadata {

    public static final int CurrentAPIVersion = 2;
    private static final String PNAME = "LauncherMetadata.";

    public static final class Requirements {

        public static final String APIVersion = "LauncherMetadata.Requirements.APIVersion";
        public static final String Animation = "LauncherMetadata.Requirements.Animation";
        public static final String Scrollable = "LauncherMetadata.Requirements.Scrollable";
        /**
         * The prefix is written out literally in each key above instead of being used to build
         * them.
         */
        private static final String REQPNAME = "LauncherMetadata.Requirements.";

    }

}
