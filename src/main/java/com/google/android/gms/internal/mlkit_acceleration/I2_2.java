package com.google.android.gms.internal.mlkit_acceleration;

public final class I2_2 extends e1_2 {
}
