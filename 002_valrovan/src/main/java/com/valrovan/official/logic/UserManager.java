/*
 * Handles guest, password and token logins, and keeps a local history of accounts that logged in.
 * Every login goes through request, and on success it saves the account row, turns on the
 * auto-login flag and only then updates ValroVanContext and calls back. The history lives in one
 * SQLite table keyed by account and ordered by login time. Each database method opens its own
 * connection and closes it before returning. The database and preference methods use the context
 * stored by getInstance, so getInstance must have been called with a context first.
 */
package com.valrovan.official.logic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.dto.UserResponse;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.oknet.OkHttpAsyncTask;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.util.StringUtils;
import com.valrovan.official.vo.UserBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 用户登录：游客、账号密码、token自动登录。登录成功后设置 ValroVanContext.isLogin/currentUser，
 * 把登录记录存入数据库 Constant.Persistence.DATA_BASE（表user，最近登录在前），
 * 并在偏好 Constant.Persistence.DATA_PREFERENCE 中打开自动登录。
 */
public class UserManager {

    /**
     * At least 4 characters, each a letter, a digit or one of _ @ . -; the upper limit of 20 is a
     * separate rule.
     */
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("[A-Za-z0-9_@.\\-]{4,}");
    /**
     * Printable ASCII from ! to ~, which excludes space; the empty string also matches, so length
     * is checked separately.
     */
    private static final Pattern PSW_PATTERN = Pattern.compile("[\\x21-\\x7e]*");
    private static final int ACCOUNT_MAX = 20;
    private static final int PSW_MIN = 6;
    private static final int PSW_MAX = 20;

    private static UserManager sInstance;

    private Context mContext;

