package cz.draviria.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;

import cz.draviria.client.configuration.SettingsActivity;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.server_communication.RabbitMQService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.AmqpBroker;
import stubs.CommandSender;

/** Remote commands and the connection watch, against the broker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Broker and sender must agree on this password, so both take it from Misc.getSha1Hash of the
     * user name "client".
     */
    private final String pass = Misc.getSha1Hash("client");
    private AmqpBroker broker;
    private AndroidHost host;
    private ClientActivity act;

    @Before
    public void connect() throws Exception {
        broker = new AmqpBroker(0, "client", pass);
        host = new AndroidHost(tmp.newFolder()).sample();
        host.settings().edit().putString(SettingsActivity.prf_deviceID, "dev1")
                .putString(SettingsActivity.prf_serverUrl, "127.0.0.1")
                .putString(SettingsActivity.prf_rabbitPort, "" + broker.port()).commit();
        act = host.start();
        // Waiting for the first bind means a command published by a test has a bound queue to land
        // in.
        host.runUntil(10000, () -> bound() == 1);
    }

    @After
    public void stop() throws Exception {
        host.stop();
        // A test may have swapped in a new broker on the same port; this stops that one.
        broker.stop();
    }

    private int bound() {
        // Goes up by one with each successful connect or reconnect, so tests compare it with an
        // earlier count to detect a re-bind.
        return host.count("RabbitMQ queues bind");
    }

    private void send(String json) throws Exception {
        CommandSender.send("127.0.0.1", broker.port(), "client", pass, "dev1", json);
    }

    private java.util.List<String> reboots() {
        // Robolectric's PowerManager shadow records each reboot request, so a non-empty list means
        // the client asked the system to reboot.
        return shadowOf((PowerManager) act.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    @Test
    public void updateCommandDownloadsTheGeneratorsConfig() throws Exception {
        // Nothing listens on port 1, so the download itself fails; the test only needs
        // KiwiDownloadService to log the generator URL.
        send("{\"name\":\"update\",\"args\":{\"generator\":\"http://127.0.0.1:1/config.json\"}}");
        host.runUntil(15000, () -> host.log().contains("KiwiDownloadService: http://127.0.0.1:1/config.json"));
    }

    @Test
    public void shutdownTurnsTheScreenOffUntilItsTimeThenRestarts() throws Exception {
        Date until = new Date(System.currentTimeMillis() + 120000);
        send("{\"name\":\"shutdown\",\"args\":{\"arg0\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(until) + "\"}}");
        host.runUntil(15000, () -> act.screenSleepFlag);
        // the watchdog's next tick comes half a second after the unlock
        long unlock = until.getTime() / 60000 * 60000 - System.currentTimeMillis() + SystemClock.uptimeMillis();
        // unlock is until cut down to whole minutes, the only precision the command carries, then
        // moved from wall clock to uptime: with until 10:02:40, now 10:00:40 and uptime 5 000 ms,
        // it is 80 000 + 5 000 = 85 000. Clearing the pending watchdog messages leaves the one
        // below as the only next tick.
        act.getMHandler().removeMessages(MainHandler.EASY_WATCH_DOG);
        act.getMHandler().sendEmptyMessageAtTime(MainHandler.EASY_WATCH_DOG, unlock + 500);
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        assertEquals(0f, lp.screenBrightness, 0f);
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Steps one second at a time, up to 130 s, which is past the two-minute target, and stops
        // as soon as brightness is no longer 0.
        for (int s = 0; s < 130 && act.getWindow().getAttributes().screenBrightness == 0f; s++)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, act.getWindow().getAttributes().screenBrightness, 0f);
        // After the screen comes back, the client restarts, so a second activity start is
        // expected.
        host.runUntil(5000, () -> host.starts == 2);
    }

    @Test
    public void restartCommandRebootsTheDevice() throws Exception {
        send("{\"name\":\"restart\"}");
        host.runUntil(15000, () -> !reboots().isEmpty());
    }

    @Test
    public void badMessagesAreLoggedAndTheNextIsHandled() throws Exception {
        // The first two messages each log a JSONException: one is not JSON, the other is a
        // shutdown with no args. The restart that follows must still reboot, which proves the
        // consumer kept running.
        send("not json");
        send("{\"name\":\"shutdown\"}");
        send("{\"name\":\"restart\"}");
        host.runUntil(25000, () -> !reboots().isEmpty());
        assertEquals(2, host.count("RabbitMQ JSONException"));
    }

    /** Ends the consumer's 30 s wait before its next try. */
    private static void cutReconnectWait() {
        // Matches a thread whose top frame is sleep called directly from rebuildConnection;
        // interrupting it makes the consumer retry at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] st = t.getStackTrace();
            if (st.length > 1 && st[0].getMethodName().equals("sleep") && st[1].getMethodName().equals("rebuildConnection"))
                t.interrupt();
        }
    }

    @Test
    public void brokerThatRefusesTheReconnectIsTriedAgainUntilItIsBack() throws Exception {
        // The replacement broker must listen on this same port, because it is the one in the
        // client's settings.
        int port = broker.port();
        broker.stop();
        host.runUntil(20000, () -> {
            cutReconnectWait();
            return host.log().contains("RabbitMQ unable to connect");
        });
        // Each retry above failed against a closed port; once this broker is up, the next retry
        // should succeed and bind a second time.
        broker = new AmqpBroker(port, "client", pass);
        host.runUntil(20000, () -> {
            cutReconnectWait();
            return bound() == 2;
        });
    }

    @Test
    public void lostConnectionIsReboundAndTheFourthLossRestarts() throws Exception {
        // One alive check while connected must find the connection up and must not log a restart.
        act.getMHandler().sendEmptyMessage(MainHandler.I_AM_ALIVE_MSG);
        host.run(500);
        assertTrue(RabbitMQService.messageConsumer.getRabbitConnectionState());
        assertFalse(host.log().contains("Restart connection to RabbitMQ"));
        // Each pass stops the broker, waits until the consumer reports the link down, brings the
        // broker back and sends an alive check. That check must log its loss-th restart with
        // wasConnected=0. The first three passes then wait for a fresh bind; the fourth instead
        // leads to an application restart.
        for (int loss = 1; loss <= 4; loss++) {
            int port = broker.port();
            int binds = bound();
            broker.stop();
            host.runUntil(10000, () -> !RabbitMQService.messageConsumer.getRabbitConnectionState());
            broker = new AmqpBroker(port, "client", pass);
            host.activity().getMHandler().sendEmptyMessage(MainHandler.I_AM_ALIVE_MSG);
            // The lambda below needs a final copy of the loop counter.
            final int l = loss;
            host.runUntil(5000, () -> host.count("Restart connection to RabbitMQ: wasConnected=0") == l);
            if (loss < 4)
                host.runUntil(10000, () -> bound() > binds);
        }
        assertTrue(host.log().contains("RabbitMQ serious problem - application restart is necessary!"));
        host.runUntil(5000, () -> host.starts == 2);
    }
}
