/*
 * Shows a payment-channel picker for one order and routes the chosen channel to a payment flow.
 * startGetPayChannel packs the order into Intent extras, onCreate copies them into fields and asks
 * the presenter for channels, and the presenter calls back into the PayContract.View methods here.
 * onGetChannelList builds one tagged button per channel and sizes the dialog to fit them. A click
 * makes the presenter place a web, UnionPay-style or Alipay order, and each result or cancel ends
 * in a CallbackHelper charge callback. The dialog background stays invisible from setupView until
 * the channel list arrives.
 */
package com.valrovan.official.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.contract.PayContract;
import com.valrovan.official.contract.impl.PayPresenter;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.sdkpay.APAssist;
import com.valrovan.official.util.ToastUtils;
import com.valrovan.official.vo.PayChannel;
import com.valrovan.official.vo.PayResult;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 支付渠道显示界面
 */
public class PyActivity extends BaseActivity implements PayContract.View{

	/**
	 * Up to this many channels fit by widening the dialog, so the scroll arrows are not needed.
	 */
	private static final int PAY_CHANNEL_MAX = 5;
	
	/**
	 * Extra keys shared by startGetPayChannel, which writes them, and initParam, which reads them
	 * back.
	 */
	public static final String EXTRA_ORDER_ID    = "orderId";
    public static final String EXTRA_GOOD_NAME   = "goodName";
    public static final String EXTRA_AMOUNT      = "amount";
    public static final String EXTRA_SERVER_NO 	 = "serverNo";
    public static final String EXTRA_ROLE_NAME 	 = "roleName";
    public static final String EXTRA_ROLE_ID 	 = "roleId";
    public static final String EXTRA_ROLE_LEVEL  = "role_level";
    public static final String EXTRA_EXTENSION 	 = "extension";
    public static final String EXTRA_IS_FIXED    = "is_fixed";
    
    private String mOrderId;
    private String mGoodName;
    /**
     * Amount in cents, read from the Intent and then replaced by the amount the presenter passes
     * to onGetChannelList.
     */
    private long   mAmount;
    private String mServerNo;
    private String mRoleName;
    private String mRoleId;
    private String mRoleLevel;
    private String mExtension;
    private boolean mIsFixed;
    
    /**
     * Built in the constructor and used for every request; its callbacks land in the View methods
     * below.
     */
    private PayContract.Presenter mPresenter;
	private RelativeLayout mBgLayout;
	private ImageButton  mCloseBtn;
	private TextView     mInfoAccountTxt;
	private TextView     mInfoGoodnameTxt;
	private TextView     mInfoAmountTxt;
	private ImageButton  mLeftBtn;
	private ImageButton  mRightBtn;
	private LinearLayout mScrollLayout;
	private HorizontalScrollView mScroll;
	private TextView mTipsTxt;
	private TextView mQqTxt;
	private TextView mWeixinTxt;
	private TextView mPhoneTxt;

    /**
     * Starts this activity with the order details as extras, so the caller's context must be able
     * to start activities.
     */
    public static void startGetPayChannel(Context context,
    		String orderId, String goodName, long amount,
    		String serverNo, String roleId, String roleName, String roleLevel, String extension, boolean isFixed) {
    	
    	Intent intent = new Intent(context, PyActivity.class);
    	intent.putExtra(EXTRA_ORDER_ID, orderId);
    	intent.putExtra(EXTRA_GOOD_NAME, goodName);
    	intent.putExtra(EXTRA_AMOUNT, amount);
    	intent.putExtra(EXTRA_SERVER_NO, serverNo);
    	intent.putExtra(EXTRA_ROLE_NAME, roleName);
    	intent.putExtra(EXTRA_EXTENSION, extension);
    	intent.putExtra(EXTRA_IS_FIXED, isFixed);
    	intent.putExtra(EXTRA_ROLE_LEVEL, roleLevel);
    	intent.putExtra(EXTRA_ROLE_ID, roleId);
        context.startActivity(intent);
    }
    
