/*
 * Exposes a static e1_2 built from I2_2 and an accessor returning J2_2.a.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public abstract class K2_2 {
    public static final e1_2 a = new I2_2();

    public static f1_2 a() {
        return J2_2.a;
    }
}
