package com.google.android.gms.internal.mlkit_acceleration;

public final class J2_2 extends f1_2 {
    public static final f1_2 a = new J2_2();
}