    /**
     * Creates the presenter before onCreate runs, passing this activity as both of its arguments.
     */
    public PyActivity() {
        mPresenter = new PayPresenter(this, this);
    }
    
	/**
	 * initParam must run before setupView, which shows mGoodName and mAmount. The channel request
	 * sends yuan as text, for example 1250 cents becomes "12.5".
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(layout("ln4_py"));
        
        //初始化参数
        initParam();
        
        //初始化View
        setupView();
        
        //按元金额获取支付渠道（金额单位为分）
        mPresenter.getPayChannelList(String.valueOf(mAmount / 100.0));
    }
	
    /**
     * Finds the views, fills in order and account info, shows only the contact rows that have
     * values, and hides the background until channels load.
     */
    private void setupView() {
    	mBgLayout           = (RelativeLayout)findViewById(id("ln4_py_bg_layout"));
    	mCloseBtn           = (ImageButton)findViewById(id("ln4_py_close_btn"));
    	mInfoGoodnameTxt    = (TextView)findViewById(id("ln4_py_info_goodname_txt"));
    	mInfoAmountTxt      = (TextView)findViewById(id("ln4_py_info_amount_txt"));
    	mInfoAccountTxt     = (TextView)findViewById(id("ln4_py_info_account_txt"));
    	mScroll             = (HorizontalScrollView)findViewById(id("ln4_py_scroll"));
    	mScrollLayout       = (LinearLayout)findViewById(id("ln4_py_scroll_layout"));
    	mLeftBtn            = (ImageButton)findViewById(id("ln4_py_left_btn"));
    	mRightBtn           = (ImageButton)findViewById(id("ln4_py_right_btn"));
    	mTipsTxt            = (TextView)findViewById(id("ln4_py_tips_txt"));
    	mQqTxt              = (TextView)findViewById(id("ln4_py_qq_txt"));
    	mWeixinTxt          = (TextView)findViewById(id("ln4_py_weixin_txt"));
    	mPhoneTxt           = (TextView)findViewById(id("ln4_py_phone_txt"));
    	
    	
    	//可以共用一个事件实现
    	PayChannelEvent listener = new PayChannelEvent();
        // One PayChannelEvent serves the close button and the contact rows and tells them apart by
        // view id.
        mCloseBtn.setOnClickListener(listener);
    	
    	mInfoGoodnameTxt.setText(mGoodName);
    	// Cents shown as yuan, for example 1250 is shown as "￥12.5".
    	mInfoAmountTxt.setText("￥" + String.valueOf(mAmount/100.0));	//单位为分，显示为元
    	// With no logged-in user the account line is left blank.
    	mInfoAccountTxt.setText((ValroVanContext.currentUser == null) ? "" : ValroVanContext.currentUser.getAccount());
    	
		// A row is shown and clickable only when its value is non-null and non-empty; otherwise it
		// is removed from layout with GONE.
		if (ValroVanContext.initResultBean.qq != null && !"".equals(ValroVanContext.initResultBean.qq)) {
			mQqTxt.setText(ValroVanContext.initResultBean.txt_qq + "：" + ValroVanContext.initResultBean.qq);
			mQqTxt.setOnClickListener(listener);
		} else {
			mQqTxt.setVisibility(View.GONE);
		}
    	
		if (ValroVanContext.initResultBean.weixin != null && !"".equals(ValroVanContext.initResultBean.weixin)) {
			mWeixinTxt.setText(ValroVanContext.initResultBean.txt_weixin + "：" + ValroVanContext.initResultBean.weixin);
			mWeixinTxt.setOnClickListener(listener);
		} else {
			mWeixinTxt.setVisibility(View.GONE);
		}
    	
		if (ValroVanContext.initResultBean.phone != null && !"".equals(ValroVanContext.initResultBean.phone)) {
			mPhoneTxt.setText(ValroVanContext.initResultBean.txt_phone + "：" + ValroVanContext.initResultBean.phone);
			mPhoneTxt.setOnClickListener(listener);
		} else {
			mPhoneTxt.setVisibility(View.GONE);
		}
		
    	//隐藏背景,暂时不显示给用户
    	mBgLayout.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Missing extras give null strings, 0 for the amount and true for the fixed flag.
     */
    private void initParam() {
        mOrderId  = this.getIntent().getStringExtra(EXTRA_ORDER_ID);
        mGoodName = this.getIntent().getStringExtra(EXTRA_GOOD_NAME);
        mAmount   = this.getIntent().getLongExtra(EXTRA_AMOUNT, 0);
        
        mServerNo = this.getIntent().getStringExtra(EXTRA_SERVER_NO);
        mRoleName = this.getIntent().getStringExtra(EXTRA_ROLE_NAME);
        mExtension = this.getIntent().getStringExtra(EXTRA_EXTENSION);
        
        mIsFixed = this.getIntent().getBooleanExtra(EXTRA_IS_FIXED, true);
        
        mRoleLevel = this.getIntent().getStringExtra(EXTRA_ROLE_LEVEL); 
        mRoleId = this.getIntent().getStringExtra(EXTRA_ROLE_ID); 
    }
	
	/**
	 * Shows the channel tips text supplied by the presenter.
	 */
	@Override
	public void onGetCoinInfo(PayChannel channelInfo) {
		mTipsTxt.setText(channelInfo.getLnTips());
	}
	
	
	/**
	 * Rebuilds the channel row from scratch, so a second call replaces the earlier buttons instead
	 * of adding to them.
	 */
	@Override
	public void onGetChannelList(long amount, List<PayChannel.ChannelInfo> channel) {
		//初始化渠道列表
		mAmount = amount;
		// Each channel cell is a third of the scroll width, so three show at once; a 600 px scroll
		// gives 200 px cells.
		int width = mScroll.getWidth()/3;
		mScrollLayout.removeAllViews();
		OnPayChannelSelect onSelect = new OnPayChannelSelect();
		for (PayChannel.ChannelInfo  info : channel) {
			View v = this.getLayoutInflater().inflate(layout("ln4_py_selector"), null);
			ImageView img = (ImageView)v.findViewById(id("ln4_py_selector_img"));
			TextView txt = (TextView)v.findViewById(id("ln4_py_selector_txt"));
			img.setImageResource(info.getIconResId());
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			txt.setText(info.getName());
			// The ChannelInfo is kept on the view so OnPayChannelSelect can read it back on click.
			v.setTag(info);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(param);
			mScrollLayout.addView(v);
			v.setOnClickListener(onSelect);
		}
		
		//渠道刚好与显示一致，重新设置宽度
		int size = channel.size();
		// Four or five channels widen the dialog to fit them and drop the arrows, for example five
		// channels at 200 px with 40 px arrows add 400 - 80 = 320 px; three or fewer leave the
		// size unchanged.
		if (size > 3) {
			if (size <= PAY_CHANNEL_MAX) {
				mBgLayout.getLayoutParams().width += (size - 3) * width - mLeftBtn.getWidth() - mRightBtn.getWidth();
				mLeftBtn.setVisibility(View.INVISIBLE);
				mRightBtn.setVisibility(View.INVISIBLE);
				mLeftBtn.getLayoutParams().width = 0;
				mRightBtn.getLayoutParams().width = 0;
			} else {
				// More than five channels widen by two cells so five show, and the arrows stay for
				// scrolling.
				mBgLayout.getLayoutParams().width += width * 2;
			}
		}
		
	    //左右移动事件
	    OnPayChannelShift onShift = new OnPayChannelShift(channel.size());
	    // Both arrows share one listener that knows the channel count for its step size.
	    mLeftBtn.setOnClickListener(onShift);
	    mRightBtn.setOnClickListener(onShift);
	    // Turns off the overscroll glow where the API supports it, or the fading edge on older
	    // releases.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { 
	    	mScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER); 
		} else {
			mScroll.setFadingEdgeLength(0);
		}
	    
