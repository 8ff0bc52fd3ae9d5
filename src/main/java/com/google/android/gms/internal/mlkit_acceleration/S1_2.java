package com.google.android.gms.internal.mlkit_acceleration;

public abstract class S1_2 {
    public abstract int a();

    public abstract int b();

    public abstract String c();

    public abstract String d();

    public abstract String e();
}
