/*
 * Holds the app-specific C2D_MESSAGE permission name for code to reference.
 */
package com.quanero.ccnet_vovo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quanero.ccnet_vovo.permission.C2D_MESSAGE";
    }
}
