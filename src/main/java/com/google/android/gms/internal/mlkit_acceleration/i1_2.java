/*
 * Returns the given object unchanged, or throws NullPointerException with the given name as its
 * message when it is null.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class i1_2 {
    public static Object c(Object object, String name) {
        if (object == null) {
            throw new NullPointerException(name);
        }
        return object;
    }
}
