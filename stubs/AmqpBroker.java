/*
 * Each accepted socket gets a Conn thread that reads frames, assembles them into commands per
 * channel and answers each one. The broker-wide maps of exchanges, queues and bindings are guarded
 * by the broker's monitor. Unacknowledged deliveries return to the front of their queues when
 * their channel or connection closes.
 */
package stubs;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.AMQCommand;
import com.rabbitmq.client.impl.AMQContentHeader;
import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.Frame;
import com.rabbitmq.client.impl.LongStringHelper;
import com.rabbitmq.client.impl.Method;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the deployment's RabbitMQ broker, whose x-presence exchange plugin these machines
 * lack: a small AMQP 0-9-1 broker on 127.0.0.1 for the calls that MessageConsumerMQ and a
 * publisher make. PLAIN login against one user, channels, exchanges (topic, and direct for any
 * other type), queues with their exclusive and auto-delete flags, bindings, consume with manual
 * ack, publish, deliver, heartbeats and close. Frames and methods are read and written by
 * amqp-client's own classes. Messages live in memory until the broker stops.
 */
public class AmqpBroker {
    private final ServerSocket server;
    private final Thread acceptor;
    private final String user;
    private final String pass;
    private final Map<String, String> exchanges = new HashMap<>();
    private final Map<String, Queue> queues = new HashMap<>();
    private final List<String[]> bindings = new ArrayList<>(); // exchange, key, queue
    private final List<Conn> conns = new ArrayList<>();
    private volatile boolean running = true;

    private static class Message {
        final String exchange;
        final String routingKey;
        final AMQContentHeader header;
        final byte[] body;

