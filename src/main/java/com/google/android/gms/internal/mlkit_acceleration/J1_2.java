package com.google.android.gms.internal.mlkit_acceleration;

public class J1_2 {
    public J1_2() {
    }
}
