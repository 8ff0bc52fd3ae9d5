package com.google.android.gms.internal.mlkit_acceleration;

public abstract class K1_2 {
    public static final J1_2 a;
    public static final J1_2 b;

    static {
        // The full schema is only present when the full runtime is on the classpath.
        J1_2 fullSchema = null;
        try {
            fullSchema = (J1_2) Class.forName("com.google.protobuf.NewInstanceSchemaFull").getDeclaredConstructor()
                    .newInstance();
        } catch (Exception e) {
        }
        // Stays null if the class is absent or cannot be instantiated, so callers of a() must
        // handle null.
        a = fullSchema;
        b = new J1_2();
    }

    public static J1_2 a() {
        return a;
    }

    public static J1_2 b() {
        return b;
    }

}
