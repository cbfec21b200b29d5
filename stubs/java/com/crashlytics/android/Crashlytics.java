/*
 * Stand-in for the Crashlytics crash-reporting kit (not served, and no crash service is rebuilt):
 * the constructor the app calls, nothing else. Crash reports go nowhere.
 */
package com.crashlytics.android;

public class Crashlytics {
}
