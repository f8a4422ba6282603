// Stand-in for Telegram's Bot API and Discord's API, which can't be reached from here: a small
// server on loopback. Telegram: /bot<token>/sendMessage and /bot<token>/getUpdates. Discord:
// /api/v10/channels/<id>/messages (POST and GET). Console lines `telegram <chat id> <text>` and
// `discord <channel id> <text>` add a user's message, as if written in that chat or channel.
package devhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BotApiStub {
    private static final Pattern TELEGRAM_PATH = Pattern.compile("^/bot([^/]+)/(\\w+)$");
    private static final Pattern TELEGRAM_TOKEN = Pattern.compile("^\\d+:[A-Za-z0-9_-]+$");
    private static final Pattern DISCORD_PATH = Pattern.compile("^/api/v10/channels/(\\d+)/messages$");

    private final HttpServer server;
    private final List<JsonObject> telegramUpdates = new ArrayList<>();
    private final Map<String, List<JsonObject>> discordChannels = new HashMap<>();
    private long nextUpdateId = 1;
    private long nextTelegramMessageId = 1;
    private long nextDiscordId = 100_000_000_000_000_000L;
    /** Every message the bots sent, as printed: "telegram <chat id>: <text>", "discord <channel id>: <content>". */
    public final List<String> delivered = new CopyOnWriteArrayList<>();

    public BotApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BotApiStub stub = new BotApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stub.start();
        System.out.println("[stub] bot API stub on http://127.0.0.1:" + stub.port());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                stub.console(line.trim());
            }
        }
        stub.stop();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void console(String line) {
        String[] parts = line.split(" ", 3);
        if (parts.length == 3 && parts[0].equals("telegram")) {
            queueTelegram(parts[1], parts[2]);
        } else if (parts.length == 3 && parts[0].equals("discord")) {
            addDiscordMessage(parts[1], parts[2], false);
        } else if (!line.isEmpty()) {
            System.out.println("[stub] usage: telegram <chat id> <text> | discord <channel id> <text>");
        }
    }

    /** A user's message in a Telegram chat, queued as an update for getUpdates. */
    public synchronized void queueTelegram(String chatId, String text) {
        JsonObject update = new JsonObject();
        update.addProperty("update_id", nextUpdateId++);
        update.add("message", telegramMessage(chatId, text));
        telegramUpdates.add(update);
    }

    public synchronized JsonObject addDiscordMessage(String channelId, String content, boolean fromBot) {
        JsonObject author = new JsonObject();
        author.addProperty("id", fromBot ? "1" : "2");
        author.addProperty("username", fromBot ? "bot" : "user");
        author.addProperty("bot", fromBot);
        JsonObject message = new JsonObject();
        message.addProperty("id", Long.toString(nextDiscordId++));
        message.addProperty("channel_id", channelId);
        message.addProperty("content", content);
        message.add("author", author);
        discordChannels.computeIfAbsent(channelId, key -> new ArrayList<>()).add(message);
        return message;
    }

    private JsonObject telegramMessage(String chatId, String text) {
        JsonObject chat = new JsonObject();
        if (chatId.matches("-?\\d+")) {
            chat.addProperty("id", Long.parseLong(chatId));
        } else {
            chat.addProperty("id", chatId);
        }
        JsonObject message = new JsonObject();
        message.addProperty("message_id", nextTelegramMessageId++);
        message.add("chat", chat);
        message.addProperty("text", text);
        return message;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher telegram = TELEGRAM_PATH.matcher(path);
        Matcher discord = DISCORD_PATH.matcher(path);
        if (telegram.matches()) {
            // Only the token's form is checked, unlike Telegram, which rejects a token it does not
            // know.
            if (!TELEGRAM_TOKEN.matcher(telegram.group(1)).matches()) {
                answer(exchange, 401, "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}");
            } else if (telegram.group(2).equals("sendMessage")) {
                Map<String, String> params = body.trim().startsWith("{") ? json(body) : form(body);
                params.putAll(query);
                // The chat is not checked either, so any chat_id succeeds, unlike Telegram.
                JsonObject message = telegramMessage(params.getOrDefault("chat_id", ""), params.getOrDefault("text", ""));
                print("telegram " + params.getOrDefault("chat_id", "") + ": " + params.getOrDefault("text", ""));
                answer(exchange, 200, "{\"ok\":true,\"result\":" + message + "}");
            } else if (telegram.group(2).equals("getUpdates")) {
                // Unlike Telegram, updates are never deleted when an offset confirms them, and no
                // long-poll timeout is waited for. A missing offset returns every update.
                long offset = query.containsKey("offset") ? Long.parseLong(query.get("offset")) : Long.MIN_VALUE;
                JsonArray result = new JsonArray();
                telegramUpdates.stream().filter(u -> u.get("update_id").getAsLong() >= offset).forEach(result::add);
                answer(exchange, 200, "{\"ok\":true,\"result\":" + result + "}");
            } else {
                answer(exchange, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
            }
        } else if (discord.matches()) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank Bot token is accepted, unlike Discord, which rejects unknown tokens.
            if (auth == null || !auth.startsWith("Bot ") || auth.substring(4).isBlank()) {
                answer(exchange, 401, "{\"message\":\"401: Unauthorized\",\"code\":0}");
            } else if (exchange.getRequestMethod().equals("POST")) {
                String content = JsonParser.parseString(body).getAsJsonObject().get("content").getAsString();
                JsonObject message = addDiscordMessage(discord.group(1), content, true);
                print("discord " + discord.group(1) + ": " + content);
                answer(exchange, 200, message.toString());
            } else {
                long after = query.containsKey("after") ? Long.parseLong(query.get("after")) : 0L;
                // There is no upper bound on limit here, unlike Discord, which allows at most 100.
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
                List<JsonObject> messages = discordChannels.getOrDefault(discord.group(1), List.of());
                JsonArray result = new JsonArray();
                for (int i = messages.size() - 1; i >= 0 && result.size() < limit; i--) {
                    if (Long.parseLong(messages.get(i).get("id").getAsString()) > after) {
                        result.add(messages.get(i));
                    }
                }
                answer(exchange, 200, result.toString());
            }
        } else {
            answer(exchange, 404, "{\"message\":\"404: Not Found\",\"code\":0}");
        }
    }

    private void print(String line) {
        delivered.add(line);
        System.out.println("[stub] " + line);
    }

    private static Map<String, String> json(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonParser.parseString(body).getAsJsonObject().entrySet()
            .forEach(entry -> out.put(entry.getKey(), entry.getValue().getAsString()));
        return out;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
