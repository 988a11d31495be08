// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served here): the base of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
