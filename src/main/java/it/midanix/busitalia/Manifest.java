/*
 * Holds the two custom permission names, scoped under the app package, as string constants in a
 * nested permission class.
 */
package it.midanix.busitalia;

public final class Manifest {
    public final static class permission {
        public static final String MAPS_RECEIVE = "it.midanix.busitalia.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "it.midanix.busitalia.permission.C2D_MESSAGE";
    }
}
