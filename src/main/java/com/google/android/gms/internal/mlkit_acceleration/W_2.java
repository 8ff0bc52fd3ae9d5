package com.google.android.gms.internal.mlkit_acceleration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class W_2 {
    // The table's position in b, a little-endian buffer.
    public int a;
    public ByteBuffer b;

    // The field's offset from the table, or 0 when the vtable lacks it.
    public final int a(int vtableOffset) {
        int vtable = this.a - this.b.getInt(this.a);
        return vtableOffset < this.b.getShort(vtable) ? this.b.getShort(vtable + vtableOffset) : 0;
    }

    // The string that the 32-bit relative offset stored at offset points to: a length, then UTF-8.
    public final String d(int offset) {
        int start = offset + this.b.getInt(offset);
        byte[] bytes = new byte[this.b.getInt(start)];
        ByteBuffer source = this.b.duplicate();
        source.position(start + 4);
        source.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
