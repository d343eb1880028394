/*
 * Init flags from the fusion server, read as booleans.
 */
package com.valrovan.sdk.vo;

/**
 * 融合服务器初始化结果（/sdk/app/initialize 的 data）
 */
public class InitResult {

    // 1：检测整包更新
    private int is_update;

    // 1：检测增量更新
    private int is_diff_update;

    /**
     * Only 1 means on; 0, a missing value (default 0) or any other number means off.
     */
    public boolean isUpdate() {
        return is_update == 1;
    }

    public boolean isDiffUpdate() {
        return is_diff_update == 1;
    }
}
