/*
 * Holds a class name and supplies a java.util.logging Logger for it, created on first use and
 * cached in a volatile field shared across threads.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.logging.Logger;

public final class L_2 {
    public final String a;
    public volatile Logger b;

    public L_2(Class type) {
        this.a = type.getName();
    }

    // Creates the logger lazily with double-checked locking.
    public final Logger a() {
        Logger logger = this.b;
        if (logger != null) {
            return logger;
        } else {
            synchronized (this) {
                // Re-reads under the lock so that a logger another thread already created is
                // reused.
                logger = this.b;
                if (logger == null) {
                    logger = Logger.getLogger(this.a);
                    this.b = logger;
                }
            }
            return logger;
        }
    }
}
