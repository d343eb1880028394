/*
 * Shows what a game sees when it calls the SDK before init: login and pay each report -104 through
 * their listeners, while exit still calls onGameExit. The assertion runs with no wait, so all
 * three callbacks have fired by the time the calls return, in call order.
 */
package com.valrovan.sdk.open;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valrovan.sdk.vo.PayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Calls a game makes before init: no platform exists yet. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {

    @Test
    public void loginAndPayFailAsNotInitExitStillReachesTheGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<String>();
        // Each callback appends a tag, so the final list shows both which callbacks ran and their
        // order.
        CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
            public void onLoginSuccess(String account, String uuid, String token) {
                events.add("login");
            }

            public void onLoginFailure(int code, String msg) {
                events.add("login fail " + code);
            }

            public void onLogout() {
                events.add("logout");
            }
        });
        ValroVanSdk.login(game);
        // These order values are arbitrary; only the failure path matters here, since no platform
        // exists to charge them.
        ValroVanSdk.pay(game, "cp-1", "Gems", 600, "s1", "Hero", "12", true, "", new CallbackHandler.OnChargeListener() {
            public void onSuccess(PayResult result) {
                events.add("paid");
            }

            public void onFailure(int code, String msg) {
                events.add("pay fail " + code);
            }
        });
        ValroVanSdk.exit(game, new CallbackHandler.OnExitListener() {
            public void onGameExit() {
                events.add("exit game");
            }

            public void onChannelExit() {
                events.add("exit channel");
            }
        });
        // The channel exit callback never fires; only the game exit callback does.
        assertEquals("[login fail -104, pay fail -104, exit game]", events.toString());
    }
}
