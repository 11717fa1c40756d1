// Stand-in for the EGH health-challenge server, which can't be reached from here: a small working
// server on the JDK's com.sun.net.httpserver with the four endpoints that the app calls. Accounts
// are given at start as USER:PIN:yyyy-MM-dd:GOAL (the challenge start date and the goal in
// hundredths of a cup); the days it answers are the ones that the app sent it.
//   java stubs/server/egh/EghServer.java PORT USER:PIN:yyyy-MM-dd:GOAL ...
package egh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EghServer {
    private static class Account {
        String pin;
        String startDate;
        String goal;
        Map<String, Integer> days = new TreeMap<String, Integer>();
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("EGH stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, String... accountArgs) throws IOException {
        EghServer egh = new EghServer();
        for (String arg : accountArgs) {
            String[] parts = arg.split(":");
            Account account = new Account();
            account.pin = parts[1];
            account.startDate = parts[2];
            account.goal = parts[3];
            egh.accounts.put(parts[0], account);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/itrack/water/", egh::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Account account = accounts.get(form.get("username"));
        String answer = "0";
        if (account != null && account.pin.equals(form.get("password"))) {
            switch (exchange.getRequestURI().getPath()) {
                case "/itrack/water/startdate/":
                    answer = "{\"startdate\":\"" + account.startDate + "\"}";
                    break;
                case "/itrack/water/goal/":
                    answer = "{\"goal\":" + account.goal + "}";
                    break;
                case "/itrack/water/cups/":
                    // trackData reads {yyyy-MM-dd:hundredths,...}
                    String trackData = form.getOrDefault("trackData", "").replaceAll("[{}\\s]", "");
                    int stored = 0;
                    for (String day : trackData.split(",")) {
                        int colon = day.lastIndexOf(':');
                        if (colon > 0) {
                            account.days.put(day.substring(0, colon), Integer.parseInt(day.substring(colon + 1)));
                            stored++;
                        }
                    }
                    answer = Integer.toString(stored);
                    break;
                case "/itrack/water/requestcups/":
                    StringBuilder json = new StringBuilder("{");
                    for (Map.Entry<String, Integer> day : account.days.entrySet()) {
                        json.append(json.length() > 1 ? "," : "").append('"').append(day.getKey()).append("\":").append(day.getValue());
                    }
                    answer = json.append('}').toString();
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
