// Stand-in for Crashlytics, which no registry here serves: it reports no crash.
package com.crashlytics.android;

/**
 * Has no members at all, unlike the library's Crashlytics kit class.
 */
public class Crashlytics {
}
