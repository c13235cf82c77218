package standin;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.Properties;

/*
 * Stand-in for the cloud's MQTT broker (none can be had here): Moquette on 127.0.0.1:1883,
 * anonymous, in memory, without websocket or telemetry, so nothing leaves this machine.
 */
public class Broker {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private Server server;

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", String.valueOf(PORT));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("telemetry_enabled", "false");
        Server s = new Server();
        s.startServer(config);
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }
}
