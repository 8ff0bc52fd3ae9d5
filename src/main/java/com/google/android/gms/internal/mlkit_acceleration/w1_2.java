/*
 * Builds a new P1_2 on every call, whatever class is passed in.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class w1_2 implements Q1_2 {
    @Override
    public final P1_2 a(Class messageType) {
        return new P1_2();
    }
}
