/*
 * Drives the official SDK's Api under Robolectric against a local StandInServer whose settings
 * each test shapes before calling init. Every test starts with ValroVanContext's static init and
 * login flags reset. The init callbacks go to inits and the user callbacks go to events as short
 * strings, which the assertions compare. Screens are never launched on their own: open() pops the
 * intents the game activity started and builds the wanted activity itself, so a test must ask for
 * screens in an order that keeps the ones it needs. loggedIn() consumes one login event at a time,
 * so tests that log in more than once clear or drain events in between.
 */
package com.valrovan.official.open;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovan.official.activity.AutoLoginActivity;
import com.valrovan.official.activity.IndexActivity;
import com.valrovan.official.activity.LoginActivity;
import com.valrovan.official.activity.NoticeDialogActivity;
import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.logic.FloatManager;
import com.valrovan.official.logic.UserManager;
import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.GameRoleBean;
import com.valrovan.official.vo.UserBean;
import com.valrovan.sdk.open.Waits;
import com.valrovan.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The official SDK's init, login screens, logout, role data and float, driven through Api as ValroVanPlatform does. */
@RunWith(RobolectricTestRunner.class)
public class OfficialLoginTest {

    /**
     * Replaced in every setUp, and once more inside a test that needs a server with no saved
     * state.
     */
    private StandInServer server;
    private Activity game;
    private Api api;
    /**
     * Holds the results of the latest init() only, because init() clears the list before each
     * call.
     */
    private final List<String> inits = new ArrayList<String>();
    /**
     * Read front first: loggedIn() removes index 0, and other tests compare the whole list as a
     * string.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        // Starts with empty settings; tests add properties through settings() before init so that
        // init sees them. tearDown stops it so the next test can bind the same port.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, new Properties());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        api = Api.getInstance(game);
        // These are static fields, so without this reset a previous test's successful init or
        // login would change which screen the next login opens.
        ValroVanContext.initStatus = ValroVanContext.NEED_INIT;
        ValroVanContext.isLogin = false;
        // The strings "login <account>", "fail <code> <msg>" and "logout" are the formats that
        // loggedIn() and the assertions parse.
        CallbackHelper.setOnUserListener(new CallbackHelper.OnUserListener() {
            public void onLoginSuccess(String account, String union_uid, String login_token) {
                events.add("login " + account);
            }

            public void onLoginFailure(int code, String msg) {
                events.add("fail " + code + " " + msg);
            }

            public void onLogout() {
                events.add("logout");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init(String appId) throws Exception {
        // Only the app id is set; the tests use 1001, and the server refuses 999.
        AppInfo app = new AppInfo();
        app.setAppId(appId);
        inits.clear();
        api.valroVanInit(game, app, new CallbackHelper.OnInitListener() {
            public void onSuccess() {
                inits.add("init");
            }

            public void onFailure(int code, String msg) {
                inits.add("fail " + code + " " + msg);
            }
        });
        // The callback can arrive after valroVanInit returns, so this waits for exactly the one
        // entry that either listener adds.
        Waits.until("init", () -> !inits.isEmpty());
    }

    /** Builds the latest screen of that class the game activity started (screens started after it are skipped). */
    private <T extends Activity> T open(Class<T> screen) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so a non-matching screen passed
        // over here is gone for any later open() call.
        while ((intent = shadowOf(game).getNextStartedActivity()) != null) {
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                // Building with the popped intent passes its extras on, and setup() runs the
                // lifecycle up to resume so the views can be found.
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        // fail() throws, so the return below never runs and exists only so the method compiles.
        fail(screen.getSimpleName() + " not started");
        return null;
    }

