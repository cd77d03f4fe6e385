/*
 * Empty final class in the store package, with no members or behavior.
 */
package cloud.ixvoro.mobile.store;

public final class StoreUpdates$$ExternalSyntheticBackport0 {}
