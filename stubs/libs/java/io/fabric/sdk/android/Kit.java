// Stand-in for Fabric's Kit: a feature module started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
