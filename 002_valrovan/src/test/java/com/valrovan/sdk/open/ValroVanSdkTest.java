/*
 * Each test drives ValroVanSdk the way a game would, against a fresh local StandInServer and a
 * bare Robolectric activity created in setUp. Most tests call init first, then login, logout,
 * exit, pay or the compat callback. Every listener turns what it is told into a string in the
 * shared events list. Asynchronous answers are awaited with Waits.until, which idles the main
 * looper until a condition holds, and screens the SDK opened are read back with Waits.started.
 * Assertions compare the events with the request paths the server recorded through calls().
 */
package com.valrovan.sdk.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valrovan.official.activity.IndexActivity;
import com.valrovan.official.activity.PyActivity;
import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.logic.AppUpdateManager;
import com.valrovan.sdk.platform.ValroVanPlatform;
import com.valrovan.sdk.util.ResourcesUtil;
import com.valrovan.sdk.vo.PayResult;
import com.valrovan.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A game's run of ValroVanSdk against the stand-in servers (the app's channel.properties point at them). */
@RunWith(RobolectricTestRunner.class)
public class ValroVanSdkTest {

    private StandInServer server;
    private Activity game;
    /**
     * Listeners append here and tests read by index; JUnit builds a new instance for every test,
     * so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, new Properties());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping here frees DEFAULT_PORT so the next test's setUp can start a server on it
        // again.
        server.stop();
    }

    private CallbackHandler.OnInitListener initListener() {
        return new CallbackHandler.OnInitListener() {
            public void onSuccess() {
                events.add("init");
            }

            public void onFailure(int code, String msg) {
                events.add("fail " + code + " " + msg);
            }
        };
    }

    private void initGame() throws Exception {
        ValroVanSdk.init(game, initListener());
        Waits.until("init", () -> !events.isEmpty());
        // Removing the "init" event lets each test read its own events from index 0.
        assertEquals("init", events.remove(0));
    }

    @Test
    public void initAsksBothServersThenChecksForUpdates() throws Exception {
        // A one-element array lets the lambda write the state, because a lambda may only capture
        // effectively final locals.
        final int[] updateState = {0};
        AppUpdateManager.getInstance().setUpdateCallback(state -> updateState[0] = state);
        initGame();
        // The fusion initialize request must come before the official one.
        assertEquals("[/sdk/app/initialize, /v4/app/initialize]", server.calls().subList(0, 2).toString());
        assertTrue(FusionSdkContext.isInitSucc());
        assertFalse(ValroVanSdk.isRepackage);
        // NO_UPDATE is expected because the default settings leave fusion_is_update and
        // fusion_is_diff_update at 0.
        assertEquals(AppUpdateManager.NO_UPDATE, updateState[0]);
    }

    @Test
    public void initFailsWithoutAppIdOrWhenTheServerRefuses() throws Exception {
        Properties settings = new Properties();
        InputStream in = game.getAssets().open("channel.properties");
        settings.load(in);
        in.close();

        settings.remove("ln_appid");
        // With ln_appid removed, init fails before any request is sent, so the event is checked
        // without waiting and the server has recorded no calls.
        ValroVanSdk.init(game, settings, initListener());
        assertEquals("fail " + SDKErrorCode.THIRD_PROPERTIES_MISS + " " + Constant.Message.INIT_NO_APPID, events.remove(0));
        assertTrue(server.calls().isEmpty());

        // 999 differs from the known id 1001, so the first initialize request is rejected. The
        // expected message ends in status 400, and only that one request reaches the server.
        settings.setProperty("ln_appid", "999");
        ValroVanSdk.init(game, settings, initListener());
        Waits.until("refusal", () -> !events.isEmpty());
        assertEquals("fail " + SDKErrorCode.SERVER_ERROR + " " + Constant.Message.HTTP_STATUS_ERROR + 400, events.get(0));
        assertEquals(1, server.calls().size());
    }

    @Test
    public void guestLoginReachesTheGameThenLogoutAndExit() throws Exception {
        initGame();
        CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
            public void onLoginSuccess(String account, String uuid, String token) {
                events.add("login " + account + " " + uuid + " " + (token != null));
            }

            public void onLoginFailure(int code, String msg) {
                events.add("login fail " + code);
            }

            public void onLogout() {
                events.add("logout");
            }
        });
        ValroVanSdk.login(game);
        // Any other intents the SDK started, such as notices, are skipped until the IndexActivity
        // intent is found.
        Intent index = Waits.started(game, IndexActivity.class);
        Activity screen = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        screen.findViewById(ResourcesUtil.getInstance(game).getId("ln4_index_guest_btn")).performClick();
        Waits.until("login", () -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).matches("login \\S+ \\S+ true"));
        // For an app that is not repackaged, the guest login must not go through the fusion login
        // route.
        assertFalse(server.calls().contains("/sdk/user/login"));

        ValroVanSdk.logout(game);
        // Logout and exit report back synchronously, so both are asserted without waiting.
        assertEquals("logout", events.get(1));
        ValroVanSdk.exit(game, new CallbackHandler.OnExitListener() {
            public void onGameExit() {
                events.add("exit game");
            }

            public void onChannelExit() {
                events.add("exit channel");
            }
        });
        assertEquals("exit game", events.get(2));
    }

    @Test
    public void aRefusedFusionLoginIsALoginError() throws Exception {
        initGame();
        CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
            public void onLoginSuccess(String account, String uuid, String token) {
                events.add("login " + uuid);
            }

            public void onLoginFailure(int code, String msg) {
                events.add("login fail " + code + " " + msg);
            }

            public void onLogout() {
                events.add("logout");
            }
        });
        // The empty union_uid makes the fusion login route reject the request with 1002 ("missing
        // union_uid"). The SDK must pass this on to the game as LOGIN_ERROR with
        // PLATFORM_LOGIN_FAIL.
        new ValroVanPlatform().doFusionSdkLogin(game, "acc", "", "token");
        Waits.until("refusal", () -> !events.isEmpty());
        assertEquals("login fail " + SDKErrorCode.LOGIN_ERROR + " " + Constant.Message.PLATFORM_LOGIN_FAIL, events.get(0));
        assertEquals("/sdk/user/login", server.calls().get(server.calls().size() - 1));
    }

    private CallbackHandler.OnChargeListener chargeListener() {
        return new CallbackHandler.OnChargeListener() {
            public void onSuccess(PayResult result) {
                events.add("paid " + result.getAmount());
            }

            public void onFailure(int code, String msg) {
                events.add("pay fail " + code + " " + msg);
            }
        };
    }

    @Test
    public void payOpensThePayScreenWithTheServersOrder() throws Exception {
        initGame();
        ValroVanSdk.pay(game, "cp-1", "Gems", 600, "s1", "Hero", "12", true, "cp-ext", chargeListener());
        // Both conditions are needed because the pay screen only starts after the order request
        // has been answered.
        Waits.until("order", () -> server.calls().contains("/sdk/pay/request") && shadowOf(game).peekNextStartedActivity() != null);
        Intent pay = Waits.started(game, PyActivity.class);
        // "F1001-1" is "F", the app id 1001, "-" and 1, the first value of this new server's order
        // counter.
        assertEquals("F1001-1", pay.getStringExtra(PyActivity.EXTRA_ORDER_ID));
        assertEquals(600, pay.getLongExtra(PyActivity.EXTRA_AMOUNT, 0));
        assertEquals("Gems", pay.getStringExtra(PyActivity.EXTRA_GOOD_NAME));
        assertEquals("cp-ext", pay.getStringExtra(PyActivity.EXTRA_EXTENSION));
        // No charge callback may arrive while the pay screen is merely open.
        assertTrue(events.isEmpty());
    }

    @Test
    public void aRefusedOrderFailsWithoutThePayScreen() throws Exception {
        initGame();
        // An amount of 0 fails the route's amount > 0 check with 1003, which the SDK must report
        // as SERVER_ERROR with ORDER_FAIL and no pay screen.
        ValroVanSdk.pay(game, "cp-2", "Gems", 0, "s1", "Hero", "12", true, "", chargeListener());
        Waits.until("refusal", () -> !events.isEmpty());
        assertEquals("pay fail " + SDKErrorCode.SERVER_ERROR + " " + Constant.Message.ORDER_FAIL, events.get(0));
        assertNull(Waits.started(game, PyActivity.class));
    }

    @Test
    public void compatCallbackReturnsTheListenersAnswer() throws Exception {
        // An echo listener returns its argument, which exposes the object compatCallback builds:
        // channel, interface, methodName and the data JSON. In this example that reads
        // "ch/IPay/buy/7".
        CallbackHandler.setCompatListener(extra -> extra);
        JSONObject got = new JSONObject((String) CallbackHandler.compatCallback("ch", "IPay", "buy",
                new JSONObject().put("n", 7)));
        assertEquals("ch/IPay/buy/7", got.getString("channel") + "/" + got.getString("interface") + "/"
                + got.getString("methodName") + "/" + got.getJSONObject("data").getInt("n"));

        // When the game's listener throws, compatCallback must return null instead of passing the
        // exception on.
        CallbackHandler.setCompatListener(extra -> {
            throw new IllegalStateException("game failed");
        });
        assertNull(CallbackHandler.compatCallback("ch", "IPay", "buy", new JSONObject()));
    }
}
