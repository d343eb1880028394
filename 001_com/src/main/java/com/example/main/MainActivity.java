/*
 * Demo screen that binds seven buttons to calls on the ReYun analytics class. Six of them send one
 * fixed sample record each: login, register, payment, economy, quest or a custom event. The
 * seventh shuts the SDK down and closes the screen. onCreate turns on the SDK debug flag, wires
 * the listener and initialises the SDK with the application context. onDestroy ends the whole
 * process unless the destroy is part of a configuration change.
 */
package com.example.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.valrovan.activity.BaseActivity;
import com.valrovan.lmcq.R;
import com.reyun.common.ReYunConst;
import com.reyun.sdk.ReYun;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set before initWithKeyAndChannelId runs, so it is already on when the SDK
		// starts.
		ReYunConst.DebugMode = true;
		setContentView(R.layout.activity_main);

		findViewById(R.id.btn_exit).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_payment).setOnClickListener(this);
		findViewById(R.id.btn_event).setOnClickListener(this);
		findViewById(R.id.btn_quest).setOnClickListener(this);
		findViewById(R.id.btn_economy).setOnClickListener(this);

		ReYun.initWithKeyAndChannelId(getApplicationContext(), "have");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A rotation also destroys the activity, and this check keeps that case from killing the
		// process mid-recreation.
		if (!isChangingConfigurations()) {
			System.exit(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_exit:
				// The SDK is shut down first, so no tracking call can follow once the activity is
				// finishing.
				ReYun.exitSdk();
				finish();
				break;

			case R.id.btn_login:
				ReYun.setLoginWithAccountID("222222", 30, "xiaoaojianghu");
				break;

			case R.id.btn_register:
				ReYun.setRegisterWithAccountID("123456", ReYun.AccountType.ANONYMOUS.name(), ReYun.Gender.F, 18, "");
				break;

			case R.id.btn_payment:
				ReYun.setPayment("liushuihao", "paymentType", "currencyType", 100.0f, 100.0f, "name", 100L,
						18);
				break;

			case R.id.btn_economy:
				ReYun.setEconomy("复活币", 10L, 200.0f, 16);
				break;

			case R.id.btn_quest:
				ReYun.setQuest("1", ReYun.QuestStatus.a, "1", 0);
				break;

			case R.id.btn_event:
				ReYun.setEvent("aaa", null);
				break;

			default:
				break;

		}

	}
}
