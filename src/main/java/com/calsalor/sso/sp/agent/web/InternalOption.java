/*
 * Process-wide switch, off by default, enabling unique id cookie fallback and expiry in
 * AuthenticationResponser.
 */
package com.calsalor.sso.sp.agent.web;

public class InternalOption {
    private static boolean saveSpToken = false;

    public static void setSaveSpToken(boolean flag) {
        saveSpToken = flag;
    }

    static boolean isSaveSpToken() {
        return saveSpToken;
    }
}
