/*
 * Exposes one permission name string as a constant under Manifest.permission.
 */
package com.belratix.permissionsrequester;

public final class Manifest {
    public static final class permission {
        /**
         * A compile-time constant, so any code referencing it inlines the value.
         */
        public final static String C2D_MESSAGE = "com.storm8studios.hungrybabies.permission.C2D_MESSAGE";
    }
}
