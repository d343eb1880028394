/*
 * Same shape as the diff-check response: one data object whose private fields are exposed only
 * through getters, with is_update held as a string.
 */
package com.valrovan.sdk.dto;

/**
 * /sdk/check/update 的返回：is_update（0 无更新，1 有更新，2 强制更新）、标题、说明和下载地址
 */
public class CheckUpdateResponse {
    public Data data;

    public static class Data {
        private String is_update;
        private String title;
        private String remark;
        private String url;

        public String getIs_update() {
            return is_update;
        }

        public String getTitle() {
            return title;
        }

        public String getRemark() {
            return remark;
        }

        public String getUrl() {
            return url;
        }
    }
}
