/*
 * Stand-in for the game's server, which can't be had here. It listens on this machine at the
 * SDK's default base address (the server_url string resource), keeps players and orders in
 * memory, and answers each path the SDK posts to from the request and the accounts it holds.
 * Tests and the example start it in-process; `main` runs it alone.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    static final int OK = 100000, USER_EXISTS = 100011, WRONG_PASSWORD = 100010, NO_USER = 100012,
            NO_DEVICE_ACCOUNT = 100013, BAD_TOKEN = 100014, UNPAID = 100020;
    static final int MAIL = 1, FACEBOOK = 2, DEVICE = 4;
    static final int MOL = 1, PAYPAL = 2, BANK = 3;
    static final int[] MOL_CHANNELS = {4, 5, 6, 7};

    /** Players by login: a mail, a device id, or "fb:" and a Facebook token. */
    public final Map<String, Account> accounts = new HashMap<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    private int nextUserId = 1001;
    private boolean molAccepted;
    private HttpServer http;

    public static class Account {
        public final int userId;
        public final String deviceId;
        public String password;
        public int type;

        Account(int userId, String deviceId, String password, int type) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.password = password;
            this.type = type;
        }
    }

    /** Starts a server with no players and no orders. */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Game server stand-in listening at " + BASE_URL);
    }

    /** The card billing answers unpaid unless a test's own call accepts payments. */
    public synchronized void acceptMolPayments(boolean accepted) {
        molAccepted = accepted;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.equals("/promo.png")) {
            body = Files.readAllBytes(Paths.get("stubs/server/promo.png"));
            type = "image/png";
        } else {
            body = toJson(answer(path, form(exchange.getRequestBody()))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Map<String, Object> answer(String path, Map<String, String> p) {
        String email = p.get("email"), passwd = p.get("passwd"), deviceId = p.get("deviceId");
        switch (path) {
            case "/v1/user/quick_reg.do": {
                Account account = accounts.get(deviceId);
                if (account == null) {
                    account = newAccount(deviceId, deviceId, UUID.randomUUID().toString().substring(0, 8), DEVICE);
                }
                return session(deviceId, account);
            }
            case "/v1/user/login.do": {
                Account account = accounts.get(email);
                if (account == null) {
                    return json("code", NO_USER);
                }
                return account.password.equals(passwd) ? session(deviceId, account) : json("code", WRONG_PASSWORD);
            }
            case "/v1/user/register.do":
                if (accounts.containsKey(email)) {
                    return json("code", USER_EXISTS);
                }
                return session(deviceId, newAccount(email, deviceId, passwd, MAIL));
            case "/v1/user/bind.do": {
                Account account = accounts.get(deviceId);
                if (account == null || account.type != DEVICE) {
                    return json("code", NO_DEVICE_ACCOUNT);
                }
                if (accounts.containsKey(email)) {
                    return json("code", USER_EXISTS);
                }
                accounts.remove(deviceId);
                account.password = passwd;
                account.type = MAIL;
                accounts.put(email, account);
                return session(deviceId, account);
            }
            case "/v1/user/facebook.do": {
                String token = p.get("token");
                if (token == null || token.isEmpty()) {
                    return json("code", BAD_TOKEN);
                }
                Account account = accounts.get("fb:" + token);
                if (account == null) {
                    account = newAccount("fb:" + token, deviceId, UUID.randomUUID().toString(), FACEBOOK);
                }
                return session(deviceId, account);
            }
            case "/v1/pay/appExchange.do":
                return json("code", OK, "data", json("app", json(
                        "downloadUrl", BASE_URL + "/download?appId=" + p.get("appId"),
                        "picUrl", BASE_URL + "/promo.png")));
            case "/v1/pay/baseData.do":
                return json("code", OK, "data", json("pay", payGates()));
            case "/v1/order/generate.do":
                return json("code", OK, "data", json("orderId", newOrder(p)));
            case "/v1/pay/mol.do":
                if (!molAccepted) {
                    return json("code", UNPAID, "msg", "card refused");
                }
                return json("code", OK, "msg", "paid", "orderId", newOrder(p), "extraInfo", p.get("extraInfo"));
            default:
                return json("code", 404, "msg", "unknown path " + path);
        }
    }

    private Account newAccount(String login, String deviceId, String password, int type) {
        Account account = new Account(nextUserId++, deviceId, password, type);
        accounts.put(login, account);
        return account;
    }

    private Map<String, Object> session(String deviceId, Account account) {
        return json("code", OK, "data", json("deviceId", deviceId, "passwd", account.password,
                "userId", account.userId, "accountType", account.type,
                "sessionKey", UUID.randomUUID().toString()));
    }

    private int newOrder(Map<String, String> params) {
        orders.add(params);
        return orders.size();
    }

    /** MOL with each card channel's products, PayPal with a price list, and a bank gate. */
    private List<Object> payGates() {
        Map<String, Object> molDetail = new LinkedHashMap<>();
        for (int channel : MOL_CHANNELS) {
            molDetail.put(String.valueOf(channel), products(new float[]{10 * channel, 30 * channel}, 2, "Gold", channel));
        }
        List<Object> gates = new ArrayList<>();
        gates.add(json("payGateId", MOL, "payGateName", "MOL", "currency", "THB", "maxMoney", 1000, "rate", 2,
                "molDetail", molDetail));
        gates.add(json("payGateId", PAYPAL, "payGateName", "PayPal", "currency", "USD", "maxMoney", 500, "rate", 10,
                "itemName", "Gold", "minAmount", 5, "object", "",
                "price", products(new float[]{1, 5, 10, 19.99f}, 10, "Gold", PAYPAL)));
        gates.add(json("payGateId", BANK, "payGateName", "Bank", "currency", "USD", "maxMoney", 500, "rate", 10,
                "itemName", "Gold", "minAmount", 5, "object", "", "price", new ArrayList<>()));
        return gates;
    }

    private static List<Object> products(float[] prices, int rate, String itemName, int gateId) {
        List<Object> products = new ArrayList<>();
        for (int i = 0; i < prices.length; i++) {
            products.add(json("id", gateId * 100 + i, "itemName", itemName, "exchangePrice", (int) prices[i] * rate,
                    "price", prices[i], "skuId", "sku" + gateId + "_" + i));
        }
        return products;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':')
                        .append(toJson(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(text.length() > 1 ? "," : "").append(toJson(item));
            }
            return text.append(']').toString();
        }
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }
}
