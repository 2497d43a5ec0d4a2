/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.welvano.mimovn;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.welvano.mimovn.permission.C2D_MESSAGE";
    }
}
