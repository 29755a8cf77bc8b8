/*
 * Stand-in for Parse crash reporting, which no served Parse SDK holds: enable() does nothing.
 */
package com.parse;

import android.content.Context;

public final class ParseCrashReporting {

    private ParseCrashReporting() {
    }

    public static void enable(Context context) {
    }
}
