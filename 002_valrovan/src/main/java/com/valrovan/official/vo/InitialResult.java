/*
 * Plain data holder with public fields and no logic. The switches, countdown and notice texts are
 * read directly from the fields.
 */
package com.valrovan.official.vo;

/**
 * 官方服务器初始化结果（/v4/app/initialize 的 data）
 */
public class InitialResult {
    /** 登录开关，关闭时显示login_notice */
    public boolean is_login;
    /** 支付开关，关闭时显示pay_notice */
    public boolean is_pay;
    /** 游客未绑定时是否提示绑定 */
    public boolean isShowGuestBind;
    /** 账号未绑定时是否提示绑定 */
    public boolean isShowAccountBind;
    /** 自动登录倒计时秒数，0为静默登录 */
    public int login_sec;
    public String login_notice;
    public String pay_notice;
    public String qq;
    public String txt_qq;
    public String weixin;
    public String txt_weixin;
    public String phone;
    public String txt_phone;
}
