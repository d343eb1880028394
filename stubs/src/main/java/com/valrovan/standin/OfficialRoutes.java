/*
 * Stand-in routes of the official SDK server (com.valrovan.official: init, accounts, role data), not the
 * real service. Accounts, tokens and roles live in memory for the server's lifetime.
 * Every request carries app_id, sdk_ver, lang (and ad_ver, package_ver when set), form-encoded.
 *
 * Settings (read per request, defaults in brackets):
 *   official_app_id     the one app id the server knows [1001]; any other app_id -> Reject 1001
 *   is_login, is_pay    login / pay switches of the init answer [true]
 *   login_sec           auto-login countdown in seconds, 0 = silent token login [0]
 *   login_notice, pay_notice   notices shown by the SDK [""]
 *   qq, weixin, phone   service contacts [""]; txt_qq, txt_weixin, txt_phone their labels [QQ, WeChat, Phone]
 *   show_guest_bind     isShowGuestBind: unbound guests see the bind notice [true]
 *   show_account_bind   isShowAccountBind: unbound accounts see the bind notice [false]
 *   users               accounts that exist besides the guests, "name:password,name2:password2" [""] (type 11)
 *
 * POST /v4/app/initialize  -> {is_login, is_pay, login_sec, login_notice, pay_notice, qq, txt_qq, weixin,
 *                              txt_weixin, phone, txt_phone, isShowGuestBind, isShowAccountBind}
 * POST /v4/user/guest      -> a new guest {account "g<8 digits>", password (8 random), union_uid, login_token,
 *                              type 12, is_bind false}
 * POST /v4/user/login      account, password -> {account, union_uid, login_token (new), type, is_bind};
 *                              2001 missing, 2002 no such account, 2003 wrong password
 * POST /v4/user/autologin  account, login_token -> as login, with a new token; 2004 unknown or old token
 * POST /V3/role/collect    union_uid of a known user (else 2005), roleid (else 2006), rolename, level,
 *                              server_id, ... -> {roleid, roles: how many roles this user has reported}
 */
package com.valrovan.standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class OfficialRoutes {

    private static final int TYPE_ACCOUNT = 11;
    private static final int TYPE_GUEST = 12;

    private static class Account {
        String account;
        String password;
        String unionUid;
        String token;
        int type;
        Map<String, Map<String, String>> roles = new ConcurrentHashMap<String, Map<String, String>>();
    }

    static void register(final StandInServer s) {
        final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
        final AtomicInteger seq = new AtomicInteger();
        final SecureRandom random = new SecureRandom();

        s.post("/v4/app/initialize", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                Properties p = s.settings();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("is_login", Boolean.parseBoolean(p.getProperty("is_login", "true")));
                data.put("is_pay", Boolean.parseBoolean(p.getProperty("is_pay", "true")));
                data.put("login_sec", Integer.parseInt(p.getProperty("login_sec", "0")));
                data.put("isShowGuestBind", Boolean.parseBoolean(p.getProperty("show_guest_bind", "true")));
                data.put("isShowAccountBind", Boolean.parseBoolean(p.getProperty("show_account_bind", "false")));
                for (String key : new String[]{"login_notice", "pay_notice", "qq", "weixin", "phone"}) {
                    data.put(key, p.getProperty(key, ""));
                }
                data.put("txt_qq", p.getProperty("txt_qq", "QQ"));
                data.put("txt_weixin", p.getProperty("txt_weixin", "WeChat"));
                data.put("txt_phone", p.getProperty("txt_phone", "Phone"));
                return data;
            }
        });

        s.post("/v4/user/guest", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                int n = seq.incrementAndGet();
                Account a = new Account();
                StringBuilder psw = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    psw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
                }
                a.password = psw.toString();
                a.unionUid = String.valueOf(100000 + n);
                a.type = TYPE_GUEST;
                do {
                    a.account = String.format("g%08d", 10000000 + random.nextInt(90000000));
                } while (accounts.putIfAbsent(a.account, a) != null);
                Map<String, Object> data = answer(a);
                data.put("password", a.password);
                return data;
            }
        });

        s.post("/v4/user/login", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                String account = form.get("account");
                String password = form.get("password");
                if (isEmpty(account) || isEmpty(password)) {
                    throw new StandInServer.Reject(2001, "Enter the account and the password");
                }
                Account a = find(s, accounts, seq, account);
                if (a == null) {
                    throw new StandInServer.Reject(2002, "No such account");
                }
                if (!a.password.equals(password)) {
                    throw new StandInServer.Reject(2003, "Wrong password");
                }
                return answer(a);
            }
        });

        s.post("/v4/user/autologin", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                Account a = accounts.get(String.valueOf(form.get("account")));
                if (a == null || a.token == null || !a.token.equals(form.get("login_token"))) {
                    throw new StandInServer.Reject(2004, "The login has expired, please log in again");
                }
                return answer(a);
            }
        });

        s.post("/V3/role/collect", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                checkApp(s, form);
                Account owner = null;
                for (Account a : accounts.values()) {
                    if (a.unionUid.equals(form.get("union_uid"))) {
                        owner = a;
                    }
                }
                if (owner == null) {
                    throw new StandInServer.Reject(2005, "Not logged in");
                }
                if (isEmpty(form.get("roleid"))) {
                    throw new StandInServer.Reject(2006, "roleid missing");
                }
                owner.roles.put(form.get("server_id") + "/" + form.get("roleid"), new HashMap<String, String>(form));
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("roleid", form.get("roleid"));
                data.put("roles", owner.roles.size());
                return data;
            }
        });
    }

    /**
     * A login: a new token replaces the old one.
     */
    private static Map<String, Object> answer(Account a) {
        a.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("account", a.account);
        data.put("union_uid", a.unionUid);
        data.put("login_token", a.token);
        data.put("type", a.type);
        data.put("is_bind", false);
        return data;
    }

    /**
     * Known account, or one named in the users setting (created on first use).
     */
    private static synchronized Account find(StandInServer s, Map<String, Account> accounts, AtomicInteger seq, String account) {
        Account a = accounts.get(account);
        if (a != null) {
            return a;
        }
        for (String entry : s.settings().getProperty("users", "").split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0 && entry.substring(0, colon).trim().equals(account)) {
                a = new Account();
                a.account = account;
                a.password = entry.substring(colon + 1).trim();
                a.unionUid = String.valueOf(100000 + seq.incrementAndGet());
                a.type = TYPE_ACCOUNT;
                accounts.put(account, a);
                return a;
            }
        }
        return null;
    }

    private static void checkApp(StandInServer s, Map<String, String> form) throws StandInServer.Reject {
        String appId = s.settings().getProperty("official_app_id", "1001");
        if (!appId.equals(form.get("app_id"))) {
            throw new StandInServer.Reject(1001, "Unknown app_id " + form.get("app_id"));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
