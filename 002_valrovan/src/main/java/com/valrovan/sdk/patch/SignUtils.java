/*
 * Verifies a file against an expected MD5 hex string using Md5Util.
 */
package com.valrovan.sdk.patch;

import com.valrovan.sdk.util.Md5Util;
import com.valrovan.sdk.util.StringUtils;

import java.io.File;

public class SignUtils {

    /**
     * 文件的md5是否与给定md5一致（不区分大小写）；文件不存在或md5为空时为false
     */
    public static boolean checkMd5(String path, String md5) {
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(md5)) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        // Called on md5, which is non-empty here, so a null digest gives false rather than an
        // exception.
        return md5.equalsIgnoreCase(Md5Util.getMd5(file));
    }
}
