/*
 * Runs a web payment page in a WebView and turns the page's signals into charge callbacks.
 * startPay passes the URL, amount and pay identify, onCreate reads them, sets up the view and
 * loads the URL. The page talks back through a JavaScript bridge named valrovanJS, whose calls are
 * posted to the main thread and ignored unless the WebView is still on the pay URL's own site.
 * payStatus only records a state, and the next back or close press reports success if it is 0, or
 * cancel -102 otherwise.
 */
package com.valrovan.official.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.vo.PayResult;

import java.util.List;

/**
 * 所有通过webview的支付的接入
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Extra keys written by startPay and read in onCreate.
     */
    public static final String EXTRA_URL          = "url";
    public static final String EXTRA_PAY_MONEY    = "pay_money";
    public static final String EXTRA_PAY_IDENTIFY = "pay_identify";

    private String     mUrl;
    private long    mAmount;
    private String  mPayIdentify;

    private WebView      mWebView;
    private TextView     mTitle;
    private ImageButton  mCloseIbtn;
    
    //h5支付页面反馈的状态，=0表示完成支付
    private int payState = -1;
    
    
    /**
     * Starts the web payment with the URL, amount in cents and pay identify as extras.
     */
    public static void startPay(Context context, String url, long amount, String payIdentify) {
    	Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAY_IDENTIFY, payIdentify);
        intent.putExtra(EXTRA_PAY_MONEY, amount);
        context.startActivity(intent);
    }
    
    
    /**
     * Fields must be set before initUI, because the URL handler and bridge read mPayIdentify, mUrl
     * and mAmount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUrl = this.getIntent().getStringExtra(EXTRA_URL);
        mAmount =this.getIntent().getLongExtra(EXTRA_PAY_MONEY, 0);
        mPayIdentify =this.getIntent().getStringExtra(EXTRA_PAY_IDENTIFY);
        
        initUI();
        
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Enables JavaScript, DOM storage and the app cache in a private "database" directory,
     * disables zoom, and installs the bridge and the URL handler.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initUI() {
        setContentView(layout("ln4_webview"));
        mWebView = (WebView) findViewById(id("ln4_webview_webview"));
        mTitle   = (TextView) findViewById(id("ln4_webview_title"));
        mCloseIbtn = (ImageButton) findViewById(id("ln4_webview_close_ibtn"));

        mCloseIbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());// 设置缓存路径
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存模式
        settings.setSupportZoom(false);                // 不支持缩放
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);

		// The field js already exists here because field initializers run when the activity is
		// built, before onCreate.
		mWebView.addJavascriptInterface(js, "valrovanJS");


        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	// Links containing "weixin", except swiftpass.cn links or when the identify is
            	// heepay in any letter case, are opened outside through a VIEW intent; with no app
            	// to open them, failure -106 is reported and the page closes.
            	if (url.contains("weixin") && !url.contains("swiftpass.cn") && !mPayIdentify.equalsIgnoreCase("heepay")) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    if (isIntentExisting(WebViewActivity.this, intent)) {
                        startActivity(intent);
                    } else {
                    	CallbackHelper.onChargeFailure(-106, string("ln4_webview_not_install_wechat"));
                        finish();
                    }
                } else {
                    view.loadUrl(url);
                }

                // Returning true keeps the WebView from loading the URL by itself, since each case
                // is handled above.
                return true;
            }
        });
        mWebView.setDrawingCacheEnabled(false);
    }
	
	/**
	 * Bridge methods are called off the main thread, so each posts its work to mainHandler before
	 * it touches the WebView or the callbacks.
	 */
	JavascriptListener js = new JavascriptListener() {

		@Override
		@JavascriptInterface
		public void payCallback(final int state) {
			// 通知主线程完成
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Calls from pages on another site are dropped, because onPayPage reads the
					// WebView's current URL.
					if (!onPayPage()) {
						return;
					}
					// State 0 reports success with the stored amount and identify; any other state
					// becomes the failure code.
					if (state == 0) {
						PayResult payResult = new PayResult();
						payResult.setAmount(mAmount);
						payResult.setPayIdentify(mPayIdentify);
						CallbackHelper.onChargeSuccess(payResult);
					} else {
						CallbackHelper.onChargeFailure(state, string("ln4_webview_pay_fail"));
					}
					finish();
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void close() {
			// 通知主线程完成
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void payStatus(final int state) {
			// Only records the state, which is reported when the user leaves through back or
			// close.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (onPayPage()) {
						payState = state;
					}
				}
			});
		}

	};

	/**
	 * Does not call the default back handling: it reports once from payState and then closes.
	 */
	@Override
	public void onBackPressed() {
		if (payState == 0) {
			PayResult payResult = new PayResult();
			payResult.setAmount(mAmount);
			payResult.setPayIdentify(mPayIdentify);
			CallbackHelper.onChargeSuccess(payResult);
			finish();
		} else {
			CallbackHelper.onChargeFailure(-102, string("ln4_webview_pay_cancel"));
			finish();
		}
	}

	/**
	 * The bridge answers only while the web view shows a page of the pay URL's own site, not a
	 * site that the page has linked or redirected to.
	 */
	private boolean onPayPage() {
		Uri pay = Uri.parse(mUrl);
		// A null page URL becomes the text "null", which has no scheme, so the check fails.
		Uri page = Uri.parse(String.valueOf(mWebView.getUrl()));
		return pay.getScheme().equals(page.getScheme()) && pay.getAuthority().equals(page.getAuthority());
	}

	/**
	 * True when at least one installed activity can handle the intent.
	 */
	public boolean isIntentExisting(Context context, Intent intent) {
    	boolean isIntentSafe = false;
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
        	isIntentSafe = true;
        }
        return isIntentSafe;
    }
	
	/**
	 * The three methods the page can call through the valrovanJS bridge.
	 */
	public interface JavascriptListener {
		public void payCallback(int state);
		public void close();
		public void payStatus(int state);
	}
	
}
