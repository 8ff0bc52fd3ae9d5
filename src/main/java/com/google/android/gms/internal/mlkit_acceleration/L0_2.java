/*
 * Immutable GPU description holding renderer name, version string, major and minor version and
 * vendor name, built by K_2.f(). The accessors a() through e() expose these values under the S1_2
 * contract. equals reads the other object only through those accessors, so any S1_2 with the same
 * five values counts as equal. hashCode and toString use the same five fields.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class L0_2 extends S1_2 {
    public final String a;
    public final String b;
    public final int c;
    public final int d;
    public final String e;

    @Override
    public final int a() {
        return this.c;
    }

    @Override
    public final int b() {
        return this.d;
    }

    @Override
    public final String c() {
        return this.a;
    }

    @Override
    public final String d() {
        return this.e;
    }

    @Override
    public final String e() {
        return this.b;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof S1_2) {
            S1_2 other = (S1_2) object;
            // Dereferences a, b and e directly, so these must be non-null; K_2.f() checks them
            // before constructing.
            if (this.a.equals(other.c()) && this.b.equals(other.e()) && this.c == other.a() && this.d == other.b() && this.e.equals(other.d())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order equals compares them, XOR-ing each in and multiplying
        // by 1000003, so equal objects give equal hashes.
        return ((((((((this.a.hashCode() ^ 1000003) * 1000003) ^ this.b.hashCode()) * 1000003) ^ this.c) * 1000003) ^ this.d) * 1000003) ^ this.e.hashCode();
    }

    @Override
    public final String toString() {
        String rendererName = this.a;
        String versionString = this.b;
        int majorVersion = this.c;
        int minorVersion = this.d;
        String vendorName = this.e;
        StringBuilder builder = new StringBuilder();
        builder.append("GpuInfo{rendererName=");
        builder.append(rendererName);
        builder.append(", versionString=");
        builder.append(versionString);
        builder.append(", majorVersion=");
        builder.append(majorVersion);
        builder.append(", minorVersion=");
        builder.append(minorVersion);
        builder.append(", vendorName=");
        builder.append(vendorName);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Stores the values unchecked; null strings here would make equals and hashCode throw a
     * NullPointerException.
     */
    public L0_2(String rendererName, String versionString, int majorVersion, int minorVersion, String vendorName, m0_2 ignored) {
        this.a = rendererName;
        this.b = versionString;
        this.c = majorVersion;
        this.d = minorVersion;
        this.e = vendorName;
    }
}
