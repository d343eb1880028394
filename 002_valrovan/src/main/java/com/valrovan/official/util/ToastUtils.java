/*
 * Shows a short toast, and does nothing when the context is null or the message is empty.
 */
package com.valrovan.official.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * 短提示；空信息不显示
     */
    public static void show(Context context, String msg) {
        if (context == null || StringUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
