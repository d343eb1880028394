/*
 * Login reply. UserManager rejects it as a parse error if data is null or has no account.
 */
package com.valrovan.official.dto;

import com.valrovan.official.vo.UserBean;

/**
 * /v4/user/guest、/v4/user/login、/v4/user/autologin 应答
 */
public class UserResponse extends BaseResponse {
    public UserBean data;
}
