/*
 * Stand-in for the SMS gateway that the app talks to (www.textgateway.example, gateway.example,
 * www.sms-service.example) and for ipinfo.io's /ip, none of which can be had here. A JDK-only
 * program: java GatewayServer.java <PKCS12 key store> <accounts.csv>. It serves HTTPS on
 * 127.0.0.1:443 and keeps its accounts and their sent messages in memory, seeded from the CSV.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {

    static class Account {
        String username, password, name, mobile, email, userId;
        int credit;
        boolean resetPending;
        final List<String[]> sent = new ArrayList<>();
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static int nextMessageId = 1;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            addAccount(f[0], f[1], f[2], f[3], f[4], f[5], Integer.parseInt(f[6]));
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GatewayServer::handle);
        server.start();
        System.out.println("Gateway stand-in on https://127.0.0.1:443 with " + accounts.size() + " accounts");
    }

    static Account addAccount(String username, String password, String name, String mobile, String email,
                              String userId, int credit) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.name = name;
        a.mobile = mobile;
        a.email = email;
        a.userId = userId;
        a.credit = credit;
        accounts.put(username, a);
        return a;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String answer;
        synchronized (accounts) {
            switch (exchange.getRequestURI().getPath()) {
                case "/app/checklogin.asp": answer = checkLogin(q); break;
                case "/app/user_info.asp": answer = userInfo(q); break;
                case "/app/reg.asp": answer = register(q); break;
                case "/app/reset_pass.asp": answer = resetPassword(q); break;
                case "/app/bulksms-api": answer = sendSms(q); break;
                case "/app/sms_report.asp": answer = report(q); break;
                // ipinfo.io answers /ip with the caller's public address, but here the answer is
                // the connecting socket's address, so a client on this machine gets 127.0.0.1.
                case "/ip": answer = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"; break;
                default: answer = null;
            }
        }
        byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Account signIn(String username, String password) {
        Account a = username == null ? null : accounts.get(username);
        return a != null && a.password.equals(password) ? a : null;
    }

    static String checkLogin(Map<String, String> q) {
        Account a = signIn(q.get("user"), q.get("pass"));
        return a == null ? "00" : String.valueOf(a.credit);
    }

    static String userInfo(Map<String, String> q) {
        Account a = signIn(q.get("username"), q.get("password"));
        if (a == null) {
            return "00";
        }
        return "{\"results\":[{\"name\":" + json(a.name) + ",\"mobile\":" + json(a.mobile) + ",\"email\":"
                + json(a.email) + ",\"user_id\":" + json(a.userId) + "}]}";
    }

    static String register(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        String mobile = q.getOrDefault("mobile", "").trim();
        if (!email.matches("[a-z0-9_%+-]+(\\.[a-z0-9_%+-]+)*@([a-z0-9-]+\\.)+[a-z]{2,}")) {
            return "03";
        }
        if (!mobile.matches("[0-9]{10,18}")) {
            return "02";
        }
        for (Account a : accounts.values()) {
            if (a.email.equals(email) || a.mobile.equals(mobile)) {
                return "01";
            }
        }
        String username = email.substring(0, email.indexOf('@'));
        while (accounts.containsKey(username)) {
            username += accounts.size();
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        addAccount(username, password, username, mobile, email, String.valueOf(1001 + accounts.size()), 0);
        System.out.println("New account for " + email + ": username " + username + ", password " + password);
        return "04";
    }

    static String resetPassword(Map<String, String> q) {
        String username = q.getOrDefault("username", "").trim();
        String email = q.getOrDefault("email", "").trim();
        if (username.isEmpty() || email.isEmpty()) {
            return "00";
        }
        Account a = accounts.get(username);
        if (a == null || !a.email.equalsIgnoreCase(email)) {
            return "01";
        }
        if (a.resetPending) {
            return "02";
        }
        a.resetPending = true;
        System.out.println("Password reset link for " + username + " sent to " + email);
        return "03";
    }

    static String sendSms(Map<String, String> q) {
        for (String name : new String[]{"username", "password", "type", "from", "to", "text"}) {
            if (q.getOrDefault(name, "").isBlank()) {
                return "1001";
            }
        }
        Account a = signIn(q.get("username"), q.get("password"));
        if (a == null) {
            return "1002";
        }
        String type = q.get("type");
        if (!type.equals("0") && !type.equals("1")) {
            return "1003";
        }
        String text = q.get("text");
        if (type.equals("1")) {
            if (!text.matches("([0-9A-Fa-f]{4})+")) {
                return "1004";
            }
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < text.length(); i += 4) {
                decoded.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
            }
            text = decoded.toString();
        }
        String[] numbers = q.get("to").split(",");
        for (String number : numbers) {
            if (!number.matches("[0-9]{10,18}")) {
                return "1005";
            }
        }
        String from = q.get("from");
        if (from.length() > (from.matches("[0-9]+") ? 18 : 11)) {
            return "1006";
        }
        int parts = type.equals("1") ? parts(text.length(), 70, 67) : parts(gsmLength(text), 160, 153);
        if (a.credit < parts * numbers.length) {
            return "1007";
        }
        a.credit -= parts * numbers.length;
        String id = String.valueOf(nextMessageId++);
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        for (String number : numbers) {
            // isHtml matches type: Unicode messages are kept as HTML
            a.sent.add(new String[]{id, "Delivered", date, number, from, type, type, encode(text, type), String.valueOf(parts)});
        }
        return "OK " + id;
    }

    /** Characters of the GSM extension table, and new lines, take two places. */
    static int gsmLength(String text) {
        int length = text.length();
        for (char c : text.toCharArray()) {
            if ("\n[]{}|^~\\".indexOf(c) >= 0) {
                length++;
            }
        }
        return length;
    }

    static int parts(int length, int single, int part) {
        return length <= single ? 1 : (length + part - 1) / part;
    }

    /** Unicode messages as HTML character references, text messages URL-encoded. */
    static String encode(String text, String type) {
        if (type.equals("0")) {
            return URLEncoder.encode(text, StandardCharsets.UTF_8);
        }
        StringBuilder html = new StringBuilder();
        for (char c : text.toCharArray()) {
            html.append("&#").append((int) c).append(';');
        }
        return html.toString();
    }

    static String report(Map<String, String> q) {
        Account a = signIn(q.get("username"), q.get("password"));
        List<String[]> rows = new ArrayList<>();
        if (a != null) {
            for (int i = a.sent.size() - 1; i >= 0; i--) {
                rows.add(a.sent.get(i));
            }
        }
        int start = Integer.parseInt(q.getOrDefault("iDisplayStart", "0"));
        int end = Math.min(rows.size(), start + Integer.parseInt(q.getOrDefault("iDisplayLength", "10")));
        StringBuilder data = new StringBuilder();
        for (int i = start; i < end; i++) {
            data.append(data.length() == 0 ? "[" : ",[");
            for (int j = 0; j < rows.get(i).length; j++) {
                data.append(j == 0 ? "" : ",").append(json(rows.get(i)[j]));
            }
            data.append(']');
        }
        return "{\"iTotalRecords\":" + rows.size() + ",\"iTotalDisplayRecords\":" + rows.size()
                + ",\"aaData\":[" + data + "]}";
    }

    static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
