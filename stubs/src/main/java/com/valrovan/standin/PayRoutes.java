/*
 * Stand-in pay routes of the official SDK server (the maker's billing service can't be had here).
 * Every answer is computed from the request and the settings below; orders live in memory.
 *
 *   POST /V4/order/payment  amount (fen) -> coins for the amount and the channels whose limit allows it
 *   POST /V4/order/webpay   order_id, good_name, amount, pay_identify (a web channel's client_identify)
 *                           -> numbers an order, url = this server's GET /pay/page?order=NO
 *   GET  /pay/page          small HTML pay page; its buttons call the app's valrovanJS bridge
 *   POST /V4/order/sdkpay   same form, pay_identify of an SDK channel:
 *                           alipay -> order_id, partner, seller_email, private_key (PKCS8, base64) encrypted in
 *                                     MCrypt's encoding, notify_url, callback_url
 *                           upacp  -> tn (a numbered transaction), serverMode
 *   GET  /pay/publickey     X.509 base64 public key of the RSA pair generated for alipay orders (what the
 *                           merchant platform keeps to verify signatures)
 * MCrypt's encoding: hex( 16-byte random IV + AES-128-CBC/PKCS5Padding ciphertext ), key = MD5(appkey).
 *
 * Settings (defaults in brackets):
 *   pay.channels      comma list identify:client_identify:is_sdk:name:max_yuan (max 0 = any amount)
 *                     [heepay:heepay_wap:0:Heepay:0,yeepay:yeepay_card:0:Game card:500,
 *                      alipay:alipay_app:1:Alipay:0,upacp:upacp_app:1:UnionPay:0]
 *   pay.coin_rate     coins per yuan [10]          pay.give_percent  bonus coins in percent [0]
 *   pay.coin_name     [coins]                      pay.tips          tips line [1 yuan = <rate> <coin_name>]
 *   pay.appkey        MCrypt key material, the app's ln_appkey [standin-key]
 *   pay.alipay.partner [2088000000000001]          pay.alipay.seller_email [seller@pay.standin.invalid]
 *   pay.upacp.mode    upacp serverMode, 00 live / 01 test [01]
 */
package com.valrovan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each POST route reads the amount in fen, keeps the configured channels whose yuan limit allows
 * it, and then either returns coin figures or records an order in the in-memory map under its
 * number, which GET /pay/page later looks up. Orders are lost when the server restarts. No money
 * moves: the Pay button only reports success through the valrovanJS bridge. The RSA pair is made
 * once per process, on first use, so the served public key changes after every restart and no
 * longer matches private keys handed out earlier.
 */
class PayRoutes {

    private static final String DEFAULT_CHANNELS = "heepay:heepay_wap:0:Heepay:0,yeepay:yeepay_card:0:Game card:500,"
            + "alipay:alipay_app:1:Alipay:0,upacp:upacp_app:1:UnionPay:0";

    private final StandInServer server;
    private final AtomicLong orderNo = new AtomicLong();
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair alipayKeys;

