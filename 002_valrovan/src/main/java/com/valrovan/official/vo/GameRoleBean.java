package com.valrovan.official.vo;

/**
 * 游戏角色信息，由 setRoleData 上报 /V3/role/collect；字段同 com.valrovan.sdk.vo.GameRoleBean
 */
public class GameRoleBean extends com.valrovan.sdk.vo.GameRoleBean {
}
