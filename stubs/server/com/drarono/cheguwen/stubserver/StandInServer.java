package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Fail;
import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Backend stand-in (test source root, not part of the app): a small working replacement of the app's own
 * server on the loopback interface, written from the app's callers. It serves POST /api/serverconfig (the
 * addresses of itself), POST /OAuth/Token and //OAuth/Token, POST /api/authinterface (XML envelopes, dispatched
 * on the service to the area classes beside it; no or expired Bearer token = 401), the file server (/files/) and
 * the web pages the app opens. Tests and runs: {@link #start(int)}, {@link #stop()}, {@link #store()}, {@link #reset()};
 * standalone: main([port]) (default: the port of the setting cheguwen.server, else 8900).
 */
public final class StandInServer {

    private static final List<String> ACCOUNTS = Arrays.asList("sendverifycode", "apiregister", "getreferrer", "apilogin", "refreshstate",
            "attendance", "edituserinfo", "setuserproperty", "usercertification", "uploadcredentials", "bindbankcard",
            "taochecertificatedetail", "taochecertificate", "autoprice.receiveon");
    private static final List<String> CATALOGUE = Arrays.asList("citylist", "masterbrandlist", "carseriallist", "carstylelist",
            "dealerlistandcarcolor", "carstyledetail", "mall.dealerlist", "basedicinfo", "getbanklist", "taochesellinglist");
    private static final List<String> ORDERS = Arrays.asList("createorder", "updateorder", "cancelorder", "confirmorder", "paymessage",
            "uploadorderinvoice", "orderinfo", "orderlist", "commissionlist");
    private static final List<String> CLUES = Arrays.asList("autoprice.appointmentlist", "autoprice.appointmentdetail", "refuseclue",
            "taochecluelist", "taochecluedetail", "taocheacceptclue", "userschedulelist", Clues.SCHEDULE);
    private static final List<String> COMMUNITY = Arrays.asList("ask.list", "ask.detail", "ask.answerlist", "ask.replylist",
            "ask.followme", "ask.addreply");
    private static final List<String> MISC = Arrays.asList("advertisementlist", "serverconfig", "contactslist", "updatecontacts",
            "sendrecommendmsg");

    private static StandInServer current;

    private final HttpServer http;
    private final String base;
    private volatile Store store;

    private StandInServer(int port) throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // headers and body go out at once, not 40 ms apart (Nagle)
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(base);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a fresh server (stopping a running one) on 127.0.0.1; port 0 = any free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        current = new StandInServer(port);
        return current.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (current != null) current.http.stop(0);
        current = null;
    }

    /** The running server's state (read access for tests), or null. */
    public static synchronized Store store() {
        return current == null ? null : current.store;
    }

    /** Drops all state back to the seed data, keeping the server and its port. */
    public static synchronized void reset() {
        if (current != null) current.store = new Store(current.base);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(System.getProperty("cheguwen.server", "http://127.0.0.1:8900")).getPort();
        System.out.println("stand-in server on http://127.0.0.1:" + start(port < 0 ? 8900 : port));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // the raw request target: URI reads "//OAuth/Token" as an authority
            String target = ex.getRequestURI().toString(), path = target.split("\\?")[0].replaceAll("/{2,}", "/");
            byte[] body = read(ex.getRequestBody());
            Store s = store;
            synchronized (s) {
                if (path.equals("/api/serverconfig")) {
                    send(ex, 200, "application/json", Wire.GSON.toJson(new Rec("api_server", base, "auth_server", base)));
                } else if (path.equalsIgnoreCase("/OAuth/Token")) {
                    String token = Accounts.token(s, Pages.form(new String(body, StandardCharsets.UTF_8)));
                    send(ex, token == null ? 400 : 200, "application/json", token == null ? "{\"error\":\"invalid_grant\"}" : token);
                } else if (path.equals("/api/authinterface")) {
                    if (Accounts.bearer(s, ex.getRequestHeaders().getFirst("Authorization")) == null) send(ex, 401, "text/plain", "");
                    else send(ex, 200, "text/xml; charset=utf-8", business(s, body));
                } else if (path.equals("/files/upload")) {
                    String answer = Pages.upload(s, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    send(ex, answer == null ? 400 : 200, "text/plain; charset=utf-8", answer == null ? "no file" : answer);
                } else if (path.startsWith("/files/") && s.files.containsKey(path.substring(7))) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", s.files.get(path.substring(7)));
                } else if (path.startsWith("/img/")) {
                    send(ex, 200, "image/png", Pages.png(path));
                } else {
                    Map<String, String> q = Pages.form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
                    q.putAll(Pages.form(new String(body, StandardCharsets.UTF_8)));
                    String html = Pages.page(s, path, q, Accounts.bearer(s, ex.getRequestHeaders().getFirst("Authorization")));
                    send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "<html><body>404</body></html>" : html);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** One business call: decrypt, dispatch on the service, encrypt the answer (statecode 0 or the error's). */
    private static String business(Store s, byte[] xml) throws Exception {
        Req r;
        try {
            r = Wire.parseRequest(xml);
        } catch (Exception e) {
            return Wire.reply(-400, "请求格式错误", null);
        }
        try {
            String svc = r.service;
            Object out = ACCOUNTS.contains(svc) ? Accounts.handle(s, r) : CATALOGUE.contains(svc) ? Catalogue.handle(s, r)
                    : ORDERS.contains(svc) ? Orders.handle(s, r) : CLUES.contains(svc) ? Clues.handle(s, r)
                    : COMMUNITY.contains(svc) ? Community.handle(s, r) : MISC.contains(svc) ? Misc.handle(s, r) : null;
            if (out == null) throw Wire.fail("未知服务 " + svc);
            return Wire.reply(0, r.msg, out);
        } catch (Fail f) {
            return Wire.reply(f.code, f.getMessage(), null);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
