/*
 * Provides a single shared entry point that the game calls to initialise, log in, charge, log out
 * and follow activity lifecycle events. The constructor reads host and language settings into
 * ValroVanContext. valroVanInit saves the app info and runs InitialManager. valroVanLogin checks
 * the server's init result, re-running init from the saved app info if needed, and then doLogin
 * picks a login screen or a silent auto-login. The isLogout flag, set by valroVanLogout, links
 * logout to the next login, and the role stored by setRoleData supplies the role id for
 * valroVanCharge.
 */
package com.valrovan.official.open;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valrovan.official.activity.AutoLoginActivity;
import com.valrovan.official.activity.IndexActivity;
import com.valrovan.official.activity.LoginActivity;
import com.valrovan.official.activity.NoticeDialogActivity;
import com.valrovan.official.activity.PyActivity;
import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.dto.InitializeResponse;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.logic.CollectInfoManager;
import com.valrovan.official.logic.FloatManager;
import com.valrovan.official.logic.InitialManager;
import com.valrovan.official.logic.UserManager;
import com.valrovan.official.oknet.OkHttpAsyncTask;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.util.StringUtils;
import com.valrovan.official.util.ToastUtils;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.GameRoleBean;
import com.valrovan.official.vo.UserBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 类描述：官方SDK接口
 */
@SuppressLint("NewApi")
public class Api {
	private static final String TAG = Api.class.getSimpleName();
	/**
	 * Created once by getInstance; the activity passed on later calls is ignored.
	 */
	private static Api sInstance;
	/**
	 * Overwritten by every valroVanInit and valroVanLogin call, so it holds the last activity
	 * given to either.
	 */
	public static Activity curActivity;
	/**
	 * 是否注销
	 */
	private boolean isLogout = false;

	/**
	 * 当前游戏角色
	 */
	private GameRoleBean mGameRole;

	/**
	 * If channel.properties is missing or unreadable, the exception is only printed and the
	 * defaults below apply.
	 */
	private Api(Activity activity) {
		Properties properties = new Properties();
		try{
			InputStream is = activity.getAssets().open("channel.properties");
			properties.load(is);
			is.close();
		}catch (IOException e){
			e.printStackTrace();
		}
		ValroVanContext.host = properties.getProperty("ln_host", "cn");
		// ResourcesUtil maps "zh", "tw" and "en" to a locale; the empty default or any other value
		// falls back to the device default.
		ValroVanContext.language = properties.getProperty("ln_lang", "");//获取多语言ID
		Constant.Message.init(activity);
	}

