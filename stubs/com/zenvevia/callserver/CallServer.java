// Stand-in for the app's call server, which can't be had here: a small HTTP server on loopback that
// holds calls by callId and records what CallKit reports for them.
//   GET  /calls/{callId}         {"success": true, "data": {the call}, "reports": [...], "pings": n}
//   POST /calls/{callId}/status  {"status": "join" | "leave" | "reject"}
//   POST /calls/{callId}/ping
// An unknown callId answers 404. Run by itself: CallServer <calls.json> [port], the file holding
// a JSON array of calls with the fields that CallInfo(JSONObject) reads.
package com.zenvevia.callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final Map<String, JSONObject> calls = new HashMap<>();
    private final Map<String, List<String>> reports = new HashMap<>();
    private final Map<String, Integer> pings = new HashMap<>();

    /** Starts on loopback; port 0 takes a free one. */
    public CallServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/calls/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public synchronized void addCall(JSONObject call) throws JSONException {
        String callId = call.getString("callId");
        calls.put(callId, call);
        reports.put(callId, new ArrayList<>());
        pings.put(callId, 0);
    }

    public synchronized List<String> getReports(String callId) {
        return new ArrayList<>(reports.get(callId));
    }

    public synchronized int getPings(String callId) {
        return pings.get(callId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/calls/".length()).split("/");
        String action = parts.length > 1 ? parts[1] : "";
        String method = exchange.getRequestMethod();
        int code = 200;
        String answer;
        try {
            synchronized (this) {
                String callId = parts[0];
                JSONObject call = calls.get(callId);
                JSONObject json = new JSONObject().put("success", true);
                if (call == null) {
                    code = 404;
                    json.put("success", false).put("message", "unknown call " + callId);
                } else if (method.equals("GET") && action.isEmpty()) {
                    json.put("data", call).put("reports", new JSONArray(reports.get(callId)))
                            .put("pings", pings.get(callId));
                } else if (method.equals("POST") && action.equals("status")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    reports.get(callId).add(new JSONObject(body).getString("status"));
                } else if (method.equals("POST") && action.equals("ping")) {
                    pings.put(callId, pings.get(callId) + 1);
                } else {
                    code = 404;
                    json.put("success", false).put("message", "no such path");
                }
                answer = json.toString();
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CallServer <calls.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        CallServer callServer = new CallServer(port);
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            callServer.addCall(list.getJSONObject(i));
        }
        System.out.println("call server on " + callServer.getUrl() + " with " + list.length() + " calls");
    }
}