        Message(String exchange, String routingKey, AMQContentHeader header, byte[] body) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.header = header;
            this.body = body;
        }
    }

    private static class Consumer {
        final Conn conn;
        final int channel;
        final String tag;

        Consumer(Conn conn, int channel, String tag) {
            this.conn = conn;
            this.channel = channel;
            this.tag = tag;
        }
    }

    private static class Queue {
        final String name;
        final boolean autoDelete;
        final Conn owner;
        final ArrayDeque<Message> ready = new ArrayDeque<>();
        final List<Consumer> consumers = new ArrayList<>();
        int next = 0;

        Queue(String name, boolean autoDelete, Conn owner) {
            this.name = name;
            this.autoDelete = autoDelete;
            this.owner = owner;
        }
    }

    private static class Unacked {
        final Queue queue;
        final Message message;
        final int channel;

        Unacked(Queue queue, Message message, int channel) {
            this.queue = queue;
            this.message = message;
            this.channel = channel;
        }
    }

    public AmqpBroker(int port, String user, String pass) throws IOException {
        this.user = user;
        this.pass = pass;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.setReuseAddress(true);
        acceptor = new Thread(() -> {
            while (running) {
                try {
                    Conn c = new Conn(server.accept());
                    synchronized (this) {
                        conns.add(c);
                    }
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "amqp-broker");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and drops every connection, as a stopped broker does. The port is free on
     * return: the socket stays listening until the thread blocked in its accept has left.
     */
    public void stop() throws IOException, InterruptedException {
        running = false;
        server.close();
        acceptor.join();
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all)
            c.close();
    }

    /** Topic match: '*' is one word, '#' any number of words. */
    static boolean topicMatches(String pattern, String key) {
        return match(pattern.split("\\.", -1), 0, key.split("\\.", -1), 0);
    }

    private static boolean match(String[] p, int i, String[] k, int j) {
        if (i == p.length)
            return j == k.length;
        if (p[i].equals("#")) {
            for (int n = j; n <= k.length; n++)
                if (match(p, i + 1, k, n))
                    return true;
            return false;
        }
        return j < k.length && (p[i].equals("*") || p[i].equals(k[j])) && match(p, i + 1, k, j + 1);
    }

    private synchronized void publish(Message m) throws IOException {
        Set<Queue> targets = new LinkedHashSet<>();
        if (m.exchange.isEmpty()) {
            if (queues.containsKey(m.routingKey))
                targets.add(queues.get(m.routingKey));
        } else {
            // A fanout exchange in RabbitMQ ignores the routing key; here it needs an exact key
            // match, like direct.
            boolean topic = "topic".equals(exchanges.get(m.exchange));
            for (String[] b : bindings)
                if (b[0].equals(m.exchange) && queues.containsKey(b[2])
                        && (topic ? topicMatches(b[1], m.routingKey) : b[1].equals(m.routingKey)))
                    targets.add(queues.get(b[2]));
        }
        for (Queue q : targets) {
            q.ready.add(m);
            dispatch(q);
        }
    }

    private synchronized void dispatch(Queue q) throws IOException {
        while (!q.ready.isEmpty() && !q.consumers.isEmpty()) {
            Consumer c = q.consumers.get(q.next++ % q.consumers.size());
            Message m = q.ready.poll();
            long tag = c.conn.nextTag++;
            c.conn.unacked.put(tag, new Unacked(q, m, c.channel));
            c.conn.send(c.channel, new AMQImpl.Basic.Deliver(c.tag, tag, false, m.exchange, m.routingKey), m.header, m.body);
        }
    }

    /** Returns unacked messages of the connection (of one channel, or all with -1) to their queues. */
    private synchronized void requeue(Conn conn, int channel) throws IOException {
        List<Long> tags = new ArrayList<>(conn.unacked.keySet());
        for (int i = tags.size() - 1; i >= 0; i--) {
            Unacked u = conn.unacked.get(tags.get(i));
            if (channel == -1 || u.channel == channel) {
                conn.unacked.remove(tags.get(i));
                u.queue.ready.addFirst(u.message);
            }
        }
        for (Queue q : new ArrayList<>(queues.values())) {
            q.consumers.removeIf(c -> c.conn == conn && (channel == -1 || c.channel == channel));
            if ((q.autoDelete && q.consumers.isEmpty()) || (channel == -1 && q.owner == conn))
                queues.remove(q.name);
            else
                dispatch(q);
        }
    }

    private class Conn extends Thread {
        final Socket socket;
        final DataOutputStream out;
        final Map<Integer, AMQCommand> partial = new HashMap<>();
        final Map<Long, Unacked> unacked = new HashMap<>();
        long nextTag = 1;
        volatile boolean open = true;

        Conn(Socket socket) throws IOException {
            super("amqp-conn");
            setDaemon(true);
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int channel, Method m) throws IOException {
            send(channel, m, null, null);
        }

        synchronized void send(int channel, Method m, AMQContentHeader header, byte[] body) throws IOException {
            m.toFrame(channel).writeTo(out);
            if (header != null) {
                header.toFrame(channel, body.length).writeTo(out);
                if (body.length > 0)
                    new Frame(AMQP.FRAME_BODY, channel, body).writeTo(out);
            }
            out.flush();
        }

        void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] header = new byte[8];
                in.readFully(header);
                send(0, new AMQImpl.Connection.Start(0, 9, new HashMap<String, Object>(),
                        LongStringHelper.asLongString("PLAIN"), LongStringHelper.asLongString("en_US")));
                Thread beat = new Thread(() -> {
                    while (open) {
                        try {
                            Thread.sleep(3000);
                            synchronized (this) {
                                new Frame(AMQP.FRAME_HEARTBEAT, 0).writeTo(out);
                                out.flush();
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                }, "amqp-heartbeat");
                beat.setDaemon(true);
                beat.start();
                while (open) {
                    Frame f = Frame.readFrom(in);
                    if (f.type == AMQP.FRAME_HEARTBEAT)
                        continue;
                    AMQCommand cmd = partial.computeIfAbsent(f.channel, k -> new AMQCommand());
                    if (cmd.handleFrame(f)) {
                        partial.remove(f.channel);
                        handle(f.channel, cmd);
                    }
                }
            } catch (IOException e) {
                // the peer went away
            } finally {
                close();
                synchronized (AmqpBroker.this) {
                    conns.remove(this);
                    try {
                        requeue(this, -1);
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void handle(int ch, AMQCommand cmd) throws IOException {
            // Unlisted methods, such as Basic.Cancel or Queue.Delete, get no reply here, while
            // RabbitMQ answers them with their Ok method, so a client that waits for one blocks.
            Method m = cmd.getMethod();
            if (m instanceof AMQImpl.Connection.StartOk) {
                String[] plain = ((AMQImpl.Connection.StartOk) m).getResponse().toString().split("\0", -1);
                if (plain.length != 3 || !plain[1].equals(user) || !plain[2].equals(pass)) {
                    send(0, new AMQImpl.Connection.Close(403, "ACCESS_REFUSED - login refused", 0, 0));
                    close();
                    return;
                }
                // The tune proposes a 10 s heartbeat, but this stub sends one every 3 s and never
                // closes a silent peer, while RabbitMQ drops a connection after missed heartbeats.
                send(0, new AMQImpl.Connection.Tune(0, 131072, 10));
            } else if (m instanceof AMQImpl.Connection.Open) {
                send(0, new AMQImpl.Connection.OpenOk(""));
            } else if (m instanceof AMQImpl.Connection.Close) {
                send(0, new AMQImpl.Connection.CloseOk());
                close();
            } else if (m instanceof AMQImpl.Channel.Open) {
                send(ch, new AMQImpl.Channel.OpenOk(LongStringHelper.asLongString("")));
            } else if (m instanceof AMQImpl.Channel.Close) {
                requeue(this, ch);
                send(ch, new AMQImpl.Channel.CloseOk());
            } else if (m instanceof AMQImpl.Exchange.Declare) {
                AMQImpl.Exchange.Declare d = (AMQImpl.Exchange.Declare) m;
                synchronized (AmqpBroker.this) {
                    // RabbitMQ refuses to redeclare an exchange with another type and closes the
                    // channel; here the new type replaces the old.
                    exchanges.put(d.getExchange(), d.getType());
                }
                send(ch, new AMQImpl.Exchange.DeclareOk());
            } else if (m instanceof AMQImpl.Queue.Declare) {
                AMQImpl.Queue.Declare d = (AMQImpl.Queue.Declare) m;
                Queue q;
                synchronized (AmqpBroker.this) {
                    // An empty queue name stays empty here, while RabbitMQ generates a
                    // server-named queue. A passive declare of a missing queue creates it here,
                    // where RabbitMQ fails with 404.
                    q = queues.computeIfAbsent(d.getQueue(),
                            n -> new Queue(n, d.getAutoDelete(), d.getExclusive() ? this : null));
                }
                send(ch, new AMQImpl.Queue.DeclareOk(q.name, q.ready.size(), q.consumers.size()));
            } else if (m instanceof AMQImpl.Queue.Bind) {
                AMQImpl.Queue.Bind b = (AMQImpl.Queue.Bind) m;
                synchronized (AmqpBroker.this) {
                    bindings.add(new String[] {b.getExchange(), b.getRoutingKey(), b.getQueue()});
                }
                send(ch, new AMQImpl.Queue.BindOk());
            } else if (m instanceof AMQImpl.Basic.Qos) {
                // The prefetch count is ignored, while RabbitMQ holds back deliveries beyond it
                // until acks arrive.
                send(ch, new AMQImpl.Basic.QosOk());
            } else if (m instanceof AMQImpl.Basic.Consume) {
                AMQImpl.Basic.Consume c = (AMQImpl.Basic.Consume) m;
                synchronized (AmqpBroker.this) {
                    Queue q = queues.get(c.getQueue());
                    String tag = c.getConsumerTag().isEmpty() ? "ctag-" + nextTag++ : c.getConsumerTag();
                    send(ch, new AMQImpl.Basic.ConsumeOk(tag));
                    // Consuming from a missing queue still gets ConsumeOk here and then no
                    // deliveries, while RabbitMQ closes the channel with 404 NOT_FOUND.
                    if (q != null) {
                        q.consumers.add(new Consumer(this, ch, tag));
                        dispatch(q);
                    }
                }
            } else if (m instanceof AMQImpl.Basic.Publish) {
                AMQImpl.Basic.Publish p = (AMQImpl.Basic.Publish) m;
                publish(new Message(p.getExchange(), p.getRoutingKey(), cmd.getContentHeader(), cmd.getContentBody()));
            } else if (m instanceof AMQImpl.Basic.Ack) {
                synchronized (AmqpBroker.this) {
                    // Only this one tag is removed, even when the multiple flag is set, where
                    // RabbitMQ acknowledges every outstanding delivery up to the tag.
                    unacked.remove(((AMQImpl.Basic.Ack) m).getDeliveryTag());
                }
            }
        }
    }
}
