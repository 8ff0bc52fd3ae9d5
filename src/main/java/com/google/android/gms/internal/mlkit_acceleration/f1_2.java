/*
 * An empty abstract class: no fields, methods or constructors are declared here.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public abstract class f1_2 {
}
