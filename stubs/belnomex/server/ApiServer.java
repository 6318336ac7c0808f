package belnomex.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's API server, which can't be had here. It listens on loopback at the port
 * and path of the app's base URL (the string resource api_base_url), keeps accounts in memory and
 * answers the six endpoints in the JSON that the API classes read (success, msg, name, token).
 * A generated code goes out as an SMS gateway's stand-in can: it is printed, and kept for
 * lastSmsTo.
 */
public class ApiServer {

    private static class Account {
        String name, pass, token;
        List<String> messages = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ApiServer(String baseUrl) throws IOException {
        URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            try {
                String endpoint = exchange.getRequestURI().getPath().substring(base.getPath().length());
                // a form is decoded in the charset that its Content-Type names, else in
                // HttpClient's default ISO-8859-1; a query string's number in UTF-8, as the API
                // classes encode it
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Charset charset = type != null && type.contains("charset=")
                        ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII), charset));
                JsonObject answer;
                synchronized (this) {
                    answer = answer(endpoint, params);
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.has("success") ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code texted to a number, as its owner reads it in the SMS; null if none. */
    public synchronized String lastSmsTo(String no) {
        return sentCodes.get(no);
    }

    public synchronized boolean isRegistered(String no) {
        return accounts.containsKey(no);
    }

    /** The messages last saved under the account of a number; null if it has no account. */
    public synchronized List<String> savedMessages(String no) {
        Account account = accounts.get(no);
        return account == null ? null : new ArrayList<>(account.messages);
    }

    private JsonObject answer(String endpoint, Map<String, String> p) {
        String no = p.get("no");
        Account account = no == null ? null : accounts.get(no);
        switch (endpoint) {
            case "check":
                // 1 means the number is free
                return result(account == null, null);
            case "register":
                if (account != null) {
                    return result(false, "This number is already registered");
                }
                account = new Account();
                account.name = p.get("name");
                account.pass = p.get("pass");
                account.token = UUID.randomUUID().toString();
                accounts.put(no, account);
                JsonObject registered = result(true, null);
                registered.addProperty("token", account.token);
                return registered;
            case "login":
                if (account == null || !account.pass.equals(p.get("pass"))) {
                    return result(false, "Wrong number or password");
                }
                JsonObject loggedIn = result(true, null);
                loggedIn.addProperty("name", account.name);
                loggedIn.addProperty("token", account.token);
                return loggedIn;
            case "generate_code":
                if (account == null) {
                    return result(false, "This number is not registered");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                sentCodes.put(no, code);
                System.out.println("SMS to " + no + ": your code is " + code);
                return result(true, null);
            case "change_password":
                if (account == null || p.get("code") == null || !p.get("code").equals(sentCodes.get(no))) {
                    return result(false, "Wrong code");
                }
                account.pass = p.get("pass");
                sentCodes.remove(no);
                return result(true, null);
            case "save_messages":
                for (Account a : accounts.values()) {
                    if (a.token.equals(p.get("token"))) {
                        String[] list = new Gson().fromJson(p.get("mjson"), String[].class);
                        a.messages = list == null ? new ArrayList<>() : new ArrayList<>(List.of(list));
                        return result(true, null);
                    }
                }
                return result(false, "Unknown token");
            default:
                return new JsonObject();
        }
    }

    private static JsonObject result(boolean success, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success ? 1 : 0);
        if (msg != null) {
            json.addProperty("msg", msg);
        }
        return json;
    }

    private static Map<String, String> parse(String form, Charset charset) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
        return params;
    }
}