	    //显示背景
	    mBgLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The web page takes over the payment and reports the result, so this picker closes.
	 */
	@Override
	public void onPlaceWebOrderSucc(String payUrl, long amount, String payIdentify) {
		WebViewActivity.startPay(this, payUrl, amount, payIdentify);
		
		finish();
	}

    /**
     * Builds a class name and a method name from character codes, loads that class by reflection
     * and calls the static method with this context, two nulls, the trade number and the server
     * mode.
     */
    @Override
    public void onPlaceUPPayOrderSucc(String tn, String serverMode, final long amount, final String payIdentify) {
        try {
             Class<?> uPPayClazz = Class
                     .forName(charImplode(new int[]{99, 111, 109, 46, 117, 110, 105, 111, 110, 112, 97, 121, 46, 85, 80,
                             80, 97, 121, 65, 115, 115, 105, 115, 116, 69, 120}));
             Method method = uPPayClazz.getMethod(
                     charImplode(new int[]{115, 116, 97, 114, 116, 80, 97, 121}), Context.class,
                             String.class, String.class, String.class, String.class);
             // A null target is passed because the invoked method is static.
             method.invoke(null, this, null, null, tn, serverMode);
        }
         catch (Exception e){
             e.printStackTrace();
             // Any failure here, such as the class or method not being found, reports charge
             // failure -106 and closes the picker.
             CallbackHelper.onChargeFailure(-106, string("ln4_py_uppay_not_support"));
             finish();
         }

    }
	
