/*
 * Exposes one permission-name string constant through a nested permission class.
 */
package com.valrovan.sdk;

public final class Manifest {
    public static final class permission {
        public static final String ttsj="getui.permission.GetuiService.com.valrovan.ttsj";
    }
}
