/*
 * A null-or-empty check and UTF-8 form encoding of a string map.
 */
package com.valrovan.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtils {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 表单编码（application/x-www-form-urlencoded），值为null的参数不写入
     */
    public static String toFormBody(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                // '&' goes only between written pairs: {a:"1", b:null, c:"x y"} gives "a=1&c=x+y",
                // in the map's iteration order.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
