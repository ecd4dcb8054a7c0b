/*
 * Connects to a RabbitMQ broker, declares two queues for this device and passes each delivered
 * message body and its delivery tag to a registered handler. connectToRabbitMQ builds the
 * connection and channel, then starts the worker Runnable on a new thread. The worker takes
 * deliveries while Running is true. When its loop ends, or when there is no connection, it calls
 * rebuildConnection, which disposes, waits and calls connectToRabbitMQ again. This cycle continues
 * only while RabbitMQService.Running is true. The connection, channel, consumer and flags are
 * shared between the calling thread and each worker thread.
 */
package cz.draviria.client.server_communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;

import java.io.IOException;

import javax.net.ssl.SSLContext;

public class MessageConsumerMQ {
	/**
	 * Pause in milliseconds between disposing a connection and reconnecting (30 s).
	 */
	private static final long RECONNECT_TIME = 30000;
	/**
	 * rebuildConnection tests connAttempt++ > 120, so WiFi is restarted on the 122nd rebuild in a
	 * row. That comes after 121 waits of 30 s (about an hour) plus connect time.
	 */
	private static final int MAX_CONN_ATTEMPTS = 120;
	/**
	 * Sleep before each nextDelivery in the worker loop, so at most one message is taken every 5
	 * s.
	 */
	private static final long MESSAGE_PROCESSING_DELAY_TIME = 5000;

    private Context act;
    private QueueingConsumer.Delivery mDelivery;
    private QueueingConsumer consumer;
    private byte[] mLastMessage;
    private OnReceiveMessageHandler mOnReceiveMessageHandler;
    /**
     * Written by checkNetConnection and read by the worker loop, both under a lock on the
     * application context. Starts true.
     */
    public boolean flagIsNetConnection = true;

    private Channel mModel = null;
    protected Connection mConnection = null;
    private String mDeviceId;
    private String mServer;
    /**
     * Set true only when setup leaves a connection open. The worker loop runs while it stays true,
     * and dispose clears it.
     */
    protected boolean Running = false;
    /**
     * Rebuilds since the worker last found a live connection. Reset to 0 at that point and after a
     * WiFi restart.
     */
    private int connAttempt = 0;
    /**
     * True while a rebuild is waiting, so a second rebuildConnection call made during that time
     * returns at once.
     */
    protected boolean RebuildingConnection = false;
    /**
     * Set once the worker first sees a live connection and never cleared here. This is how "lost"
     * is told apart from "never connected".
     */
    protected boolean wasConnected = false;

    public interface OnReceiveMessageHandler {
        void onReceiveMessage(byte[] message, Long tag);
    }

    public MessageConsumerMQ(Context activity, String server, String deviceID) {
        act = activity;
        // A null server or device id leaves that field null, and connectToRabbitMQ then does
        // nothing.
        if (server != null)
        	mServer = server;
        if (deviceID != null)
        	mDeviceId = deviceID;
        LogSystem.v("MessageConsumerMQ: " + mServer + " " + mDeviceId);
    }

    public void setOnReceiveMessageHandler(OnReceiveMessageHandler messageHandler) {
        mOnReceiveMessageHandler = messageHandler;
    }

    /**
     * Turns WiFi off (unless it is already disabled) and back on, sleeping 5 s after each step on
     * the calling thread, so a call blocks for up to 10 s. Errors from either step are ignored,
     * and nothing happens when the WiFi service is unavailable.
     */
    private void restartWiFi(){
        WifiManager wifi = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return;

        LogSystem.e("Restart WiFi.");
        if (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED){
            try {
                wifi.setWifiEnabled(false);
                Thread.sleep(5000);
            } catch (Exception e) {}
        }
        try {
            wifi.setWifiEnabled(true);
            Thread.sleep(5000);
        } catch (Exception e) {}
    }

    /**
     * Returns true only when the active network is in state CONNECTED, and stores the result in
     * flagIsNetConnection. No connectivity service, or no active network, gives false. Writes use
     * the same application-context lock the worker loop reads under.
     */
    private boolean checkNetConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

        synchronized (act.getApplicationContext()){
            if (connectivityManager == null){
                flagIsNetConnection = false;
                return flagIsNetConnection;
            }
        }

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        synchronized (act.getApplicationContext()){
            flagIsNetConnection = (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
        }

        return flagIsNetConnection;
    }

