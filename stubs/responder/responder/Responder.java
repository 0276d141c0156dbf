package responder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DS responder (testapp/index.php) that the app talks to: a small HTTP server on a
 * plain socket, on 127.0.0.1 port 80. It answers the app's posts (UTENTE.applogin, UTENTE.regtoken,
 * UTENTE.applogout, out=json), checks logins against users.properties beside it, keeps sessions
 * (PHPSESSID cookie) and push tokens in memory, and serves a home page of links on GET.
 */
public class Responder {
    public static final int PORT = 80;

    private final Properties users = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push token of each user, as registered by UTENTE.regtoken. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Headers (names in lower case) and form of the last post, for the tests to look at. */
    public volatile Map<String, String> lastHeaders, lastForm;
    private ServerSocket server;

    public Responder() throws IOException {
        try (InputStream in = new FileInputStream("stubs/responder/users.properties")) {
            users.load(in);
        }
    }

    public Responder start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        Thread thread = new Thread(this::accept, "responder");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            // reachability probes connect and close without a request
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String home = "http://" + headers.getOrDefault("host", "mobile.service.example") + "/testapp/index.php?page=home";
            if (requestLine.startsWith("GET ")) {
                respond(socket.getOutputStream(), "text/html", null, homePage(home));
                return;
            }
            Map<String, String> form = parseForm(body);
            lastHeaders = headers;
            lastForm = form;
            String session = parseCookies(headers.getOrDefault("cookie", "")).get("PHPSESSID");
            String user = session == null ? null : sessions.get(session);
            String action = form.getOrDefault("ActionCode", "");
            String setCookie = null;
            String json;
            if (action.equals("UTENTE.applogin")) {
                String password = users.getProperty(form.getOrDefault("user", ""));
                if (password != null && password.equals(form.get("password"))) {
                    session = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(session, form.get("user"));
                    setCookie = "PHPSESSID=" + session + "; path=/";
                    json = response(0, "", ",\"Data\":{\"url\":\"" + home + "\"}");
                } else {
                    json = response(1, "Nome utente o password non validi", "");
                }
            } else if (!action.equals("UTENTE.regtoken") && !action.equals("UTENTE.applogout")) {
                json = response(3, "ActionCode sconosciuto", "");
            } else if (user == null) {
                json = response(2, "Sessione non valida", "");
            } else if (action.equals("UTENTE.regtoken")) {
                tokens.put(user, form.getOrDefault("token", ""));
                json = response(0, "", "");
            } else {
                tokens.remove(user);
                sessions.remove(session);
                json = response(0, "", "");
            }
            respond(socket.getOutputStream(), "application/json", setCookie, json);
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    private static String response(int errorId, String errorDs, String more) {
        return "{\"Response\":{\"Error\":{\"ErrorID\":" + errorId + ",\"ErrorDS\":\"" + errorDs + "\"}}" + more + "}";
    }

    private static String homePage(String home) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>gtrack</title></head><body>"
                + "<h1>gtrack</h1><ul>"
                + "<li><a href=\"" + home + "\">Home</a></li>"
                + "<li><a href=\"mailto:info@example.com\">Scrivici</a></li>"
                + "<li><a href=\"centralix://login\">Cambia utente</a></li>"
                + "<li><a href=\"centralix://logout\">Esci</a></li>"
                + "</ul></body></html>";
    }

    private static void respond(OutputStream out, String type, String setCookie, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n" + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        for (String pair : header.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        return cookies;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
