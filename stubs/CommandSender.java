package stubs;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Stand-in for the deployment's management server, which sends the devices their commands:
 * publishes one JSON command to exchange xclient under routing key deviceId.sender.d.
 */
public class CommandSender {
    public static void send(String host, int port, String user, String pass, String deviceId,
                            String json) throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost(host);
        f.setPort(port);
        f.setUsername(user);
        f.setPassword(pass);
        Connection c = f.newConnection();
        Channel ch = c.createChannel();
        ch.basicPublish("xclient", deviceId + ".server.d", null, json.getBytes("UTF-8"));
        c.close();
    }
}
