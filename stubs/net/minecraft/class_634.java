// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634). A chat message sent to the
// server is printed and, as a server does, echoed back into the chat HUD as "<name> message".
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    private final class_310 client;
    private final class_2535 connection;
    private final class_642 serverInfo;
    private final String playerName;
    /** Every chat message sent to the server, in order. */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    public class_634(class_310 client, class_2535 connection, class_642 serverInfo, String playerName) {
        this.client = client;
        this.connection = connection;
        this.serverInfo = serverInfo;
        this.playerName = playerName;
    }

    public class_2535 method_48296() {
        return connection;
    }

    public class_642 method_45734() {
        return serverInfo;
    }

    public void method_45729(String message) {
        sent.add(message);
        System.out.println("[to server] " + message);
        client.chatHud.method_44811(class_2561.method_43470("<" + playerName + "> " + message), null, null);
    }
}
