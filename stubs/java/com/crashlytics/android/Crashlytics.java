// Plain stand-in for the Crashlytics crash-reporting kit (a remote service, not served here):
// it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
