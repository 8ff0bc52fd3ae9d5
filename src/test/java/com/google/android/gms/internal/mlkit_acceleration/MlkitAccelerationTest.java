/*
 * Checks small pieces of the mlkit_acceleration classes: the GPU-info builder, a per-type schema
 * registry, a FlatBuffers string table and a lazily created logger.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.flatbuffers.FlatBufferBuilder;
import java.nio.ByteBuffer;
import org.junit.Test;

public class MlkitAccelerationTest {
    @Test
    public void gpuInfoBuilderBuildsValuesAndNamesWhatIsMissing() {
        S1_2 info = new K_2().c("Adreno").e("OpenGL ES 3.2").a(0).b(0).d("Qualcomm").f();
        // The same values set in another order; equality and hashCode go by the values, not the
        // order of setting.
        S1_2 same = new K_2().d("Qualcomm").b(0).a(0).e("OpenGL ES 3.2").c("Adreno").f();
        assertEquals(same, info);
        assertEquals(same.hashCode(), info.hashCode());
        assertEquals(
                "GpuInfo{rendererName=Adreno, versionString=OpenGL ES 3.2, majorVersion=0, minorVersion=0, vendorName=Qualcomm}",
                info.toString());

        // With only c and a set, the message names the other three in toString order. That shows c
        // sets rendererName, a majorVersion, b minorVersion, d vendorName and e versionString.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> new K_2().c("Adreno").a(3).f());
        assertEquals("Missing required properties: versionString minorVersion vendorName", missing.getMessage());
    }

    @Test
    public void schemaRegistryKeepsOneSchemaPerMessageType() {
        L1_2 registry = L1_2.a();
        assertSame(registry.b(String.class), registry.b(String.class));
        assertNotSame(registry.b(String.class), registry.b(Integer.class));
        // Null is refused with a NullPointerException whose message is the parameter name.
        NullPointerException error = assertThrows(NullPointerException.class, () -> registry.b(null));
        assertEquals("messageType", error.getMessage());
    }

    private static L2_2 table(boolean withSecondField) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int first = builder.createString("Mali-G78");
        int second = builder.createString("ARM");
        builder.startTable(2);
        // Slot 0 holds Mali-G78, read by g(); slot 1 holds ARM, read by f(), and is left unset
        // when withSecondField is false.
        builder.addOffset(0, first, 0);
        if (withSecondField) {
            builder.addOffset(1, second, 0);
        }
        builder.finish(builder.endTable());
        ByteBuffer buffer = builder.dataBuffer();
        L2_2 table = new L2_2();
        table.b = buffer;
        // The first int at the buffer's position is the root table's offset from there, so adding
        // the position gives the table's absolute index.
        table.a = buffer.getInt(buffer.position()) + buffer.position();
        return table;
    }

    @Test
    public void stringTableReadsItsFieldsAndNullForAnAbsentOne() {
        assertEquals("Mali-G78", table(true).g());
        assertEquals("ARM", table(true).f());
        assertNull(table(false).f());
    }

    @Test
    public void lazyLoggerIsCreatedOnceNamedAfterTheClass() {
        L_2 lazy = new L_2(K_2.class);
        // a() hands back one instance across calls rather than creating a logger each time.
        assertSame(lazy.a(), lazy.a());
        assertEquals(K_2.class.getName(), lazy.a().getName());
    }
}
