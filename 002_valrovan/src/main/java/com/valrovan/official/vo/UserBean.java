/*
 * Mutable bean for a logged-in user, filled through setters or by JSON deserialization. It holds
 * no logic beyond get and set.
 */
package com.valrovan.official.vo;

import com.google.gson.annotations.SerializedName;

/**
 * 登录用户；type 11为账号，12为游客
 */
public class UserBean {
    private String account;
    private String password;
    private String union_uid;
    private String login_token;
    private int type;
    /**
     * Gson maps the JSON key is_bind onto this field; the other fields use their own names as
     * keys.
     */
    @SerializedName("is_bind")
    private boolean bind;

    public UserBean() {
    }

    /**
     * Leaves union_uid and login_token null, type 0 and bind false until they are set.
     */
    public UserBean(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUnion_uid() {
        return union_uid;
    }

    public void setUnion_uid(String union_uid) {
        this.union_uid = union_uid;
    }

    public String getLogin_token() {
        return login_token;
    }

    public void setLogin_token(String login_token) {
        this.login_token = login_token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
