/*
 * Reads two optional strings from slots 6 and 4, returning null when a() gives offset 0.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class L2_2 extends W_2 {
    public final String f() {
        int offset = a(6);
        return offset != 0 ? d(offset + this.a) : null;
    }

    public final String g() {
        int offset = a(4);
        return offset != 0 ? d(offset + this.a) : null;
    }
}
