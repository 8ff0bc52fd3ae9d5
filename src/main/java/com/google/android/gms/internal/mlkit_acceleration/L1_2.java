/*
 * Process-wide cache of P1_2 schemas keyed by message class. b() returns the cached schema or
 * builds one through the w1_2 factory.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class L1_2 {
    public static final L1_2 c = new L1_2();
    public final Q1_2 a;

    // Schemas cached by message type.
    public final ConcurrentMap b = new ConcurrentHashMap();

    public static L1_2 a() {
        return c;
    }

    public final P1_2 b(Class messageType) {
        i1_2.c(messageType, "messageType");
        P1_2 schema = (P1_2) this.b.get(messageType);
        if (schema == null) {
            P1_2 newSchema = this.a.a(messageType);
            i1_2.c(messageType, "messageType");
            // If another thread stored a schema first, that one is returned and the newly built
            // one is dropped, so every caller shares one schema.
            P1_2 existingSchema = (P1_2) this.b.putIfAbsent(messageType, newSchema);
            return existingSchema != null ? existingSchema : newSchema;
        }
        return schema;
    }

    public L1_2() {
        this.a = new w1_2();
    }
}