	/**
	 * The synchronized modifier keeps concurrent first calls from building two instances.
	 */
	public static synchronized Api getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new Api(activity);
		}
		return sInstance;
	}


	/**
	 * Stores the activity and appInfo in ValroVanContext before init starts, so valroVanLogin can later
	 * re-run init with the saved appInfo. The listener may be null.
	 */
	public void valroVanInit(final Activity activity, AppInfo appInfo, final CallbackHelper.OnInitListener listener) {
		curActivity = activity;
		ValroVanContext.appInfo = appInfo;
		ValroVanContext.context = activity;
		// The InitializeResponse itself is not passed on; the listener only learns success or the
		// error code and message.
		InitialManager.getInstance(activity).init(activity, new IResponse<InitializeResponse>() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(InitializeResponse result) {
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onError(ValroVanException e) {
				if (listener != null) {
					listener.onFailure(e.getErrorCode(), e.getMessage());
				}
			}
		});
	}


	public void valroVanLogin(final Activity activity){
		curActivity = activity;
		// Login is refused only when init succeeded and the server flag is off; in that case
		// doLogin is never reached.
		if(ValroVanContext.isInitSucc() && !ValroVanContext.initResultBean.is_login) {
			//登录功能已关闭
			NoticeDialogActivity.showNoticeDialog(activity, Constant.Message.LOGIN_DISABLE_TITLE, ValroVanContext.initResultBean.login_notice);
			CallbackHelper.onLoginFailure(-102, Constant.Message.LOGIN_DISABLE_MESSAGE);
		}
		else if (!ValroVanContext.isInitSucc()) {
			//未初始化，需要初始化
			if (ValroVanContext.appInfo == null) {
				// A null appInfo means valroVanInit was never called, so there is nothing to retry
				// init with.
				CallbackHelper.onLoginFailure(-104, Constant.Message.INIT_NULL);
				return;
			}
			// Retries init with the saved appInfo and logs in on success; any init error code is
			// replaced by -104 with LOGIN_INIT_FAIL, and this path shows no login notice.
			valroVanInit(activity, ValroVanContext.appInfo, new CallbackHelper.OnInitListener() {
				@Override
				public void onSuccess() {
					doLogin(activity);
				}

				@Override
				public void onFailure(int code, String msg) {
					CallbackHelper.onLoginFailure(-104, Constant.Message.LOGIN_INIT_FAIL);
				}
			});
		} else {
			// The login screen is launched before the bulletin dialog, so the dialog opens after
			// it.
			doLogin(activity);
			//初始化完成，公告不为空就显示
			if(!StringUtils.isEmpty(ValroVanContext.initResultBean.login_notice)) {
				NoticeDialogActivity.showNoticeDialog(activity, Constant.Message.BULLETIN, ValroVanContext.initResultBean.login_notice);
			}
		}
	}

	/**
	 * Picks the route in this order: after a logout it opens LoginActivity; with no auto-login
	 * user it opens IndexActivity; otherwise it auto-logs in silently when login_sec is 0 after a
	 * successful init, and opens AutoLoginActivity in every other case.
	 */
	private void doLogin(final Activity activity) {
		if (isLogout) {
			LoginActivity.startLogin(activity);
			// Clearing the flag means only the first login after a logout forces the manual login
			// screen.
			isLogout = false;
		} else {
			if (!UserManager.getInstance(activity).isAutoLogin(activity)) {
				IndexActivity.startIndex(activity);
			} else {
				if (ValroVanContext.isInitSucc() && ValroVanContext.initResultBean.login_sec == 0) {
					UserBean user = UserManager.getInstance(activity).getAutoLoginUser(activity);
					UserManager.getInstance(activity).doAutoLogin(activity, user, new IResponse<UserBean>() {
						@Override
						public void onStart() {

						}

						@Override
						public void onComplete(UserBean result) {
							// The float is shown before the game hears of the successful login.
							FloatManager.getInstance(activity).showFloat();
							CallbackHelper.onLoginSuccess(result.getAccount(), result.getUnion_uid(),result.getLogin_token());
						}

						@Override
						public void onError(ValroVanException e) {
							// A failed silent auto-login falls back to the manual login screen
							// after a toast.
							ToastUtils.show(activity, e.getMessage());
							LoginActivity.startLogin(activity);
						}
					});
				} else {
					AutoLoginActivity.startAutoLogin(activity);
				}
			}
		}
	}


	/**
	 * The listener is registered first so the failure callback below can reach it. When init has
	 * not succeeded, the pay checks are skipped and the pay channel screen opens anyway, with the
	 * role id from setRoleData or "" if none was set.
	 */
	public void valroVanCharge(Context context,String order_id, String product_name, long price, String server_id,String role_name, String role_level,
							boolean canSelectNum, String extension, final CallbackHelper.OnChargeListener listener){
		CallbackHelper.setOnChargeListener(listener);
		if(ValroVanContext.isInitSucc()) {
			if(!ValroVanContext.initResultBean.is_pay) {
				NoticeDialogActivity.showNoticeDialog(context, Constant.Message.PAY_DISABLE_TITLE, ValroVanContext.initResultBean.pay_notice);
				// Returning here keeps the pay channel screen from opening while payment is
				// disabled.
				CallbackHelper.onChargeFailure(-102, Constant.Message.PAY_DISABLE_MESSAGE);
				return;
			}
			//初始化完成，公告不为空就显示
			if(!StringUtils.isEmpty(ValroVanContext.initResultBean.pay_notice)) {
				NoticeDialogActivity.showNoticeDialog(context, Constant.Message.BULLETIN, ValroVanContext.initResultBean.pay_notice);
			}
		}
		//开始获取支付渠道
		PyActivity.startGetPayChannel(context, order_id, product_name, price,server_id,
				mGameRole == null ? "" : mGameRole.getRoleid(), role_name, role_level, extension, canSelectNum);
	}

	/**
	 * 游戏登出
	 * @param activity
	 */
	public void valroVanLogout(final Activity activity) {
		// Makes the next doLogin open LoginActivity instead of trying auto-login.
		isLogout = true;
		UserManager.getInstance(activity).logoutUser(activity, ValroVanContext.currentUser);
		FloatManager.getInstance(activity).removeFloat();
		// The game is told of the logout only after the float has been removed.
		CallbackHelper.onLogoutSuccess();
	}

	/**
	 * Does no SDK cleanup; it only calls onGameExit when a listener is given.
	 */
	public void ValroVanExit(final Activity activity, final CallbackHelper.OnExitListener listener){
		if (listener != null) {
			listener.onGameExit();
		}
	}

	public void setRoleData(Context context, GameRoleBean role) {
		// The stored role is later read by valroVanCharge; it is also sent on with a null third
		// argument.
		mGameRole = role;
		CollectInfoManager.getInstance().collectGameRoleInfo(context, mGameRole, null);
	}

	public void onCreate(Activity activity){

	}

	public void onStart(Activity activity) {

	}

	public void onStop(Activity activity) {
		// Each of onStop and onDestroy removes the float only while a user is logged in.
		if (ValroVanContext.isLogin) {
			FloatManager.getInstance(activity).removeFloat();
		}
		// Pending HTTP tasks are stopped on every stop, whether or not a user is logged in.
		OkHttpAsyncTask.stopAllHttpTask();
	}

	public void onRestart(Activity activity) {

	}

	public void onDestroy(Activity activity) {
		if (ValroVanContext.isLogin) {
			FloatManager.getInstance(activity).removeFloat();
		}
	}

	public void onNewIntent(Intent intent) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onResume(Activity activity) {
		if (ValroVanContext.isLogin) {
			// Shows the float again after onStop removed it.
			FloatManager.getInstance(activity).showFloat();
		}
	}

	public void onPause(Activity activity) {
	}
}
