package com.evvazo.android.betdaqplus;

/**
 * Holds the app's own C2D_MESSAGE permission name.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvazo.android.betdaqplus.permission.C2D_MESSAGE";
    }
}
