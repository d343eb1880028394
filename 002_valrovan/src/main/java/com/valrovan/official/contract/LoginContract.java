package com.valrovan.official.contract;

import com.valrovan.official.vo.UserBean;

import java.util.List;

/**
 * Contract between the login screens and their presenter. The View receives error messages and the
 * logged-in user, and the Presenter runs guest, password and token logins and manages saved login
 * records.
 */
public interface LoginContract {

    interface View {
        void showError(String msg);

        void onLoginSuccess(UserBean user);
    }

    interface Presenter {
        UserBean getLastUser();

        void doGuestLogin();

        void doLogin(UserBean user);

        void doTokenLogin(UserBean user);

        List<UserBean> getLoginRecord();

        void removeLoginRecord(String userName);
    }
}