    /**
     * 每次调用都记下最新的context（取其Application）；数据库每次操作时打开、用完关闭
     */
    public static synchronized UserManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserManager();
        }
        // Replaced on every call with the application context, so the stored context does not keep
        // an Activity alive.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * 每条规则一个 (是否通过, 提示)，通过时提示为 USER_CHECK_OK
     */
    public List<Pair<Boolean, String>> checkAccountAndPwd(String account, String password) {
        // Always returns four pairs in a fixed order. A null account fails only the first rule,
        // because the length rule passes for null. Example: "ab" with "secret1" fails the first
        // rule and passes the other three.
        List<Pair<Boolean, String>> rsl = new ArrayList<>();
        rsl.add(rule(account != null && ACCOUNT_PATTERN.matcher(account).matches(), Constant.Message.USER_ACCOUNT_FORMAT));
        rsl.add(rule(account == null || account.length() <= ACCOUNT_MAX, Constant.Message.USER_ACCOUNT_OVERLONG));
        rsl.add(rule(password != null && password.length() >= PSW_MIN && password.length() <= PSW_MAX, Constant.Message.USER_PSW_FORMAT));
        rsl.add(rule(password == null || PSW_PATTERN.matcher(password).matches(), Constant.Message.USER_PSW_INVALID));
        return rsl;
    }

    private static Pair<Boolean, String> rule(boolean ok, String message) {
        return new Pair<>(ok, ok ? Constant.Message.USER_CHECK_OK : message);
    }

    public void doGuestLogin(Context context, IResponse<UserBean> response) {
        // No password is passed, so a guest's stored password is whatever the server returns (null
        // if none).
        request(context, Constant.Api.GUEST_LOGIN, new HashMap<String, String>(), null, response);
    }

    public void doLogin(Context context, UserBean user, IResponse<UserBean> response) {
        Map<String, String> params = new HashMap<>();
        params.put("account", user.getAccount());
        params.put("password", user.getPassword());
        // The typed password is kept locally in case the reply omits it.
        request(context, Constant.Api.LOGIN, params, user.getPassword(), response);
    }

    public void doAutoLogin(Context context, UserBean user, IResponse<UserBean> response) {
        // A missing user or token fails synchronously with -107, before any onStart.
        if (user == null || StringUtils.isEmpty(user.getLogin_token())) {
            response.onError(new ValroVanException(-107, Constant.Message.USER_ACCOUNT_FORMAT));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("account", user.getAccount());
        params.put("union_uid", user.getUnion_uid());
        params.put("login_token", user.getLogin_token());
        request(context, Constant.Api.AUTO_LOGIN, params, user.getPassword(), response);
    }

    /**
     * password：应答不带密码时存入记录的密码（游客的密码由服务器生成并返回）
     */
    private void request(Context context, String api, Map<String, String> params, final String password,
                         final IResponse<UserBean> response) {
        new OkHttpAsyncTask<>(new IResponse<UserResponse>() {
            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public void onComplete(UserResponse result) {
                UserBean user = result.data;
                // A reply without an account is rejected before anything is saved or the login
                // state changes.
                if (user == null || StringUtils.isEmpty(user.getAccount())) {
                    response.onError(new ValroVanException(OkHttpAsyncTask.JSON_DATA_ERR, Constant.Message.HTTP_PARSE_ERROR));
                    return;
                }
                if (StringUtils.isEmpty(user.getPassword())) {
                    // Only an empty server password is replaced; a password from the server wins
                    // over the local one.
                    user.setPassword(password);
                }
                // Saving first means getLastLoginUser returns this account by the time the
                // caller's onComplete runs.
                saveUser(user);
                setAutoLogin(true);
                ValroVanContext.currentUser = user;
                ValroVanContext.isLogin = true;
                response.onComplete(user);
            }

            @Override
            public void onError(ValroVanException e) {
                response.onError(e);
            }
        }, UserResponse.class, context).execute(api, params);
    }

    public UserBean getLastLoginUser(Context context) {
        // With limit 1 the query returns only the newest row, or an empty list if the table is
        // empty.
        List<UserBean> users = query(1);
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * 自动登录：偏好开关打开，且最近一次登录的记录带token
     */
    public boolean isAutoLogin(Context context) {
        UserBean user = getLastLoginUser(context);
        // Both conditions must hold: the flag alone is not enough if the newest record has no
        // token.
        return preferences().getBoolean(Constant.Persistence.DATA_PREFERENCE_AUTO_LOGIN, false)
                && user != null && !StringUtils.isEmpty(user.getLogin_token());
    }

    public UserBean getAutoLoginUser(Context context) {
        return getLastLoginUser(context);
    }

    /**
     * 注销：清除登录状态并关闭自动登录；登录记录保留
     */
    public void logoutUser(Context context, UserBean user) {
        // currentUser is left set and the stored rows, tokens included, are kept; only isLogin and
        // the flag change.
        ValroVanContext.isLogin = false;
        setAutoLogin(false);
    }

    /**
     * 所有登录记录，最近登录在前
     */
    public List<UserBean> findAllUser() {
        return query(-1);
    }

    public void delUser(String account) {
        // The delete matches the primary key, so it removes at most one row; an unknown account
        // deletes nothing.
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        try {
            db.delete(DbHelper.TABLE, "account = ?", new String[]{account});
        } finally {
            db.close();
        }
    }

    private void saveUser(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("account", user.getAccount());
        values.put("password", user.getPassword());
        values.put("union_uid", user.getUnion_uid());
        values.put("login_token", user.getLogin_token());
        values.put("type", user.getType());
        values.put("is_bind", user.isBind() ? 1 : 0);
        // The current time makes this account sort first in query.
        values.put("login_time", System.currentTimeMillis());
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        try {
            // account is the primary key, so logging in again with an account replaces its old row
            // instead of adding one.
            db.insertWithOnConflict(DbHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    private List<UserBean> query(int limit) {
        List<UserBean> users = new ArrayList<>();
        SQLiteDatabase db = new DbHelper(mContext).getReadableDatabase();
        try {
            Cursor c = db.query(DbHelper.TABLE, null, null, null, null, null,
                    "login_time DESC, rowid DESC", limit > 0 ? String.valueOf(limit) : null);
            try {
                while (c.moveToNext()) {
                    UserBean user = new UserBean();
                    // getColumnIndexOrThrow fails loudly if the schema lacks a column instead of
                    // reading index -1.
                    user.setAccount(c.getString(c.getColumnIndexOrThrow("account")));
                    user.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
                    user.setUnion_uid(c.getString(c.getColumnIndexOrThrow("union_uid")));
                    user.setLogin_token(c.getString(c.getColumnIndexOrThrow("login_token")));
                    user.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                    user.setBind(c.getInt(c.getColumnIndexOrThrow("is_bind")) != 0);
                    users.add(user);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return users;
    }

    private void setAutoLogin(boolean on) {
        preferences().edit().putBoolean(Constant.Persistence.DATA_PREFERENCE_AUTO_LOGIN, on).apply();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(Constant.Persistence.DATA_PREFERENCE, Context.MODE_PRIVATE);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        static final String TABLE = "user";

        DbHelper(Context context) {
            // Schema version 1; onCreate builds the table once, the first time the database file
            // is opened.
            super(context, Constant.Persistence.DATA_BASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, password TEXT, union_uid TEXT,"
                    + " login_token TEXT, type INTEGER, is_bind INTEGER, login_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
