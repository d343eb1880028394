/*
 * Declares one native method taking three file path strings and returning an int.
 */
package com.valrovan.sdk.patch;

public class PatchUtil {
	public static native int patch(String oldApkPath, String newApkPath, String patchPath);
}
