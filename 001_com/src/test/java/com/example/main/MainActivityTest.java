/*
 * Robolectric tests of MainActivity. The first test checks that the app starts under
 * CompatApplication, finds seven labelled buttons in the window's view tree, prints them and saves
 * a 480x800 PNG screenshot. The second test clicks each button through its resource id and
 * compares the newest entry of ReYun.getRecordedCalls() with the expected call text.
 */
package com.example.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.reyun.sdk.ReYun;
import com.valrovan.application.CompatApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** App start and the analytics buttons. README's start command runs appStartsWithSevenButtons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Depth-first walk in child order that collects every Button. A Button is added without
     * looking inside it. The same list is filled and returned.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void appStartsWithSevenButtons() throws Exception {
        // Robolectric builds the application named in the manifest, so this checks that the
        // manifest declares CompatApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CompatApplication);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        List<Button> found = buttons(decor, new ArrayList<Button>());
        // Counts every Button in the whole decor view, so any added Button anywhere in the window
        // changes this count.
        assertEquals(7, found.size());
        for (Button b : found) {
            assertTrue(b.getText().length() > 0);
            System.out.println("on screen: Button \"" + b.getText() + "\" id=" + b.getId());
        }
        // The window is measured and laid out at exactly 480x800 before drawing, matching the
        // bitmap size. Without this the views may have no size and draw nothing. The NATIVE
        // graphics mode makes the draw produce real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The folder comes from the screenshot.dir system property and defaults to "target",
        // relative to the working directory.
        File png = new File(System.getProperty("screenshot.dir", "target"), "main-activity.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void eachButtonMakesItsReYunCall() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds a view id name and the text expected as the newest recorded call after
        // clicking that view. The rows are clicked in this order, with btn_exit last.
        String[][] expected = {
                {"btn_login", "setLoginWithAccountID[222222, 30, xiaoaojianghu]"},
                {"btn_register", "setRegisterWithAccountID[123456, ANONYMOUS, F, 18, ]"},
                {"btn_payment", "setPayment[liushuihao, paymentType, currencyType, 100.0, 100.0, name, 100, 18]"},
                {"btn_economy", "setEconomy[复活币, 10, 200.0, 16]"},
                {"btn_quest", "setQuest[1, a, 1, 0]"},
                {"btn_event", "setEvent[aaa, null]"},
                {"btn_exit", "exitSdk[]"},
        };
        for (String[] click : expected) {
            // The id is looked up by name at run time. An unknown name gives 0, so findViewById
            // returns null and the click throws.
            int id = activity.getResources().getIdentifier(click[0], "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            List<String> calls = ReYun.getRecordedCalls();
            // Only the newest entry is checked. A click that records nothing leaves the previous
            // row's entry in place, and that mismatch fails the test.
            assertEquals(click[1], calls.get(calls.size() - 1));
        }
        // Entry 0 is made during activity setup, before any click.
        assertEquals("initWithKeyAndChannelId[have]", ReYun.getRecordedCalls().get(0));
        // Checked after every click, so the finishing state is expected once btn_exit has been
        // clicked.
        assertTrue(activity.isFinishing());
    }
}
