/*
 * Declares an empty public final class with no fields, methods or behavior.
 */
package com.pos.standalone;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
