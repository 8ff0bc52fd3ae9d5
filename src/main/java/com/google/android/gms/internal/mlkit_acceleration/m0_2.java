/*
 * A final class with an empty body, so it carries no state or behaviour.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class m0_2 {
}
