/*
 * Fields may be null; ThridPartyPlatform treats missing data or a missing union_uid as a login
 * failure.
 */
package com.valrovan.sdk.dto;

/**
 * /sdk/user/login 的返回：融合用户
 */
public class LoginResponse {
    public Data data;

    public static class Data {
        public String account;
        public String union_uid;
        public String login_token;
    }
}
