package com.parse;

/** Test helper: clears Parse's static state, as the end of the app's process does. */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        Parse.destroy();
    }
}