    private final Runnable r = new Runnable() {
        public void  run(){
            // While the network and the connection are up, consume messages;
            // otherwise dispose and rebuild the connection.
            if (checkNetConnection() && mConnection != null){
                // A live connection marks the device as having connected and restarts the
                // countdown to a WiFi restart.
                wasConnected = true;
                connAttempt = 0;

                while(Running) {
                    try {
                        Thread.sleep(MESSAGE_PROCESSING_DELAY_TIME);

                        synchronized (act.getApplicationContext()){
                            // A false network flag ends consumption and leads to rebuildConnection
                            // below.
                            if (!flagIsNetConnection) break;
                        }

                        // Blocks until a delivery arrives from either device queue, because both
                        // queues feed this one consumer.
                        mDelivery = consumer.nextDelivery();
                        mLastMessage = mDelivery.getBody();
                        // autoAck is off, so the message stays unacknowledged until ackMessage is
                        // called with this tag.
                        mOnReceiveMessageHandler.onReceiveMessage(mLastMessage, mDelivery.getEnvelope().getDeliveryTag());

                    } catch (InterruptedException ie) {
                        // Interruption, consumer cancellation and connection or broker shutdown
                        // each end the loop and lead to a rebuild.
                        LogSystem.e("Interrupted exception received while consuming message: " + ie.getMessage());
                        break;
                    } catch (ConsumerCancelledException cce) {
                        LogSystem.e("Consumer cancelled exception received while consuming message: " + cce.getMessage());
                        break;
                    } catch (ShutdownSignalException sse) {
                        LogSystem.e("Shutdown exception received while consuming message: " + sse.getMessage());
                        break;
                    }
                }

                // Reached after a break or when Running turns false, for example after dispose.
                // rebuildConnection returns at once if the service has stopped.
                rebuildConnection();
                return;
            }

            LogSystem.d("RabbitMQ unable to connect");
            // No network or no connection: rebuildConnection retries after RECONNECT_TIME.
            rebuildConnection();
        }
    };


    /**
     * Runs on a worker thread. Returns at once if the service has stopped or a rebuild is already
     * waiting. Otherwise it counts the attempt, disposes, sleeps 30 s and reconnects. The
     * reconnect starts a fresh worker thread and joins it for up to 10 s, so the old thread
     * finishes after handing off.
     */
    private void rebuildConnection(){
        if ( ! RabbitMQService.Running || RebuildingConnection) return;

        RebuildingConnection = true;
        if (connAttempt++ > MAX_CONN_ATTEMPTS) {
            // Restart WiFi before the next attempt
            restartWiFi();
            // Reset so the next WiFi restart again needs a full run of failed attempts.
            connAttempt = 0;
        }

        // dispose clears Running, which lets connectToRabbitMQ get past its Running check.
        this.dispose();
        try{Thread.sleep(RECONNECT_TIME);}catch(Exception e){}
        LogSystem.d("Rebuilding connection.");
        // Cleared before reconnecting so that the new worker can start its own rebuild if it
        // fails.
        RebuildingConnection = false;
        connectToRabbitMQ();
    }

