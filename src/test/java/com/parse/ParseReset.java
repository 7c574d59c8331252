/*
 * Clears Parse's static plugin registries so that Parse.initialize can run again inside the same
 * JVM.
 */
package com.parse;

/** Host's part: lets the next Application of the same test JVM call Parse.initialize again. */
public final class ParseReset {
    public static void reset() {
        ParsePlugins.reset();
        ParseCorePlugins.getInstance().reset();
    }
}
