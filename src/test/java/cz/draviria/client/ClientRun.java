package cz.draviria.client;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import cz.draviria.client.configuration.SettingsActivity;
import cz.draviria.client.misc.Misc;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AmqpBroker;
import stubs.CommandSender;
import stubs.ContentServer;

/**
 * The start: runs ClientActivity under Robolectric for -Dseconds, with -Dkiwi as external storage.
 * Settings: -DdeviceId, -DrabbitHost, -DrabbitPort, -DrabbitUser. -Dserve=FOLDER starts the
 * content server stand-in on 127.0.0.1:-Dport (8765); -DconfigUrl=URL asks for that content after
 * -Dafter seconds (START_MEDIA_DOWNLOAD). -Dbroker starts the broker stand-in on the RabbitMQ
 * port with the settings' credentials; -Dcommand=JSON has the command sender stand-in publish
 * that command after -DcommandAfter seconds. At the end it prints today's log and the view tree
 * and saves the screen as target/screen.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientRun {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost(new File(System.getProperty("kiwi", "target/run")).getAbsoluteFile());
        String deviceId = System.getProperty("deviceId", "device1");
        String user = System.getProperty("rabbitUser", "client");
        String pass = Misc.getSha1Hash(user);
        int rabbitPort = Integer.parseInt(System.getProperty("rabbitPort", "5672"));
        host.settings().edit()
                .putString(SettingsActivity.prf_deviceID, deviceId)
                .putString(SettingsActivity.prf_serverUrl, System.getProperty("rabbitHost", "127.0.0.1"))
                .putString(SettingsActivity.prf_rabbitPort, "" + rabbitPort)
                .putString(SettingsActivity.prf_rabbitUser, user)
                .commit();
        AmqpBroker broker = System.getProperty("broker") != null ? new AmqpBroker(rabbitPort, user, pass) : null;
        ContentServer server = null;
        if (System.getProperty("serve") != null)
            server = new ContentServer(new File(System.getProperty("serve")),
                    Integer.parseInt(System.getProperty("port", "8765")));
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        host.start();
        String configUrl = System.getProperty("configUrl");
        if (configUrl != null) {
            long after = Long.parseLong(System.getProperty("after", "5"));
            host.run(after * 1000);
            seconds -= after;
            host.activity().getMHandler().sendMessage(
                    Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, configUrl));
        }
        String command = System.getProperty("command");
        if (command != null) {
            long after = Long.parseLong(System.getProperty("commandAfter", "10"));
            host.run(after * 1000);
            seconds -= after;
            CommandSender.send("127.0.0.1", rabbitPort, user, pass, deviceId, command);
        }
        host.run(seconds * 1000);

        System.out.println("==== log " + host.log());
        View root = host.activity().getWindow().getDecorView();
        System.out.println("==== views");
        printTree(root, "");
        Bitmap b = host.screen();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== screen saved as target/screen.png");
        if (server != null)
            server.stop();
        if (broker != null)
            broker.stop();
    }

    private static void printTree(View v, String indent) {
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTree(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + v.getId();
        }
    }
}
