/*
 * Stand-in for the fusion server's update service (the maker's real one can't be had here):
 * /sdk/check/update and /sdk/check/diff answer from the settings below and the request's
 * version_code; GET /sdk/download/patch serves the patch file with HTTP Range support.
 *
 * Settings (all optional):
 *   update_version_code   latest version code (default 1); a client whose version_code is lower
 *                         gets update_is_update, any other client gets is_update 0
 *   update_is_update      0 none, 1 update, 2 forced update (default 1)
 *   update_title, update_remark, update_url   texts and page of the full update (default empty)
 *   update_diff_old_apk   the APK the client must have installed: md5 is computed from this file
 *   update_diff_new_apk   the APK the patch makes: md5_new is computed from this file
 *   update_diff_patch     the BSDIFF40 patch (old_apk -> new_apk) served at /sdk/download/patch;
 *                         without it /sdk/check/diff answers is_update 0
 *   update_patch_chunk    bytes written per chunk when serving the patch (default 8192)
 *   update_patch_delay_ms pause after each chunk in milliseconds (default 0)
 * Written by the stand-in:
 *   update_patch_range    Range header of the last patch download ("" when none)
 */
package com.valrovan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UpdateRoutes {

    static final String PATCH_PATH = "/sdk/download/patch";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static void register(final StandInServer s) {
        s.post("/sdk/check/update", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                Properties p = s.settings();
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("is_update", isUpdate(p, form));
                data.put("title", p.getProperty("update_title", ""));
                data.put("remark", p.getProperty("update_remark", ""));
                data.put("url", p.getProperty("update_url", ""));
                return data;
            }
        });
        s.post("/sdk/check/diff", new StandInServer.Route() {
            @Override
            public Object handle(Map<String, String> form) throws StandInServer.Reject {
                Properties p = s.settings();
                String patch = p.getProperty("update_diff_patch");
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("is_update", patch == null ? 0 : isUpdate(p, form));
                data.put("md5", md5(p.getProperty("update_diff_old_apk")));
                data.put("md5_new", md5(p.getProperty("update_diff_new_apk")));
                data.put("url", s.baseUrl() + PATCH_PATH);
                data.put("remark", p.getProperty("update_remark", ""));
                return data;
            }
        });
        s.get(PATCH_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                servePatch(s.settings(), exchange);
            }
        });
    }

    private static int isUpdate(Properties p, Map<String, String> form) throws StandInServer.Reject {
        int latest = Integer.parseInt(p.getProperty("update_version_code", "1"));
        int client;
        try {
            client = Integer.parseInt(form.get("version_code"));
        } catch (NumberFormatException e) {
            throw new StandInServer.Reject(1001, "version_code missing");
        }
        return client < latest ? Integer.parseInt(p.getProperty("update_is_update", "1")) : 0;
    }

    private static String md5(String path) {
        if (path == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static void servePatch(Properties p, HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        p.setProperty("update_patch_range", range == null ? "" : range);
        String path = p.getProperty("update_diff_patch");
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "no patch".getBytes("UTF-8"));
            return;
        }
        long size = file.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= size || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    StandInServer.send(exchange, 416, "text/plain", new byte[0]);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        int chunk = Integer.parseInt(p.getProperty("update_patch_chunk", "8192"));
        long delay = Long.parseLong(p.getProperty("update_patch_delay_ms", "0"));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, end - start + 1);
        OutputStream os = exchange.getResponseBody();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buf = new byte[chunk];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                os.write(buf, 0, n);
                os.flush();
                left -= n;
                if (delay > 0 && left > 0) {
                    Thread.sleep(delay);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            in.close();
            exchange.close();
        }
    }
}
