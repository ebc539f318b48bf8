/*
 * Exposes the C2D_MESSAGE permission name as a constant string.
 */
package se.ixdazo.util;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="se.ixdazo.tv.permission.C2D_MESSAGE";
    }
}
