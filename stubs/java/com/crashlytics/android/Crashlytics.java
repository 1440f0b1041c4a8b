// Stand-in for the crash-reporting kit (not served by any registry here); see Fabric.
package com.crashlytics.android;

public class Crashlytics {
}