    /**
     * Acknowledges one delivery on the current channel; multiple=false leaves other unacked tags
     * untouched. Does nothing when there is no channel, and a failed ack is only logged. Delivery
     * tags are scoped to the channel that delivered them.
     */
    public void ackMessage(Long tag) {
        if (mModel != null) {
            try {
                mModel.basicAck(tag, false);
            } catch (IOException e) {
                e.printStackTrace();
                LogSystem.e("RabbitMQ unable to ACK message");
            }
        }
    }
    /**
     * Sets up the connection and channel, declares exchanges and queues and starts consuming. It
     * then starts the worker thread and waits up to 10 s for it. The worker starts even when no
     * connection was made, so a failed connect still leads to a scheduled rebuild. An exception
     * caught by the outer catch before the thread starts leaves Running false, and no worker is
     * started.
     */
    public void connectToRabbitMQ() {
        // Returns when already running, or when server or device id is missing.
        if (Running || mServer == null || mDeviceId == null) {
            return;
        }
        Running = false;
        try {
            try {
                ConnectionFactory connectionFactory = new ConnectionFactory();
                connectionFactory.setHost(mServer);

                connectionFactory.setUsername(Configuration.rabbitUser);
                if (Configuration.rabbitPass != null && !Configuration.rabbitPass.isEmpty()){
                    connectionFactory.setPassword(Configuration.rabbitPass);
                } else {
                    // With no configured password, the password is the SHA-1 hash of the user name
                    // as computed by Misc.getSha1Hash.
                    connectionFactory.setPassword(Misc.getSha1Hash(Configuration.rabbitUser));
                }
                connectionFactory.setVirtualHost(Configuration.rabbitVirtualHost);
                connectionFactory.setPort(Configuration.rabbitPort);
                if (Configuration.rabbitUseSsl)
                	connectionFactory.useSslProtocol(SSLContext.getDefault());

                // A 10 s heartbeat lets the client library notice a dead link. The worker loop
                // then sees it as a ShutdownSignalException.
                connectionFactory.setRequestedHeartbeat(10);

                // A channel or connection still open from an earlier run is shut before the
                // reference is replaced.
                if (mModel != null && mModel.isOpen()) {
                    mModel.abort();
                    mModel = null;
                }
                if (mConnection != null && mConnection.isOpen()) {
                    mConnection.close();
                    mConnection = null;
                }

                try {
                    mConnection = connectionFactory.newConnection();
                } catch (IOException | java.util.concurrent.TimeoutException e) {
                    // Refused, timed out or unknown host: the worker below schedules the retry.
                    mConnection = null;
                }
            } catch(AlreadyClosedException e) {
                // Reached when shutting an already-closed channel or connection; both references
                // are cleared and setup below is skipped.
                mConnection = null;
                mModel = null;
            }

            if (mConnection != null) {
                try {
                    mModel = mConnection.createChannel();

                    // Both exchanges are declared durable. Redeclaring an existing exchange with
                    // the same arguments succeeds, so this can repeat on every reconnect.
                    mModel.exchangeDeclare("xpresence", "x-presence", true);
                    mModel.exchangeDeclare("xclient", "topic", true);
                    LogSystem.v("2 exchanges declared");

                    // The .i queue is non-durable, exclusive and auto-delete, so it lasts only as
                    // long as this connection. The .d queue is durable and non-exclusive, so it
                    // survives reconnects. For device id 7 the queues are named qclient.7.i and
                    // qclient.7.d.
                    mModel.queueDeclare("qclient." + mDeviceId + ".i", false, true, true, null);
                    mModel.queueDeclare("qclient." + mDeviceId + ".d", true, false, false, null);
                    LogSystem.v("RabbitMQ queues qclient."+mDeviceId+".i declared");
                    // The .i queue gets presence messages keyed by the device id and topic
                    // messages matching <id>.*.i; the .d queue gets <id>.*.d. In a topic pattern *
                    // matches exactly one word, so for id 7 the key 7.cfg.d reaches .d but 7.a.b.d
                    // does not.
                    mModel.queueBind("qclient." + mDeviceId + ".i", "xpresence", mDeviceId);
                	mModel.queueBind("qclient." + mDeviceId + ".i", "xclient", mDeviceId + ".*.i");
                	mModel.queueBind("qclient." + mDeviceId + ".d", "xclient", mDeviceId + ".*.d");
                    LogSystem.d("RabbitMQ queues bind");

                    // One consumer serves both queues, so nextDelivery interleaves their messages
                    // in arrival order.
                    consumer = new QueueingConsumer(mModel);

                    // autoAck=false: each message must be acked through ackMessage, and unacked
                    // messages are redelivered after the channel closes.
                    mModel.basicConsume("qclient."+mDeviceId+ ".i", false, consumer);
                    mModel.basicConsume("qclient."+mDeviceId+ ".d", false, consumer);
                } catch (IOException e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                    	LogSystem.e("RabbitMQ connection problem - " + msg);
                        Log.e("RabbitMQ", "IOException", e);
                    }
                    // A setup failure closes the connection, and the worker then schedules the
                    // rebuild.
                    dispose();
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        LogSystem.e("RabbitMQ connection problem - " + msg);
                        Log.e("RabbitMQ", "Exception", e);
                    }
                    dispose();
                }
                // The dispose in either catch nulls mConnection, so Running is true only when
                // setup succeeded.
                Running = mConnection != null;
            }

            // The worker starts whether or not setup succeeded. join waits at most 10 s, and the
            // worker usually runs longer than that (in its loop or its 30 s rebuild wait), so this
            // call normally returns after the timeout.
            Thread t = new Thread(r);
            t.start();
            t.join(10000);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null) {
            	LogSystem.e("RabbitMQ problem - " + msg);
            }
            Running = false;
        }
    }

    /**
     * Clears Running first so the worker loop stops after its current pass. It then aborts the
     * channel and closes the connection, swallowing every error. Both references are null
     * afterwards. With nothing open, it only clears Running and logs.
     */
    public void dispose() {
        Running = false;

        LogSystem.v("RabbitMQ disposing connection.");
        try {
            if (mModel != null)
                mModel.abort();
            if (mConnection != null)
                mConnection.close();
        } catch (IOException e) {
            Log.i("RabbitMQ", "IOException", e);
        } catch (AlreadyClosedException e) {
            Log.i("RabbitMQ", "AlreadyClosed", e);
        } catch (Exception e){
        } finally {
            mConnection = null;
            mModel = null;
        }
    }

    /**
     * False before the first connect, after dispose and during a rebuild.
     */
    public synchronized boolean getRabbitConnectionState() {
        return Running;
    }

    /**
     * True once the worker has ever seen a live connection, so callers can tell a lost link from
     * one never made.
     */
    public synchronized boolean wasRabbitConnected() {
        return wasConnected;
    }

}