    private int id(String name) {
        // The view is looked up by its resource name at runtime, so these tests do not depend on
        // the SDK's generated R ids.
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    private String text(View root, String name) {
        // The cast means the named view must be a TextView or a subclass of one, such as the login
        // EditTexts.
        return ((TextView) root.findViewById(id(name))).getText().toString();
    }

    private void click(Activity screen, String name) {
        screen.findViewById(id(name)).performClick();
    }

    /** Waits for the next login event and returns its account. */
    private String loggedIn() throws Exception {
        // If the first event is a failure, the assertion below fails and shows that event as its
        // message.
        Waits.until("login", () -> !events.isEmpty());
        String event = events.remove(0);
        assertTrue(event, event.startsWith("login "));
        // Six is the length of "login ", so "login g12345678" yields "g12345678".
        return event.substring(6);
    }

    /**
     * Assumes no saved user, so the first login opens IndexActivity, where the guest button
     * creates a new account.
     */
    private String loginAsGuest() throws Exception {
        init("1001");
        api.valroVanLogin(game);
        click(open(IndexActivity.class), "ln4_index_guest_btn");
        return loggedIn();
    }

    private View floatIcon() {
        // Looks the float up by tag in the game window; null means it is not attached.
        return game.getWindow().getDecorView().findViewWithTag(FloatManager.FLOAT_TAG);
    }

    @Test
    public void initStoresServerSettingsOrReportsServerRefusal() throws Exception {
        // A login_sec value must be set before init, because init is when the server's values are
        // copied into initResultBean.
        server.settings().setProperty("login_sec", "5");
        server.settings().setProperty("qq", "12345");
        init("1001");
        assertEquals("[init]", inits.toString());
        assertTrue(ValroVanContext.isInitSucc());
        assertEquals(5, ValroVanContext.initResultBean.login_sec);
        assertEquals("12345", ValroVanContext.initResultBean.qq);
        assertEquals("QQ", ValroVanContext.initResultBean.txt_qq);
        assertTrue(ValroVanContext.initResultBean.is_login);

        // Because init() cleared inits, only the refusal is listed, and the status moves from
        // success to INIT_FAIL.
        init("999");
        assertEquals("[fail 1001 Unknown app_id 999]", inits.toString());
        assertEquals(ValroVanContext.INIT_FAIL, ValroVanContext.initStatus);
    }

    @Test
    public void firstLoginOpensIndexAndGuestGetsBindNoticeAndFloat() throws Exception {
        server.settings().setProperty("login_notice", "Double gold today");
        init("1001");
        api.valroVanLogin(game);
        // The bulletin is asked for before the index screen; because open() drops the screens it
        // passes, this order keeps both available.
        NoticeDialogActivity bulletin = open(NoticeDialogActivity.class);
        IndexActivity index = open(IndexActivity.class);
        assertEquals("Double gold today", text(bulletin.getWindow().getDecorView(), "ln_notice_content_txt"));
        click(index, "ln4_index_guest_btn");
        String account = loggedIn();

        UserBean user = ValroVanContext.currentUser;
        // Guest accounts are "g" followed by eight digits, for example g12345678.
        assertTrue(account, account.matches("g\\d{8}"));
        assertEquals(account, user.getAccount());
        assertTrue(ValroVanContext.isLogin);
        assertTrue(index.isFinishing());
        // The guest is saved as the last login user; later logins in other tests rely on this
        // record for token login.
        assertEquals(account, UserManager.getInstance(game).getLastLoginUser(game).getAccount());
        // The bind notice is a Dialog over the game rather than a started activity, so it is read
        // from the latest dialog.
        View notice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Account: " + account, text(notice, "ln4_bind_notice_account_txt"));
        assertEquals("Password: " + user.getPassword(), text(notice, "ln4_bind_notice_password_txt"));

        // float: shown after login, removed on onStop, back on onResume
        assertNotNull(floatIcon());
        api.onStop(game);
        assertNull(floatIcon());
        api.onResume(game);
        assertNotNull(floatIcon());
    }

    @Test
    public void loginScreenChecksLocallyThenAsksServer() throws Exception {
        server.settings().setProperty("users", "alice:secret1");
        init("1001");
        api.valroVanLogin(game);
        click(open(IndexActivity.class), "ln4_index_account_btn");
        LoginActivity login = open(LoginActivity.class);
        TextView account = (TextView) login.findViewById(id("ln4_login_accout_edt"));
        TextView psw = (TextView) login.findViewById(id("ln4_login_psw_edt"));

        account.setText("alice");
        psw.setText("");
        click(login, "ln4_login_submit_btn");
        assertEquals(Constant.Message.USER_PSW_FORMAT, ShadowToast.getTextOfLatestToast());
        account.setText("al");
        psw.setText("secret1");
        click(login, "ln4_login_submit_btn");
        assertEquals(Constant.Message.USER_ACCOUNT_FORMAT, ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls().contains("/v4/user/login"));

        account.setText("alice");
        psw.setText("secret2");
        click(login, "ln4_login_submit_btn");
        // A wrong password reaches the server, and its message comes back as a toast after the
        // call returns, so this waits for it.
        Waits.until("toast", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ValroVanContext.isLogin);

        psw.setText("secret1");
        click(login, "ln4_login_submit_btn");
        assertEquals("alice", loggedIn());
        assertTrue(login.isFinishing());
        assertNotNull(floatIcon());
    }

    @Test
    public void secondLoginWithoutCountdownIsSilentAndFallsBackToLoginScreen() throws Exception {
        String account = loginAsGuest();
        // No login_sec is set here, so the saved user is logged in through /v4/user/autologin
        // without any screen being started.
        api.valroVanLogin(game);
        assertEquals(account, loggedIn());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(server.calls().contains("/v4/user/autologin"));

        // a server that no longer knows the token: its message, then the login screen
        server.stop();
        // The new server has no record of the saved token, so autologin is refused. The login
        // screen follows, and no failure callback reaches the game.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, new Properties());
        api.valroVanLogin(game);
        Waits.until("toast", () -> "The login has expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(open(LoginActivity.class));
        assertTrue(events.isEmpty());
    }

    @Test
    public void secondLoginWithCountdownGoesThroughAutoLoginScreen() throws Exception {
        String account = loginAsGuest();
        server.settings().setProperty("login_sec", "3");
        // Init runs again so that the new login_sec reaches initResultBean before the next login.
        init("1001");
        api.valroVanLogin(game);
        AutoLoginActivity auto = open(AutoLoginActivity.class);
        assertEquals(account, text(auto.getWindow().getDecorView(), "ln4_auto_login_account_txt"));
        // The countdown label starts at the login_sec value, and no token login is sent until the
        // countdown ends.
        assertEquals("3", text(auto.getWindow().getDecorView(), "ln4_auto_login_timer_txt"));
        assertFalse(server.calls().contains("/v4/user/autologin"));
        // Advancing the main looper by the full 3 seconds lets the countdown finish, and the token
        // login then starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(account, loggedIn());
        assertTrue(auto.isFinishing());

        // switch account instead: the login screen, no token login
        api.valroVanLogin(game);
        // Tapping switch on the countdown screen opens the login screen instead of logging in.
        click(open(AutoLoginActivity.class), "ln4_auto_login_switch_txt");
        assertNotNull(open(LoginActivity.class));
    }

    @Test
    public void logoutOpensLoginScreenWithSavedAccountsToPickOrRemove() throws Exception {
        String first = loginAsGuest();
        assertNotNull(floatIcon());
        // Logout fires onLogout, clears the login flag and removes the float from the game window.
        api.valroVanLogout(game);
        assertEquals("[logout]", events.toString());
        assertFalse(ValroVanContext.isLogin);
        assertNull(floatIcon()); // the float goes with the user
        events.clear();

        api.valroVanLogin(game);
        LoginActivity login = open(LoginActivity.class);
        // After logout, the login screen is prefilled with the last account.
        assertEquals(first, text(login.getWindow().getDecorView(), "ln4_login_accout_edt"));
        click(login, "ln4_login_guest_txt");
        String second = loggedIn();
        api.valroVanLogout(game);
        events.clear();

        api.valroVanLogin(game);
        login = open(LoginActivity.class);
        // The checkbox fills the record list, which shows the newest saved account first: the
        // second guest is at index 0.
        click(login, "ln4_login_account_chk");
        ViewGroup records = (ViewGroup) login.findViewById(id("ln4_login_record_layout"));
        assertEquals(2, records.getChildCount());
        assertEquals(second, text(records.getChildAt(0), "ln4_login_record_txt"));
        // The remove button deletes the record both from the list and from UserManager's store,
        // and it clears the password field.
        records.getChildAt(0).findViewById(id("ln4_login_record_remove_ibtn")).performClick();
        assertEquals(1, records.getChildCount());
        assertEquals(1, UserManager.getInstance(game).findAllUser().size());
        assertEquals("", text(login.getWindow().getDecorView(), "ln4_login_psw_edt"));

        // Tapping the remaining record puts the first guest's account back in the field, and
        // submitting then logs that account in.
        records.getChildAt(0).findViewById(id("ln4_login_record_txt")).performClick();
        assertEquals(first, text(login.getWindow().getDecorView(), "ln4_login_accout_edt"));
        click(login, "ln4_login_submit_btn");
        assertEquals(first, loggedIn());
    }

    @Test
    public void closedLoginShowsNoticeAndFails() throws Exception {
        // With is_login false, the login request fails with -102 straight away and shows the
        // server's login_notice under the disabled title.
        server.settings().setProperty("is_login", "false");
        server.settings().setProperty("login_notice", "Servers are down for maintenance");
        init("1001");
        api.valroVanLogin(game);
        assertEquals("[fail -102 " + Constant.Message.LOGIN_DISABLE_MESSAGE + "]", events.toString());
        View notice = open(NoticeDialogActivity.class).getWindow().getDecorView();
        assertEquals(Constant.Message.LOGIN_DISABLE_TITLE, text(notice, "ln_notice_title_txt"));
        assertEquals("Servers are down for maintenance", text(notice, "ln_notice_content_txt"));
        // Apart from the notice, no screen is started, so the game gets only the failure callback.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void roleDataReachesServer() throws Exception {
        loginAsGuest();
        GameRoleBean role = new GameRoleBean();
        role.setRoleid("r1");
        role.setRolename("Hero");
        role.setServer_id("s1");
        role.setLevel("7");
        api.setRoleData(game, role);
        // The test passes once the server records the role collect call, because the request is
        // sent in the background.
        Waits.until("role data", () -> server.calls().contains("/V3/role/collect"));
    }
}
