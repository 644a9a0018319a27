// Stand-in for the outside library's com.chanel.lib.ExitStateManager (the "app should close" flag the rate dialog sets).
package com.chanel.lib;

public class ExitStateManager {

    private static boolean exitRequested;

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }
}
