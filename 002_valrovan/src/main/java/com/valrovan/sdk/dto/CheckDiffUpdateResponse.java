/*
 * Read-only holder shaped like the {"data": ...} object that OkHttpAsyncTask parses into.
 * is_update is kept as a string, so callers compare text such as "2" rather than numbers.
 */
package com.valrovan.sdk.dto;

/**
 * /sdk/check/diff 的返回：is_update（0 无更新，1 有更新，2 强制更新）、旧包md5、合成后新包md5、补丁地址和说明
 */
public class CheckDiffUpdateResponse {
    public Data data;

    public static class Data {
        private String is_update;
        private String md5;
        private String md5_new;
        private String url;
        private String remark;

        public String getIs_update() {
            return is_update;
        }

        public String getMd5() {
            return md5;
        }

        public String getMd5_new() {
            return md5_new;
        }

        public String getUrl() {
            return url;
        }

        public String getRemark() {
            return remark;
        }
    }
}
