/*
 * Empty final class with no fields, constructors or methods.
 */
package com.melrivo.store;

public final class NativeCheckoutContract$$ExternalSyntheticBackportWithForwarding0 {
}
