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
		ReYunConst.DebugMode = true;
		setContentView(R.layout.activity_main);

		findViewById(com.eyougame.wdh.R.color.BgColor).setOnClickListener(this);
		findViewById(com.eyougame.wdh.R.color.TextColorBlack).setOnClickListener(this);
		findViewById(com.eyougame.wdh.R.color.TextColorWhite).setOnClickListener(this);
		findViewById(com.eyougame.wdh.R.color.black_de).setOnClickListener(this);
		findViewById(2131230726).setOnClickListener(this);
		findViewById(com.eyougame.wdh.R.color.background_color).setOnClickListener(this);
		findViewById(2131230725).setOnClickListener(this);

		ReYun.initWithKeyAndChannelId(getApplicationContext(), "have");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
			case com.eyougame.wdh.R.color.BgColor:
				ReYun.exitSdk();
				finish();
				break;

			case com.eyougame.wdh.R.color.TextColorBlack:
				ReYun.setLoginWithAccountID("222222", 30, "xiaoaojianghu");
				break;

			case com.eyougame.wdh.R.color.TextColorWhite:
				ReYun.setRegisterWithAccountID("123456", ReYun.AccountType.ANONYMOUS.name(), ReYun.Gender.F, 18, "");
				break;

			case com.eyougame.wdh.R.color.black_de:
				ReYun.setPayment("liushuihao", "paymentType", "currencyType", 100.0f, 100.0f, "name", 100L,
						18);
				break;

			case 2131230725:
				ReYun.setEconomy("复活币", 10L, 200.0f, 16);
				break;

			case com.eyougame.wdh.R.color.background_color:
				ReYun.setQuest("1", ReYun.QuestStatus.a, "1", 0);
				break;

			case 2131230726:
				ReYun.setEvent("aaa", null);
				break;

			default:
				break;

		}

	}
}
