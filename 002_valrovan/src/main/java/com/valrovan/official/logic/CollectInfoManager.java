/*
 * Reports game role details to the server as a form POST. No result handling is added here: the
 * reply is parsed as a bare BaseResponse and goes straight to the given callback.
 */
package com.valrovan.official.logic;

import android.content.Context;

import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.dto.BaseResponse;
import com.valrovan.official.oknet.OkHttpAsyncTask;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.vo.GameRoleBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色信息上报 Constant.Api.COLLECT_ROLE（带当前用户的union_uid）
 */
public class CollectInfoManager {

    private static CollectInfoManager sInstance;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized CollectInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new CollectInfoManager();
        }
        return sInstance;
    }

    /**
     * response可为null；不显示加载框
     */
    public void collectGameRoleInfo(Context context, GameRoleBean role, IResponse<BaseResponse> response) {
        Map<String, String> params = new HashMap<>();
        // With no logged-in user the union_uid key is left out entirely, not sent empty.
        if (ValroVanContext.currentUser != null) {
            params.put("union_uid", ValroVanContext.currentUser.getUnion_uid());
        }
        // role must be non-null. Null getter results go into the map as null values, and
        // StringUtils.toFormBody decides how they are encoded.
        params.put("roleid", role.getRoleid());
        params.put("rolename", role.getRolename());
        params.put("level", role.getLevel());
        params.put("server_id", role.getServer_id());
        params.put("balance", role.getBalance());
        params.put("channel", role.getChannel());
        params.put("mount", role.getMount());
        params.put("partyname", role.getPartyname());
        params.put("sex", role.getSex());
        params.put("sword", role.getSword());
        params.put("type", role.getType());
        params.put("vip", role.getVip());
        // The application context is not an Activity, so no loading dialog is shown and the
        // request cannot be tied to a screen.
        new OkHttpAsyncTask<>(response, BaseResponse.class, context.getApplicationContext())
                .execute(Constant.Api.COLLECT_ROLE, params);
    }
}
