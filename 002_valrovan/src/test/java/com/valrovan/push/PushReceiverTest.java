/*
 * Checks the push receivers under Robolectric. A timeup broadcast posts a notification whose id
 * comes from the pushid data URI and whose texts come from the extras, and it starts PushService.
 * Tapping that notification cancels it, starts the service again and opens the app's launcher
 * activity. Both receivers throw when the intent has no data, and nothing is posted. Delays are
 * simulated by idling the main looper.
 */
package com.valrovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrovan.push.logic.NotificationHandler;
import com.valrovan.push.receiver.NotifyActionReceiver;
import com.valrovan.push.receiver.TimeupReceiver;
import com.valrovan.push.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Robolectric gives each test a fresh application, so notifications and started services do
     * not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Broadcasts ACTION_TIMEUP for pushid://7 (explicit, as Android 8+ needs for a manifest receiver) and runs the 100 ms delay. */
    private Notification timeup() {
        app.sendBroadcast(new Intent(TimeupReceiver.ACTION, Uri.parse("pushid://7")).setClass(app, TimeupReceiver.class)
                .putExtra(NotificationHandler.EXTRA_TITLE, "Daily gift")
                .putExtra(NotificationHandler.EXTRA_CONTENT, "Come back for it"));
        // Idling 200 ms, twice the delay, makes sure the delayed posting has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(nm).getNotification(7);
    }

    private String text(View root, String id) {
        return ((TextView) root.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))).getText().toString();
    }

    @Test
    public void timeupPostsNotificationFromExtrasAndStartsService() {
        Notification n = timeup();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // contentView is a RemoteViews; applying it inflates a real view tree, so the title and
        // content texts can be read.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("Daily gift", text(view, "lnp_title_txt"));
        assertEquals("Come back for it", text(view, "lnp_content_txt"));
        // The notification's channel must already be registered with the manager.
        assertEquals(n.getChannelId(), nm.getNotificationChannel(n.getChannelId()).getId());
    }

    @Test
    public void tapClearsNotificationAndOpensLauncher() throws Exception {
        Notification n = timeup();
        // This clears the service start caused by the timeup, so the next check sees only the
        // start caused by the tap.
        shadowOf(app).clearStartedServices();
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(nm).getNotification(7));
        // The tap also starts PushService and launches com.example.main.MainActivity, which is the
        // test app's launcher.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.example.main.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiversRefuseIntentWithoutData() {
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{new TimeupReceiver(), new NotifyActionReceiver()}) {
            try {
                // onReceive is called directly, not broadcast, so the NullPointerException reaches
                // the test. fail() runs only if a receiver accepts the intent.
                receiver.onReceive(app, new Intent(TimeupReceiver.ACTION).putExtra(NotificationHandler.EXTRA_TITLE, "t"));
                fail();
            } catch (NullPointerException expected) {
            }
        }
        // After the exceptions, idling past the delay checks that no notification or service start
        // was still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
