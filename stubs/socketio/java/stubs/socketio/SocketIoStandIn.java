package stubs.socketio;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the remote-assistance socket.io server (string resource socket_url,
 * http://127.0.0.1:18081/): a plain socket.io server (netty-socketio, the protocol of
 * socket.io-client 2.x) that records what devices send and can send them a
 * "remote_assistance_command_request".
 */
public class SocketIoStandIn {
    /** What devices sent, in order: "connect", "disconnect", or "event-name payload". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final SocketIOServer server;

    public SocketIoStandIn(int port) {
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        // a restart may find connections of the last run still closing on the port
        configuration.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(configuration);
        server.addConnectListener(client -> record("connect"));
        server.addDisconnectListener(client -> record("disconnect"));
        server.addEventListener("heartbeat", Object.class, (client, data, ack) -> {
            record("heartbeat " + data);
            ack.sendAckData("ok");
        });
        server.addEventListener("remote_assistance_command_response", Map.class,
                (client, data, ack) -> record("remote_assistance_command_response " + data));
    }

    public SocketIoStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** Sends a command to every connected device. */
    public void sendCommand(Map<String, Object> command) {
        server.getBroadcastOperations().sendEvent("remote_assistance_command_request", command);
    }

    private void record(String what) {
        received.add(what);
        System.out.println("socket.io stand-in: " + what);
    }
}
