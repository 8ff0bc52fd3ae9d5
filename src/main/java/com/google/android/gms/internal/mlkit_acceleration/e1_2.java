/*
 * Declares an abstract class with no members, fields or behaviour of its own.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public abstract class e1_2 {
}
