package com.valrovan.official.util;

/**
 * 同 com.valrovan.sdk.util.StringUtils
 */
public class StringUtils extends com.valrovan.sdk.util.StringUtils {
}
