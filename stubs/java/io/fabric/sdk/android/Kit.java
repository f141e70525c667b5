// Plain stand-in for a Fabric kit (crash-reporting service, not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
