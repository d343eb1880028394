/*
 * Connects the login screen to UserManager. Each login method passes an IResponse callback to
 * UserManager and forwards the outcome to the view as onLoginSuccess or showError. doLogin
 * validates the account and password locally before any request is made. Guest login may also open
 * a bind dialog, depending on the result and on flags in ValroVanContext.initResultBean. The
 * record methods hand the stored user list and deletions straight to UserManager.
 */
package com.valrovan.official.contract.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.valrovan.official.activity.BindNoticeDialog;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.contract.LoginContract;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.logic.UserManager;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.vo.UserBean;

import java.util.List;

public class LoginPresenter implements LoginContract.Presenter {

    private LoginContract.View mLoginView;
    private Context mContext;
    private UserManager mUserManager;

    public LoginPresenter(Context context, LoginContract.View loginView) {
        this.mContext = context;
        this.mLoginView = loginView;
        this.mUserManager = UserManager.getInstance(context);
    }

    @Override
    public UserBean getLastUser() {
        return mUserManager.getLastLoginUser(mContext);
    }

    @Override
    public void doGuestLogin() {
        // On success the view is told first, and only afterwards is the bind dialog considered.
        mUserManager.doGuestLogin(mContext, new IResponse<UserBean>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(ValroVanException e) {
                if (mLoginView != null) {
                    mLoginView.showError(e.getMessage());
                }
            }

            @Override
            public void onComplete(UserBean response) {
                if (mLoginView != null) {
                    mLoginView.onLoginSuccess(response);
                }
                // The dialog appears only for an Activity context and an unbound user. A user of
                // type 12 also needs initResultBean.isShowGuestBind, and a user of type 11 also
                // needs isShowAccountBind. Any other type depends on isBind alone. For example, an
                // unbound type 12 user with isShowGuestBind false gets no dialog.
                if (mContext instanceof Activity) {
                    //如果不是绑定状态 显示绑定提示框
                    if(!response.isBind()&&
                            (response.getType()!=12 || ValroVanContext.initResultBean.isShowGuestBind) &&
                            (response.getType()!=11 || ValroVanContext.initResultBean.isShowAccountBind)){
                        new BindNoticeDialog().showBindNoticeDialog(response.getAccount(), response.getPassword(),response.getUnion_uid(), response.getLogin_token());
                    }
                }
            }
        });
    }

    @Override
    public void doLogin(UserBean user) {
        // Each pair holds a pass flag and a message. The loop shows the message of the first
        // failing pair and returns, so no login request is sent until every check passes.
        List<Pair<Boolean, String>> checkRsl = mUserManager.checkAccountAndPwd(user.getAccount(), user.getPassword());
        for (int i = 0; i < checkRsl.size(); i++) {
            if (!checkRsl.get(i).first) {
                mLoginView.showError(checkRsl.get(i).second);
                return;
            }
        }
        mUserManager.doLogin(mContext, user, new IResponse<UserBean>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(UserBean response) {
                if (mLoginView != null) {
                    mLoginView.onLoginSuccess(response);
                }
            }

            @Override
            public void onError(ValroVanException e) {
                if (mLoginView != null) {
                    mLoginView.showError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void doTokenLogin(UserBean userBean) {
        // Sends the given saved user to UserManager.doAutoLogin, not the password login used by
        // doLogin.
        mUserManager.doAutoLogin(mContext, userBean, new IResponse<UserBean>() {
            @Override
            public void onStart() {

            }
            @Override
            public void onError(ValroVanException e) {
                mLoginView.showError(e.getMessage());
            }

            @Override
            public void onComplete(UserBean response) {
                mLoginView.onLoginSuccess(response);
            }
        });
    }

    @Override
    public List<UserBean> getLoginRecord() {
        return mUserManager.findAllUser();
    }

    @Override
    public void removeLoginRecord(String userName) {
        mUserManager.delUser(userName);
    }
}
