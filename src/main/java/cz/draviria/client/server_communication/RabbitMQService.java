/*
 * An Android bound service that runs the RabbitMQ consumer and forwards broker commands to the
 * bound client through a Messenger. Binding with server and deviceId extras starts a
 * RabbitMQThread, which creates and connects a MessageConsumerMQ. Each received message is acked
 * and parsed as JSON, and its name field selects a MainHandler message sent to outMessenger.
 * Clients can send MSG_TEST_RABBITMQ to mMessenger and get the connection state back. Unbinding,
 * destruction or an uncaught exception clears the static Running flag, disposes the consumer and
 * drops outMessenger. The service is the process-wide uncaught-exception handler from bind until
 * destroy.
 */
package cz.draviria.client.server_communication;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cz.draviria.client.MainHandler;
import cz.draviria.client.logs.LogSystem;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class RabbitMQService extends Service implements Thread.UncaughtExceptionHandler {
	private final static String TAG = "RabbitMQService";
	public static CountDownLatch countDownload = null;
	/**
	 * Read by MessageConsumerMQ.rebuildConnection; while it is false, no rebuild or reconnect is
	 * attempted.
	 */
	public static boolean Running = false;
	public static final int MSG_TEST_RABBITMQ = 1;

    /**
     * Static so that the static IncomingHandler and the message callback reach the same consumer.
     */
    public static MessageConsumerMQ messageConsumer = null;
	/**
	 * The bound client's Messenger, taken from the bind intent. Every send to it is skipped while
	 * it is null.
	 */
	private static Messenger outMessenger = null;

	private RabbitMQThread rt = null;
	/**
	 * The default handler recorded before binding. It is restored in onDestroy and chained to in
	 * uncaughtException.
	 */
	private Thread.UncaughtExceptionHandler previousHandler = null;
	private String mDeviceId;
	private String mServer;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Service BIND");

		// Installs this service as the default uncaught-exception handler for every thread in the
		// process, in front of the one it replaces.
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Only a handler other than this service is recorded as previousHandler, so a repeated
		// bind can't make uncaughtException chain to itself.
		Thread.setDefaultUncaughtExceptionHandler(this);

		// When data is absent, earlier messenger, server and id values stay. When data is present,
		// any missing key becomes null.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Bundle b = extras.getBundle("data");
			if (b != null) {
				outMessenger = (Messenger) b.getParcelable("MESSENGER");
				mServer = b.getString("server");
				mDeviceId = b.getString("deviceId");
			}
		}
		// A thread starts when either value is set, but MessageConsumerMQ connects only when both
		// are set. No binder is returned when neither is set.
		if (mServer != null || mDeviceId != null) {
			// Prevents a second thread on a repeated bind while one is already running.
			if (rt == null || messageConsumer == null) {
				rt = new RabbitMQThread(1);
				rt.start();
				Running = true;
			}
			return mMessenger.getBinder();
		}
		return null;
	}

	/**
	 * Tears down everything: clears Running so no reconnect follows, disposes and drops the
	 * consumer, interrupts the thread, waits 1 s, then stops the service. Returning false means
	 * onRebind is not called for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "Service UNBIND");

		Running = false;
		outMessenger = null;
		if (rt != null) {
			// Wrapped in try because messageConsumer can still be null if the thread has not
			// created it yet.
			try {messageConsumer.dispose();}catch(Exception e){}
			messageConsumer = null;
			rt.interrupt();
			try {Thread.sleep(1000);}catch(InterruptedException e){}
			rt = null;
		}
		stopSelf();
		return false;
	}

	/**
	 * Same teardown as onUnbind, without the 1 s wait. It also restores the previous default
	 * handler if this service is still installed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

		Running = false;
		outMessenger = null;
		if (rt != null) {
			if (messageConsumer != null)
				messageConsumer.dispose();
			rt.interrupt();
		}
		rt = null;
		messageConsumer = null;
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	/**
	 * Creates and connects the consumer off the main thread. Android forbids network calls on the
	 * main thread, and connectToRabbitMQ blocks for up to 10 s.
	 */
	private class RabbitMQThread extends Thread {
		private long delay = 0;

		public RabbitMQThread(long delay) {
			// Adds 1, so new RabbitMQThread(1) sleeps 2 ms before starting.
			this.delay = 1 + delay;
		}

		public void run() {
			Log.i(TAG, "RabbitMQThread - run");

			try {Thread.sleep(delay);}catch(InterruptedException e){}

			Looper.prepare();
			messageConsumer = new MessageConsumerMQ(RabbitMQService.this, mServer, mDeviceId);
			messageConsumer.setOnReceiveMessageHandler(messageHandler);
			// Returns when the worker join times out or ends. Later reconnects run on worker
			// threads, not on this one.
			messageConsumer.connectToRabbitMQ();
		}
	}

	/**
	 * Handles the incoming messages from {@link RabbitMQService#mMessenger} and replies to the source.
	 */
	private static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TEST_RABBITMQ:
				// Sends no reply when there is no client messenger or no consumer yet.
				if (outMessenger != null && messageConsumer != null) {
					boolean connState = messageConsumer.getRabbitConnectionState();
					// The TEST_RABBITMQ_MSG reply carries the state in arg1: 1 means connected, 0
					// means connected earlier but not now, and -1 means never connected.
					int iState = -1; // not connected
					if (connState)
						iState = 1; //  connected
					else {
						if (messageConsumer.wasRabbitConnected()) {
							iState = 0; // was connected (Rabbit MQ problem)
						}
					}
					Message m = Message.obtain(null, MainHandler.TEST_RABBITMQ_MSG, iState, 0);
					try {
						outMessenger.send(m);
					}
					catch (RemoteException e) {}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The binder handed to clients in onBind. Its handler runs on the Looper of the thread that
	 * creates the service, which for an Android service is the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	public interface OnReceiveMessageHandler {
        void onReceiveMessage(byte[] message, Long tag);
    }

    /**
     * Runs on a MessageConsumerMQ worker thread, once per delivery.
     */
    private MessageConsumerMQ.OnReceiveMessageHandler messageHandler =
        new MessageConsumerMQ.OnReceiveMessageHandler() {

        @Override
        public void onReceiveMessage(byte[] message, Long tag) {
            String text = "";
        	try {
				// UTF-8 support is required on every Java platform.
				text = new String(message, "UTF8");
			} catch (UnsupportedEncodingException e) {
                e.printStackTrace();
			}

			LogSystem.d("RabbitMQ message received: " + text);

            // Acked before parsing, so a malformed message is dropped rather than redelivered.
            messageConsumer.ackMessage(tag); // Report to RabbitMQ, that we have
											// read messages

            try {
				// Invalid JSON, or a missing name, throws JSONException, which is caught below and
				// logged.
				JSONObject jso = new JSONObject(text);

				// name selects the action: restart sends DEVICE_REBOOT, and shutdown sends
				// DEVICE_LOCK with a delay. Anything else sends START_MEDIA_DOWNLOAD with
				// args.generator as the config URL.
				if ( jso.getString("name").equalsIgnoreCase("restart") ){
                    Message msg = Message.obtain(null, MainHandler.DEVICE_REBOOT, 0, 0);
                    try {if (outMessenger != null) outMessenger.send(msg);} catch (RemoteException e) {}
                } else
             	   if (jso.getString("name").equalsIgnoreCase("shutdown")){
                        // arg0 is parsed as yyyy-MM-dd HH:mm in the device's default time zone.
                        String t = jso.getJSONObject("args").getString("arg0");
                    String tFormat = "yyyy-MM-dd HH:mm";

                       if (t.isEmpty()){
                           LogSystem.e("shutdown - parameter is missing.");
                       }
                       else {
                           SimpleDateFormat sdf_tFormat = new SimpleDateFormat(tFormat, Locale.getDefault());
                           Date d;
                           try {
                            d = sdf_tFormat.parse(t);
                           }
                           catch (Exception e) {
                            LogSystem.e("shutdown - bad parameter.");
                            return;
                           }
                            LogSystem.w("Scheduling unlock at: " + d.toString());

                           Date cNow = new Date();
                           // For a time 2 hours ahead, diff is 7 200 000 ms, and it is sent to the
                           // client as msg.obj (a Long).
                           long diff = d.getTime() - cNow.getTime();

                           Message msg = Message.obtain(null, MainHandler.DEVICE_LOCK, 0, 0);
                            msg.obj = diff;
                            // A time now or in the past gives diff <= 0, and nothing is sent.
                            try {if (outMessenger != null && (diff > 0)) outMessenger.send(msg);} catch (RemoteException e) {}
                       }
			    }

                else {
                   // A missing args or generator also ends in the logged JSONException, and
                   // nothing is sent.
                   String configUrl = jso.getJSONObject("args").getString("generator");
                   LogSystem.i("Updating config.json...");

				    Message msg = Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, 0, 0);
				    msg.obj = configUrl;
                    try {if (outMessenger != null) outMessenger.send(msg);} catch (RemoteException e) {}
                }
			}
			catch (JSONException e) {LogSystem.e("RabbitMQ JSONException: " + e.getMessage());
    		} catch (Exception e) {LogSystem.e("RabbitMQ Exception: " + e.getMessage());}
        }
    };

	/**
	 * Handles a crash on any thread. It logs each stack frame to file with a time stamp, tells the
	 * client APPLICATION_RESTART, tears down the consumer and stops the service. Then it passes
	 * the exception to the earlier default handler, if there is one.
	 */
	@Override
    public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG, "uncaughtException",e);
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		String tim = tf.format(new Date());
        StackTraceElement[] el = e.getStackTrace();
		for (StackTraceElement stackTraceElement : el) {
			LogSystem.log2File("UncaughtException: " + tim + " " + stackTraceElement.getFileName() + " " + stackTraceElement.getClassName() + " " +
							stackTraceElement.getMethodName() + ", line number " + stackTraceElement.getLineNumber() + "\n");
		}
		e.printStackTrace();

		// APPLICATION_RESTART is sent before outMessenger is cleared, so the bound client learns of
		// the crash.
		Message m = Message.obtain(null, MainHandler.APPLICATION_RESTART, 0, 0);
		try {
	        if (outMessenger != null) {
	            outMessenger.send(m);
	            Log.w(TAG, "RabbitMQThread - uncaughtException - restart");
	        }
        } catch (RemoteException e1) {}
		// Cleared after the send, so no further reconnect is attempted.
		Running = false;
		outMessenger = null;
		if (messageConsumer != null)
			messageConsumer.dispose();
        stopSelf();
		// Chaining keeps the earlier handler's behavior, such as the platform's crash handling.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, e);
    }
}
