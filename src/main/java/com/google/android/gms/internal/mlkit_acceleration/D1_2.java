package com.google.android.gms.internal.mlkit_acceleration;

public abstract class D1_2 {
    public abstract D1_2 a(int majorVersion);

    public abstract D1_2 b(int minorVersion);

    public abstract D1_2 c(String rendererName);

    public abstract D1_2 d(String vendorName);

    public abstract D1_2 e(String versionString);

    public abstract S1_2 f();
}
