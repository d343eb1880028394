/*
 * Stand-in routes of the fusion server (sign-in and billing of com.valrovan.sdk), not the real service.
 * Every request carries app_id (and sdk_ver, fusion_ver when set), form-encoded.
 *
 * Settings (read per request):
 *   fusion_app_id          the one app id the server knows (default 1001); any other app_id -> Reject 1001
 *   fusion_is_update       1 turns on the full-update check in the init answer (default 0)
 *   fusion_is_diff_update  1 turns on the diff-update check in the init answer (default 0)
 *
 * POST /sdk/app/initialize  -> {is_update, is_diff_update}
 * POST /sdk/user/login      account, union_uid, login_token of the official login (all required, else 1002)
 *                           -> {account, union_uid: "<app_id>_<union_uid>", login_token: a new token}
 * POST /sdk/pay/request     cp_order_id (required), amount in cents (integer > 0, else 1003), good_name,
 *                           server_no, role_name, role_level, extension
 *                           -> {order_id: "F<app_id>-<n>" (n counts up per server), gold: amount, ext: extension}
 */
package com.valrovan.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class FusionRoutes {

    static void register(final StandInServer s) {
        final AtomicInteger orderSeq = new AtomicInteger();

        s.post("/sdk/app/initialize", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("is_update", flag(s, "fusion_is_update"));
                data.put("is_diff_update", flag(s, "fusion_is_diff_update"));
                return data;
            }
        });

        s.post("/sdk/user/login", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                String appId = checkApp(s, form);
                for (String key : new String[]{"account", "union_uid", "login_token"}) {
                    if (isEmpty(form.get(key))) {
                        throw new StandInServer.Reject(1002, "missing " + key);
                    }
                }
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("account", form.get("account"));
                data.put("union_uid", appId + "_" + form.get("union_uid"));
                data.put("login_token", UUID.randomUUID().toString().replace("-", ""));
                return data;
            }
        });

        s.post("/sdk/pay/request", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                String appId = checkApp(s, form);
                if (isEmpty(form.get("cp_order_id"))) {
                    throw new StandInServer.Reject(1002, "missing cp_order_id");
                }
                long amount;
                try {
                    amount = Long.parseLong(form.get("amount"));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) {
                    throw new StandInServer.Reject(1003, "bad amount " + form.get("amount"));
                }
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("order_id", "F" + appId + "-" + orderSeq.incrementAndGet());
                data.put("gold", amount);
                data.put("ext", form.get("extension") == null ? "" : form.get("extension"));
                return data;
            }
        });
    }

    private static String checkApp(StandInServer s, Map<String, String> form) throws StandInServer.Reject {
        String appId = form.get("app_id");
        if (appId == null || !appId.equals(s.settings().getProperty("fusion_app_id", "1001"))) {
            throw new StandInServer.Reject(1001, "unknown app_id " + appId);
        }
        return appId;
    }

    private static int flag(StandInServer s, String key) {
        return "1".equals(s.settings().getProperty(key, "0").trim()) ? 1 : 0;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
