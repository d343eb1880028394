/*
 * Stand-in for the SDK's two servers (the fusion server and the official SDK server), which are the
 * maker's sign-in, billing and update services and can't be had here. A small HTTP server on loopback:
 * the code's own requests reach it through the ln_host base-URL setting of channel.properties.
 * It answers only the paths the code requests, computed from each request; state lives in memory.
 *
 * Start: java -cp <classes and deps> com.valrovan.standin.StandInServer [settings.properties]
 * Settings: port (default 18180, the port of the app's channel.properties); the route classes document
 * their own keys at their top.
 */
package com.valrovan.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Every POST answer is wrapped in a JSON envelope of code, msg and data. Success gives code 0 with
 * HTTP 200, and a Reject gives its own code with HTTP 400. A RuntimeException while reading or
 * handling the form gives code 500 with the exception text. Every request path, GET or POST, is
 * also recorded, so calls() can return a snapshot of what the app requested.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 18180;

    public interface Route {
        Object handle(Map<String, String> form) throws Reject;
    }

    public static class Reject extends Exception {
        final int code;

        public Reject(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Properties settings;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        FusionRoutes.register(this);
        OfficialRoutes.register(this);
        PayRoutes.register(this);
        UpdateRoutes.register(this);
    }

    public static StandInServer start(int port, Properties settings) {
        try {
            StandInServer s = new StandInServer(port, settings == null ? new Properties() : settings);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server can't listen on " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public Properties settings() {
        return settings;
    }

    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    public void post(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                calls.add(exchange.getRequestURI().getPath());
                int status = 200;
                JsonObject envelope = new JsonObject();
                try {
                    Object data = route.handle(parseForm(readAll(exchange.getRequestBody())));
                    envelope.addProperty("code", 0);
                    envelope.addProperty("msg", "ok");
                    envelope.add("data", GSON.toJsonTree(data == null ? new HashMap<String, String>() : data));
                } catch (Reject r) {
                    status = 400;
                    envelope.addProperty("code", r.code);
                    envelope.addProperty("msg", r.getMessage());
                    envelope.add("data", new JsonObject());
                } catch (RuntimeException e) {
                    status = 500;
                    envelope.addProperty("code", 500);
                    envelope.addProperty("msg", String.valueOf(e));
                    envelope.add("data", new JsonObject());
                }
                send(exchange, status, "application/json; charset=utf-8",
                        envelope.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void get(String path, final HttpHandler raw) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                calls.add(exchange.getRequestURI().getPath());
                raw.handle(exchange);
            }
        });
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 0) {
            InputStream in = new FileInputStream(args[0]);
            settings.load(in);
            in.close();
        }
        StandInServer s = start(Integer.parseInt(settings.getProperty("port", String.valueOf(DEFAULT_PORT))), settings);
        System.out.println("stand-in server listening on " + s.baseUrl());
    }
}
