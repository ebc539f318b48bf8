/*
 * Holds one permission name, C2D_MESSAGE, as a string constant.
 */
package se.ixdazo.notifications;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "se.ixdazo.tv.permission.C2D_MESSAGE";
    }
}
