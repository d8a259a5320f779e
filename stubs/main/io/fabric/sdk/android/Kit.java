/*
 * Stand-in for Fabric's Kit (Fabric is not served by the registries): a plain base class for the
 * kits the app hands to Fabric.with. Reports nothing anywhere.
 */
package io.fabric.sdk.android;

/**
 * No members here, unlike Fabric's Kit.
 */
public abstract class Kit {
}
