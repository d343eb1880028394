/*
 * Robolectric tests of the official pay flow. Each test starts a StandInServer, builds a blank
 * game Activity, inits with app id 1001 and calls Api.valroVanCharge. They then drive PyActivity,
 * WebViewActivity and the PayTask answer, and check results through the events list, to which
 * every listener callback appends one string. Tests compare these strings exactly and in order, so
 * an unexpected extra callback fails the next assertion.
 */
package com.valrovan.official.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.logic.UserManager;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.PayResult;
import com.valrovan.official.vo.UserBean;
import com.valrovan.sdk.open.Waits;
import com.valrovan.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

/** The official pay screens, from Api.valroVanCharge, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    /**
     * A fresh server on DEFAULT_PORT with empty settings for each test, so settings one test
     * changes, such as is_pay, do not reach the next.
     */
    private StandInServer server;
    private Activity game;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, new Properties());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts PayTask's answer back to "6001" so the "9000" set in the Alipay test does not reach
        // later tests.
        PayTask.standInAnswer("6001");
        server.stop();
    }

    private void init() throws Exception {
        AppInfo app = new AppInfo();
        app.setAppId("1001");
        app.setAppSeceret("standin-key");
        Api.getInstance(game).valroVanInit(game, app, new CallbackHelper.OnInitListener() {
            public void onSuccess() {
                events.add("init");
            }

            public void onFailure(int code, String msg) {
                events.add("init fail " + code + " " + msg);
            }
        });
        // Init answers asynchronously; remove(0) leaves the list empty for what follows, so
        // leftovers must be cleared before calling init again.
        Waits.until("answer", () -> !events.isEmpty());
        assertEquals("init", events.remove(0));
    }

    /** Inits, charges `fen` and opens the pay screen the charge started. */
    private PyActivity charge(long fen) throws Exception {
        init();
        // Amount in fen with a fixed amount; the started PyActivity is then rebuilt from its real
        // intent, so it sees the extras the charge set.
        Api.getInstance(game).valroVanCharge(game, "cp-1", "Gem pack", fen, "s1", "Hero", "10", true, "ext",
                new CallbackHelper.OnChargeListener() {
                    public void onSuccess(PayResult r) {
                        events.add("success " + r.getAmount() + " " + r.getPayIdentify());
                    }

                    public void onFailure(int code, String msg) {
                        events.add("fail " + code + " " + msg);
                    }
                });
        Intent intent = Waits.started(game, PyActivity.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(PyActivity.class, intent).setup().get();
    }

    private ViewGroup channels(final PyActivity py) throws Exception {
        final ViewGroup list = (ViewGroup) view(py, "ln4_py_scroll_layout");
        // Channel rows arrive asynchronously, so the list is read only after the first row
        // appears.
        Waits.until("channels", () -> list.getChildCount() > 0);
        return list;
    }

    private void pick(PyActivity py, String name) throws Exception {
        ViewGroup list = channels(py);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Matches the row's label text exactly and clicks the row; no match fails the test.
            if (name.equals(((TextView) v.findViewById(id(py, "ln4_py_selector_txt"))).getText().toString())) {
                v.performClick();
                return;
            }
        }
        fail("no channel " + name);
    }

    private static int id(Activity a, String name) {
        // Ids are looked up by name at run time; an unknown name gives 0 and then a null view.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static View view(Activity a, String name) {
        return a.findViewById(id(a, name));
    }

    private static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    @Test
    public void screenListsTheServersChannelsForTheAmount() throws Exception {
        init();
        // A guest login first gives currentUser an account for the account row to show.
        UserManager.getInstance(game).doGuestLogin(game, new IResponse<UserBean>() {
            public void onStart() {
            }

            public void onComplete(UserBean u) {
                events.add("login");
            }

            public void onError(ValroVanException e) {
                events.add("login fail " + e.getMessage());
            }
        });
        Waits.until("answer", () -> !events.isEmpty());
        assertEquals("login", events.remove(0));
        PyActivity py = charge(60000); // 600 yuan: over the game-card channel's 500 yuan limit
        ViewGroup list = channels(py);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(id(py, "ln4_py_selector_txt"))).getText().toString());
        }
        // Exact order and count are checked, so an extra channel row would fail here.
        assertEquals("[Heepay, Alipay, UnionPay]", names.toString());
        assertEquals("Gem pack", text(py, "ln4_py_info_goodname_txt"));
        // 60000 fen / 100 = 600 yuan, shown with one decimal.
        assertEquals("￥600.0", text(py, "ln4_py_info_amount_txt"));
        assertEquals(ValroVanContext.currentUser.getAccount(), text(py, "ln4_py_info_account_txt"));
        assertTrue(text(py, "ln4_py_info_account_txt").length() > 0);
        assertEquals("1 yuan = 10 coins", text(py, "ln4_py_tips_txt"));
    }

    @Test
    public void webChannelPaysThroughThePagesBridgeOrBack() throws Exception {
        PyActivity py = charge(600);
        pick(py, "Heepay");
        // Picking the web channel finishes PyActivity and opens WebViewActivity on the server's
        // pay page, whose order id starts with W.
        Waits.until("pay page", () -> py.isFinishing());
        Intent pay = Waits.started(py, WebViewActivity.class);
        String url = pay.getStringExtra(WebViewActivity.EXTRA_URL);
        assertTrue(url, url.startsWith(server.baseUrl() + "/pay/page?order=W"));
        // Five answers to the same page, one fresh WebViewActivity per step. payCallback(0) pays
        // and payCallback(3) fails with code 3. payStatus(0) followed by back pays. Back alone
        // cancels with -102, and so does the page's close.
        String[] expected = {"success 600 heepay_wap", "fail 3 Payment failed", "success 600 heepay_wap",
                "fail -102 Payment cancelled", "fail -102 Payment cancelled"};
        for (int step = 0; step < 5; step++) {
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
            WebView view = (WebView) view(web, "ln4_webview_webview");
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            WebViewActivity.JavascriptListener js =
                    (WebViewActivity.JavascriptListener) shadowOf(view).getJavascriptInterface("valrovanJS");
            if (step < 2) {
                js.payCallback(step == 0 ? 0 : 3);
            } else if (step == 4) {
                js.close(); // the page's own Close button
            } else {
                if (step == 2) {
                    js.payStatus(0);
                    // Drained so payStatus has taken effect before the back press.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                web.onBackPressed();
            }
            // Drained so finishing and the listener callback have run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(web.isFinishing());
            assertEquals(expected[step], events.remove(0));
        }
        // Exactly one event per step, no more.
        assertTrue(events.isEmpty());

        // a site that the pay page links to gets no answer from the bridge
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
        WebView view = (WebView) view(web, "ln4_webview_webview");
        // Once the page has moved to another host, payStatus and payCallback change nothing and
        // the activity stays open; only back answers, with a cancel.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.other.invalid/done");
        WebViewActivity.JavascriptListener js =
                (WebViewActivity.JavascriptListener) shadowOf(view).getJavascriptInterface("valrovanJS");
        js.payStatus(0);
        js.payCallback(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertEquals("[fail -102 Payment cancelled]", events.toString());
    }

    @Test
    public void alipaySignsWithTheDecryptedKeyAndReportsTheClientsAnswer() throws Exception {
        PyActivity py = charge(600);
        pick(py, "Alipay");
        Waits.until("answer", () -> !events.isEmpty());
        // get(0), not remove(0), so this entry stays until events.clear() below.
        assertEquals("fail -102 Payment cancelled", events.get(0));
        String order = PayTask.standInOrders().get(0);
        // Order fields are quoted and joined by '&'; 600 fen appears as total_fee "6.00".
        assertTrue(order, order.startsWith("partner=\"2088000000000001\"&seller_id=\"seller@pay.standin.invalid\""));
        assertTrue(order, order.contains("&total_fee=\"6.00\""));
        int at = order.indexOf("&sign=\"");
        // &sign=" is 7 characters, so the value runs from at + 7 to the next quote; it is
        // URL-decoded here and Base64-decoded below.
        String sign = URLDecoder.decode(order.substring(at + 7, order.indexOf('"', at + 7)), "UTF-8");
        // The server's public key comes as Base64 of an X.509 encoding; the \A delimiter reads the
        // whole stream as one token.
        InputStream in = new URL(server.baseUrl() + "/pay/publickey").openStream();
        String pub = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.DEFAULT))));
        // Everything before &sign= is the signed text; SHA1withRSA verification shows it was
        // signed with the private key matching the server's public key.
        verify.update(order.substring(0, at).getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(sign, Base64.DEFAULT)));

        PayTask.standInAnswer("9000"); // the pay client reports paid
        // Cleared because charge() calls init() again, which waits for a non-empty list and
        // expects its first entry to be "init".
        events.clear();
        // With answer "9000" the same pick now reports success with the alipay identifier.
        pick(charge(600), "Alipay");
        Waits.until("answer", () -> !events.isEmpty());
        assertEquals("success 600 alipay", events.get(0));
    }

    @Test
    public void upacpIsNotSupported() throws Exception {
        PyActivity py = charge(600);
        pick(py, "UnionPay");
        Waits.until("answer", () -> !events.isEmpty());
        // The third channel is listed but answered with -106 as soon as it is picked.
        assertEquals("fail -106 This payment method is not supported", events.get(0));
    }

    @Test
    public void payDisabledShowsTheNoticeAndFails() throws Exception {
        // Changed before init, so the client is initialized against these settings.
        server.settings().setProperty("is_pay", "false");
        server.settings().setProperty("pay_notice", "Top-up is closed");
        init();
        Api.getInstance(game).valroVanCharge(game, "cp-1", "Gem pack", 600, "s1", "Hero", "10", true, "ext",
                new CallbackHelper.OnChargeListener() {
                    public void onSuccess(PayResult r) {
                        events.add("success");
                    }

                    public void onFailure(int code, String msg) {
                        events.add("fail " + code + " " + msg);
                    }
                });
        // Checked without waiting: the failure is reported before valroVanCharge returns.
        assertEquals("[fail -102 " + Constant.Message.PAY_DISABLE_MESSAGE + "]", events.toString());
        Intent notice = shadowOf(game).getNextStartedActivity();
        assertEquals(NoticeDialogActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("Top-up is closed", notice.getStringExtra(NoticeDialogActivity.EXTRA_NOTICE));
        // No pay screen starts, so Waits.started returns null.
        assertNull(Waits.started(game, PyActivity.class));
    }

    @Test
    public void negativeAmountIsRefusedBeforeAnyRequest() throws Exception {
        // charge() still requires a started PyActivity. The refusal shows as a toast once the
        // looper drains, and the server's call log must hold no request to the payment endpoint.
        charge(-600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constant.Message.PAY_AMOUNT_NEGATIVE, ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls().toString(), server.calls().contains("/V4/order/payment"));
    }
}
