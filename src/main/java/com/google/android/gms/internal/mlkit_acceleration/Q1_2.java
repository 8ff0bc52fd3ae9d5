package com.google.android.gms.internal.mlkit_acceleration;

public interface Q1_2 {
    P1_2 a(Class messageType);
}
