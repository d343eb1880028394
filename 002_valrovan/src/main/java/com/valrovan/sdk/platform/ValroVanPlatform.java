/*
 * Adapts an external Api to the ThridPartyPlatform contract. init gets the Api instance, starts
 * its initialisation and registers a user listener on CallbackHelper, and each callback is passed
 * on to the SDK's CallbackHandler or to the caller's listener. The other methods forward to mApi
 * only after init has set it, so calls made earlier do nothing, except exit, which still reports
 * onGameExit. Role data and pay results are copied field by field between the two packages' bean
 * types. getLoginParam turns the three login values into JSON, in the same order that
 * onLoginSuccess packs them.
 */
package com.valrovan.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.PayResult;
import com.valrovan.sdk.common.ThridPartyPlatform;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.ValroVanSdk;
import com.valrovan.sdk.vo.GameRoleBean;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ValroVanPlatform extends ThridPartyPlatform {

	/**
	 * Stays null until init runs; every forwarding method checks it before use.
	 */
	private Api mApi;

	@Override
	public void init(final Activity context, Properties properties, final CallbackHandler.OnInitListener initListener) {
		// Assigned before valroVanInit is called, so the lifecycle methods forward even while
		// init's result is still pending.
		mApi = Api.getInstance(context);
		AppInfo appInfo = new AppInfo();
		// Properties.getProperty returns null for a missing key, and that null is passed into
		// AppInfo unchanged.
		appInfo.setAppId(properties.getProperty("ln_appid"));
		appInfo.setAppSeceret(properties.getProperty("ln_appkey"));
		appInfo.setAdVer(properties.getProperty("ln_fusion_ver"));
		mApi.valroVanInit(context, appInfo, new CallbackHelper.OnInitListener() {

			@Override
			public void onSuccess() {
				if (initListener != null) {
					initListener.onSuccess();
				}
			}

			@Override
			public void onFailure(int code, String message) {
				if (initListener != null) {
					initListener.onFailure(code, message);
				}
			}
		});

		// login() returns nothing itself; login success, login failure and logout are all reported
		// through this listener.
		CallbackHelper.setOnUserListener(new CallbackHelper.OnUserListener() {
			@Override
			public void onLoginSuccess(String account, String union_uid, String login_token) {
				// The array order is fixed: account at 0, union_uid at 1 and login_token at 2,
				// matching the indexes getLoginParam reads.
				if (ValroVanSdk.isRepackage) {
					String[] loginParams = new String[3];
					loginParams[0] = account;
					loginParams[1] = union_uid;
					loginParams[2] = login_token;
					doFusionSdkLogin(context, loginParams);
				} else {
					CallbackHandler.onLoginSuccess(account, union_uid, login_token);
				}
			}

			@Override
			public void onLoginFailure(int code, String message) {
				// Failure and logout go straight to CallbackHandler whatever isRepackage is.
				CallbackHandler.onLoginFailure(code, message);
			}

			@Override
			public void onLogout() {
				CallbackHandler.onLogoutSuccess();
			}
		});
	}

	@Override
	public void login(Activity context) {
		if (mApi != null) {
			mApi.valroVanLogin(context);
		}
	}

	@Override
	public void logout(Activity context) {
		if (mApi != null) {
			mApi.valroVanLogout(context);
		}
	}

	@Override
	public void exit(final Activity context, final CallbackHandler.OnExitListener onExitListener) {
		if (mApi != null) {
			mApi.ValroVanExit(context, new CallbackHelper.OnExitListener() {
				@Override
				public void onGameExit() {
					if (onExitListener != null) {
						onExitListener.onGameExit();
					}
				}

				@Override
				public void onChannelExit() {
					if (onExitListener != null) {
						onExitListener.onChannelExit();
					}
				}
			});
		} else if (onExitListener != null) {
			onExitListener.onGameExit();
		}
	}

	@Override
	public void setRoleData(Context context, GameRoleBean gameRoleBean) {
		if (mApi != null) {
			com.valrovan.official.vo.GameRoleBean roleData = new com.valrovan.official.vo.GameRoleBean();
			roleData.setBalance(gameRoleBean.getBalance());
			roleData.setChannel(gameRoleBean.getChannel());
			roleData.setLevel(gameRoleBean.getLevel());
			roleData.setMount(gameRoleBean.getMount());
			roleData.setPartyname(gameRoleBean.getPartyname());
			roleData.setRoleid(gameRoleBean.getRoleid());
			roleData.setRolename(gameRoleBean.getRolename());
			roleData.setServer_id(gameRoleBean.getServer_id());
			roleData.setSex(gameRoleBean.getSex());
			roleData.setSword(gameRoleBean.getSword());
			roleData.setType(gameRoleBean.getType());
			roleData.setVip(gameRoleBean.getVip());
			mApi.setRoleData(context, roleData);
		}
	}

	/**
	 * This and the lifecycle and intent methods below forward their arguments unchanged and do
	 * nothing before init.
	 */
	@Override
	public void onCreate(Activity context) {
		if (mApi != null) {
			mApi.onCreate(context);
		}
	}

	@Override
	public void onStop(Activity context) {
		if (mApi != null) {
			mApi.onStop(context);
		}
	}

	@Override
	public void onDestroy(Activity context) {
		if (mApi != null) {
			mApi.onDestroy(context);
		}
	}

	@Override
	public void onResume(Activity context) {
		if (mApi != null) {
			mApi.onResume(context);
		}
	}

	@Override
	public void onPause(Activity context) {
		if (mApi != null) {
			mApi.onPause(context);
		}
	}

	@Override
	public void onStart(Activity context) {
		if (mApi != null) {
			mApi.onStart(context);
		}
	}

	@Override
	public void onRestart(Activity context) {
		if (mApi != null) {
			mApi.onRestart(context);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mApi != null) {
			mApi.onNewIntent(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mApi != null) {
			mApi.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected JSONObject getLoginParam(String... loginParams) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("account", loginParams[0]);
		jsonObj.put("union_uid", loginParams[1]);
		jsonObj.put("login_token", loginParams[2]);
		return jsonObj;
	}

	@Override
	public void parseOrderAndPay(Context context, JsonObject jsonObj, final CallbackHandler.OnChargeListener onChargeListener) {
		// Before init this returns without calling onChargeListener at all, unlike exit.
		if (mApi != null) {
			// The "ext" value is what gets passed to valroVanCharge as the token argument.
			String token = jsonObj.get("ext").getAsString();

			long gold = jsonObj.get("gold").getAsLong();
			String orderNo = jsonObj.get("order_id").getAsString();
			String goodName = jsonObj.get("cp_goodName").getAsString();
			String cpServerNo = jsonObj.get("cp_serverNo").getAsString();
			String cpRoleName = jsonObj.get("cp_roleName").getAsString();
			String cpRolelevel = jsonObj.get("cp_rolelevel").getAsString();
			boolean cpIsFixed = jsonObj.get("cp_isFixed").getAsBoolean();
			mApi.valroVanCharge(context, orderNo, goodName, gold, cpServerNo, cpRoleName, cpRolelevel, cpIsFixed, token, new CallbackHelper.OnChargeListener() {
				@Override
				public void onFailure(int code, String message) {
					if (onChargeListener != null) {
						onChargeListener.onFailure(code, message);
					}
				}

				@Override
				public void onSuccess(PayResult payResult) {
					if (onChargeListener != null) {
						// Only the amount and the pay identifier are carried into the SDK's own
						// PayResult type.
						com.valrovan.sdk.vo.PayResult payRsl = new com.valrovan.sdk.vo.PayResult();
						payRsl.setAmount(payResult.getAmount());
						payRsl.setPayIdentify(payResult.getPayIdentify());
						onChargeListener.onSuccess(payRsl);
					}
				}
			});
		}

	}
}
