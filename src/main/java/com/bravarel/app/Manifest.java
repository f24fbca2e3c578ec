package com.bravarel.app;

public final class Manifest {
    public static final class permission {
        /**
         * Follows the GCM pattern of package name plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.bravarel.app.permission.C2D_MESSAGE";
    }
}
