package com.google.android.gms.internal.mlkit_acceleration;

public class P1_2 {
}