    private PayRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer s) {
        final PayRoutes r = new PayRoutes(s);
        s.post("/V4/order/payment", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                return r.payment(form);
            }
        });
        s.post("/V4/order/webpay", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                return r.webpay(form);
            }
        });
        s.post("/V4/order/sdkpay", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                return r.sdkpay(form);
            }
        });
        s.get("/pay/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                r.page(exchange);
            }
        });
        s.get("/pay/publickey", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                KeyPair keys = r.alipayKeys();
                StandInServer.send(exchange, 200, "text/plain; charset=utf-8", Base64.getEncoder()
                        .encodeToString(keys.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII));
            }
        });
    }

    private String setting(String key, String def) {
        return server.settings().getProperty(key, def);
    }

    private static long amount(Map<String, String> form) throws StandInServer.Reject {
        try {
            long fen = Long.parseLong(form.get("amount"));
            if (fen > 0) {
                return fen;
            }
        } catch (RuntimeException e) {
            // falls through
        }
        throw new StandInServer.Reject(4001, "invalid amount: " + form.get("amount"));
    }

    /** Channels of the settings that allow this amount: each is {identify, client_identify, is_sdk, name, max}. */
    private List<String[]> channels(long fen) {
        List<String[]> out = new ArrayList<String[]>();
        for (String entry : setting("pay.channels", DEFAULT_CHANNELS).split(",")) {
            String[] c = entry.trim().split(":");
            long max = Long.parseLong(c[4].trim());
            if (max == 0 || fen <= max * 100) {
                out.add(c);
            }
        }
        return out;
    }

    private String[] channel(Map<String, String> form, long fen, String isSdk) throws StandInServer.Reject {
        for (String[] c : channels(fen)) {
            if (c[1].equals(form.get("pay_identify")) && c[2].equals(isSdk)) {
                return c;
            }
        }
        throw new StandInServer.Reject(4002, ("1".equals(isSdk) ? "no sdk" : "no web") + " pay channel "
                + form.get("pay_identify") + " for this amount");
    }

    private Object payment(Map<String, String> form) throws StandInServer.Reject {
        long fen = amount(form);
        long rate = Long.parseLong(setting("pay.coin_rate", "10"));
        long coin = fen * rate / 100;
        String coinName = setting("pay.coin_name", "coins");
        List<Map<String, String>> payment = new ArrayList<Map<String, String>>();
        for (String[] c : channels(fen)) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("identify", c[0]);
            p.put("client_identify", c[1]);
            p.put("is_sdk", c[2]);
            p.put("name", c[3]);
            p.put("remarks", "0".equals(c[4].trim()) ? "" : "up to " + c[4].trim() + " yuan");
            payment.add(p);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("ln_coin", coin);
        data.put("ln_give", coin * Long.parseLong(setting("pay.give_percent", "0")) / 100);
        data.put("ln_coin_text", coin + " " + coinName);
        data.put("ln_tips", setting("pay.tips", "1 yuan = " + rate + " " + coinName));
        data.put("payment", payment);
        return data;
    }

    private Map<String, String> newOrder(String prefix, Map<String, String> form, long fen, String[] channel) {
        String no = prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + orderNo.incrementAndGet();
        Map<String, String> order = new LinkedHashMap<String, String>();
        order.put("no", no);
        order.put("cp_order_id", String.valueOf(form.get("order_id")));
        order.put("good_name", String.valueOf(form.get("good_name")));
        order.put("amount", String.valueOf(fen));
        order.put("channel", channel[0]);
        orders.put(no, order);
        return order;
    }

    private Object webpay(Map<String, String> form) throws StandInServer.Reject {
        long fen = amount(form);
        Map<String, String> order = newOrder("W", form, fen, channel(form, fen, "0"));
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("url", server.baseUrl() + "/pay/page?order=" + order.get("no"));
        return data;
    }

    private Object sdkpay(Map<String, String> form) throws StandInServer.Reject {
        long fen = amount(form);
        String[] channel = channel(form, fen, "1");
        Map<String, String> order = newOrder("A", form, fen, channel);
        Map<String, String> data = new LinkedHashMap<String, String>();
        if ("alipay".equals(channel[0])) {
            data.put("order_id", order.get("no"));
            data.put("partner", encrypt(setting("pay.alipay.partner", "2088000000000001")));
            data.put("seller_email", encrypt(setting("pay.alipay.seller_email", "seller@pay.standin.invalid")));
            data.put("private_key", encrypt(Base64.getEncoder().encodeToString(alipayKeys().getPrivate().getEncoded())));
            data.put("notify_url", server.baseUrl() + "/pay/notify/alipay");
            data.put("callback_url", server.baseUrl() + "/pay/return/alipay");
        } else if ("upacp".equals(channel[0])) {
            data.put("tn", order.get("no").substring(1));
            data.put("serverMode", setting("pay.upacp.mode", "01"));
        } else {
            throw new StandInServer.Reject(4003, "no client pay for " + channel[0]);
        }
        return data;
    }

    private synchronized KeyPair alipayKeys() {
        if (alipayKeys == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(1024, random);
                alipayKeys = gen.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return alipayKeys;
    }

    private String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] key = MessageDigest.getInstance("MD5").digest(setting("pay.appkey", "standin-key")
                    .getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte[] part : new byte[][]{iv, body}) {
                for (byte b : part) {
                    hex.append(String.format("%02x", b & 0xff));
                }
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> order = orders.get(query == null ? "" : query.replaceFirst("^order=", ""));
        if (order == null) {
            StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "no such order".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long fen = Long.parseLong(order.get("amount"));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay " + order.get("no") + "</title></head>"
                + "<body><h3>" + escape(order.get("good_name")) + "</h3>"
                + "<p>" + String.format("%d.%02d", fen / 100, fen % 100) + " yuan via " + escape(order.get("channel")) + "</p>"
                + "<button onclick=\"valrovanJS.payStatus(0);valrovanJS.payCallback(0)\">Pay</button> "
                + "<button onclick=\"valrovanJS.payCallback(1)\">Fail</button> "
                + "<button onclick=\"valrovanJS.close()\">Close</button></body></html>";
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
