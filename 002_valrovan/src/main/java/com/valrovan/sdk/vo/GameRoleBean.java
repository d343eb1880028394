/*
 * Mutable holder for the role data a game passes to setRoleData. Every field is a String, null
 * until set. The accessors store and return values exactly as given, with no checks, trimming or
 * defaults. Numeric values such as level, vip or balance must be formatted as text by the caller.
 */
package com.valrovan.sdk.vo;

/**
 * 游戏角色信息（setRoleData 上报）
 */
public class GameRoleBean {

    // 余额
    private String balance;

    // 渠道
    private String channel;

    // 等级
    private String level;

    // 坐骑
    private String mount;

    // 帮派名称
    private String partyname;

    // 角色ID
    private String roleid;

    // 角色名称
    private String rolename;

    // 区服ID
    private String server_id;

    // 性别
    private String sex;

    // 战力
    private String sword;

    // 上报类型
    private String type;

    // VIP等级
    private String vip;

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMount() {
        return mount;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    public String getPartyname() {
        return partyname;
    }

    public void setPartyname(String partyname) {
        this.partyname = partyname;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    /**
     * The underscore in server_id carries into the accessor names getServer_id and setServer_id.
     */
    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSword() {
        return sword;
    }

    public void setSword(String sword) {
        this.sword = sword;
    }

    /**
     * type is free text; nothing in this class limits which report types are allowed.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