	/**
	 * Trims the partner, seller email and order id when they are non-null before starting the
	 * Alipay helper with the good name and amount.
	 */
	@Override
	public void onPlaceAliPayOrderSucc(String orderId, String partner, String seller_email, String private_key,
			String notify_url, String callback_url, long amount, String payIdentify) {
		APAssist.newInstance(this, partner != null ? partner.trim() : partner,
				seller_email != null ? seller_email.trim() : seller_email, private_key, notify_url, callback_url).
		doPay(orderId != null ? orderId.trim() : orderId, mGoodName, string("ln4_py_pay_tips"), amount);
	}

	/**
	 * A null notice shows nothing.
	 */
	@Override
	public void onShowNotice(String notice) {
		if (notice != null) {
			NoticeDialogActivity.showNoticeDialog(this, string("ln4_py_bulletin"), notice);
		}
	}
	
	
    /**
     * Shared click handler: close cancels the charge, the QQ and WeChat rows copy their value, and
     * the phone row starts a call.
     */
    private class PayChannelEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The picker closes first and then reports cancel code -102.
			if (mCloseBtn.getId() == v.getId()) {
				finish();
				CallbackHelper.onChargeFailure(-102, string("ln4_py_cancel"));
			} else if (mQqTxt.getId() == v.getId()) {
				copy(ValroVanContext.initResultBean.qq, ValroVanContext.initResultBean.txt_qq);
			} else if (mWeixinTxt.getId() == v.getId()) {
				copy(ValroVanContext.initResultBean.weixin, ValroVanContext.initResultBean.txt_weixin);
			} else if (mPhoneTxt.getId() == v.getId()) {
				call(ValroVanContext.initResultBean.phone);
			}
		}

		void copy(String what, String tips) {
			systemCopy(what);
			ToastUtils.show(PyActivity.this, string("ln4_py_copied") + tips);
		}
		
		/**
		 * Delegates to the activity's systemCall with the configured phone value.
		 */
		void call(String what) {
			PyActivity.this.systemCall(what);
		}
    }
	
    /**
     * The default back handling closes the activity, then cancel code -102 is reported, the same
     * as the close button.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	CallbackHelper.onChargeFailure(-102, string("ln4_py_cancel"));
    }

	
	/**
	 * 点击渠道时事件
	 */
	private class OnPayChannelSelect implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PayChannel.ChannelInfo channel = (PayChannel.ChannelInfo)v.getTag();
			onSelectPayChannel(channel);
		}
		
		/**
		 * SDK channels are routed by identify ("upacp" or "alipay"); every call passes the stored
		 * order fields with the channel's client identify.
		 */
		private void onSelectPayChannel(PayChannel.ChannelInfo channel) {
			if (channel.isSdk()) {
				if ("upacp".equals(channel.getIdentify())) {
					mPresenter.placeUPPayOrder(mOrderId, mGoodName, mAmount, channel.getClientIdentify(), mServerNo, mRoleId, mRoleName, mRoleLevel, mExtension);
				} else if ("alipay".equals(channel.getIdentify())) {
					mPresenter.placeAliPayOrder(mOrderId, mGoodName, mAmount, channel.getClientIdentify(), mServerNo, mRoleId, mRoleName, mRoleLevel, mExtension);
				} else if ("weixin".equals(channel.getIdentify())) {
					//暂无
				}
			} else {
				// Any non-SDK channel is placed as a web order, whose success opens
				// WebViewActivity.
				mPresenter.placeWebOrder(mOrderId, mGoodName, mAmount, channel.getClientIdentify(), mServerNo, mRoleId, mRoleName, mRoleLevel, mExtension);
			}
		}
	}

	/**
	 * 实现移动事件
	 */
	private class OnPayChannelShift implements View.OnClickListener {
		/**
		 * Channel count fixed when the listener is built and used to work out the step width.
		 */
		private int channelSize;
		public OnPayChannelShift(int channelSize) {
			this.channelSize = channelSize;
		}
		
		@Override
		public void onClick(View v) {
			// One step is the width of one cell: the row width split evenly by the channel count,
			// with zero channels giving no step.
			int step = channelSize == 0 ? 0 : mScrollLayout.getWidth() / channelSize;
			if (step == 0) {
				return;
			}
			// How far the current scroll sits past a cell boundary, for example scrollX 250 with
			// step 200 gives 50.
			int offset = mScroll.getScrollX() % step;
			if (v.getId() == mLeftBtn.getId()) {
				// Moves back past that partial offset and one more cell, for example 250 scrolls
				// by -250 to 0.
				mScroll.smoothScrollBy(-offset - step, 0);
				shiftDelay();
			} else if (v.getId() == mRightBtn.getId()) {
				shiftDelay();
				// Moves one cell when aligned, or else two cells minus the offset, for example 250
				// scrolls by +350 to 600.
				mScroll.smoothScrollBy((offset == 0) ? step  : step + step - offset, 0);
			}
		}
		
		/**
		 * 滚动延时（防止连击）
		 */
		private void shiftDelay() {
			// Disables both arrows and the scroll view for 250 ms so repeated taps cannot stack
			// scrolls.
			mLeftBtn.setEnabled(false);
			mRightBtn.setEnabled(false);
			mScroll.setEnabled(false);
			mScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLeftBtn.setEnabled(true);
					mRightBtn.setEnabled(true);
					mScroll.setEnabled(true);
				}
			}, 250);
		}
	}

	/**
	 * Reads "pay_result" from the returned Intent: success reports the stored amount under
	 * identify "upacp", fail reports -106 and cancel reports -102.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (intent != null) {
			String result = intent.getExtras().getString("pay_result");
			if (result != null) {
				if (result.equalsIgnoreCase("success")) {
					PayResult payResult = new PayResult();
					payResult.setAmount(mAmount);
					payResult.setPayIdentify("upacp");
					CallbackHelper.onChargeSuccess(payResult);
				} else if (result.equalsIgnoreCase("fail")) {
					CallbackHelper.onChargeFailure(-106, string("ln4_py_fail"));
				} else if (result.equalsIgnoreCase("cancel")) {
					CallbackHelper.onChargeFailure(-102, string("ln4_py_cancel"));
                }
				// Any non-null result closes the picker, even an unknown value that sent no
				// callback; a null result leaves it open.
				finish();
			}
		}
	}

    /**
     * Turns each int into a char and joins them, so an empty array gives an empty string.
     */
    public static String charImplode(int[] chars) {
        StringBuffer strBuff = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            strBuff.append((char) chars[i]);
        }
        return strBuff.toString();
    }
}
