/*
 * Stand-in for the ReYun analytics SDK's constants (a third-party SDK that no registry serves).
 * Only the member the app uses.
 */
package com.reyun.common;

public class ReYunConst {

    // While true, the stand-in ReYun logs every call it records.
    public static boolean DebugMode = false;
}
