/*
 * Builds L0_2 GPU-info values: each setter stores one property and returns this for chaining, and
 * f() builds the result only when all five properties were supplied. The two int versions can't be
 * null-checked, so bit flags in f record whether they were set.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class K_2 extends D1_2 {
    public String a;
    public String b;
    public int c;
    public int d;
    public String e;
    // Bit 1: major version set, bit 2: minor version set.
    public byte f;

    @Override
    public final D1_2 a(int majorVersion) {
        this.c = majorVersion;
        // Setting the flag lets f() tell an explicit major version of 0 from an unset one.
        this.f = (byte) (this.f | 1);
        return this;
    }

    @Override
    public final D1_2 b(int minorVersion) {
        this.d = minorVersion;
        this.f = (byte) (this.f | 2);
        return this;
    }

    @Override
    public final D1_2 c(String rendererName) {
        this.a = rendererName;
        return this;
    }

    @Override
    public final D1_2 d(String vendorName) {
        this.e = vendorName;
        return this;
    }

    @Override
    public final D1_2 e(String versionString) {
        this.b = versionString;
        return this;
    }

    @Override
    public final S1_2 f() {
        // f == 3 means both version bits are set, e.g. calling only a(2) leaves f == 1 and fails.
        if (this.f == 3 && this.a != null && this.b != null && this.e != null) {
            return new L0_2(this.a, this.b, this.c, this.d, this.e, null);
        }
        // Lists every missing property in one message, e.g. "Missing required properties:
        // versionString minorVersion".
        StringBuilder builder = new StringBuilder();
        if (this.a == null) {
            builder.append(" rendererName");
        }
        if (this.b == null) {
            builder.append(" versionString");
        }
        if ((this.f & 1) == 0) {
            builder.append(" majorVersion");
        }
        if ((this.f & 2) == 0) {
            builder.append(" minorVersion");
        }
        if (this.e == null) {
            builder.append(" vendorName");
        }
        throw new IllegalStateException("Missing required properties:".concat(builder.toString()));
    }
}
