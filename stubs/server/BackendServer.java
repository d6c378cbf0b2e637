// Stands in for the app's two backends, which cannot be reached here: the app backend behind the
// getHttp(...) DSL ("https://backend.example/common/...", "video/...") and the signed image/video
// API behind com.cp.sdk.common.network ("https://api.example/video/camera/..."). One small HTTP
// server on 127.0.0.1 with a free port. It keeps users, tokens, SMS codes, orders, subscriptions,
// messages and face-fusion jobs in memory, serves the catalogues of catalog.json and placeholder
// media, and computes the age/cut-out images from the uploaded picture. Every reply is
// {"data": ..., "error_code": 0, "error_message": ""}; a bad request gets a non-zero error_code.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class BackendServer {
    private static final Logger LOG = Logger.getLogger("BackendServer");
    private static final Gson GSON = new Gson();
    private static final Object LOCK = new Object();
    private static final Random RND = new Random();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final long DAY = 24L * 3600 * 1000;
    /** The secrets the clients sign with (VideoApiClient, FaceFusionApi): sign = md5(md5(secret + body + timestamp) + timestamp). */
    private static final String[] SECRETS = {"YOUR_SIGN_SECRET", "YOUR_APP_SECRET"};

    private static HttpServer http;
    private static ExecutorService pool;
    private static String base;
    private static JsonObject catalog;
    private static int seq;
    private static final Map<String, User> tokens = new HashMap<>(), touristByUdi = new HashMap<>(), members = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final Map<Integer, Sign> signs = new LinkedHashMap<>();
    private static final List<Msg> messages = new ArrayList<>();
    private static final Map<String, Job> jobs = new HashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();

    static final class User { int id; String token = "", user_name, bingPhone; int member, deleted; transient String udi; transient long vipUntil; }
    static final class Order { int id, status, pay_way, apply_refund_status; String order_no, name, created_at, pay_time = "", order_money; transient User user; transient JsonObject pkg; transient boolean renew; }
    static final class Sign { int id, status = 1, pay_way; String agreement_no, name, created_at, single_amount; transient User user; }
    static final class Msg { int id; String message_title, message_content, created_at; transient User user; }
    static final class Job { transient User user; transient JsonObject video; int queries; }

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /** Starts the server once (later calls return the same URL) and returns "http://127.0.0.1:PORT/". */
    public static synchronized String start() {
        if (http != null) return base;
        System.setProperty("java.awt.headless", "true");
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Nothing is kept between runs: a start after stop clears every user, token, SMS code,
        // order, subscription, message, job and media entry and rereads the catalogue.
        synchronized (LOCK) {
            catalog = JsonParser.parseString(readCatalog().replace("{base}", base)).getAsJsonObject();
            seq = 0;
            Arrays.asList(tokens, touristByUdi, members, codes, orders, signs, jobs, media).forEach(Map::clear);
            messages.clear();
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", BackendServer::serve);
        http.setExecutor(pool);
        http.start();
        LOG.info("backend stand-in listening on " + base);
        return base;
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    /** The last SMS code sent to the phone (null if none is pending). */
    public static String lastCode(String phone) {
        synchronized (LOCK) { return codes.get(phone); }
    }

    /** The order number of the order created last (by common/order/submit or common/order/pay). */
    public static String lastOrderNo() {
        synchronized (LOCK) { String no = null; for (String k : orders.keySet()) no = k; return no; }
    }

    /** Test hook: completes the payment of an unpaid order; false if unknown or already paid. */
    public static boolean markPaid(String orderNo) {
        synchronized (LOCK) {
            Order o = orders.get(orderNo);
            if (o == null || o.status == 1) return false;
            o.status = 1;
            o.pay_time = time(now());
            User u = o.user;
            // Orders here are completed only through this hook, never by a wallet notification.
            // Time still left is kept: with 10 days left, a one-month package (counted as 30 days)
            // ends 40 days from now.
            u.vipUntil = Math.max(now(), u.vipUntil) + days(o.pkg) * DAY;
            msg(u, "会员开通成功", "您已成功开通「" + o.name + "」，会员有效期至 " + time(u.vipUntil) + "。");
            if (o.renew) {
                Sign s = new Sign();
                s.id = ++seq;
                s.agreement_no = "AG" + o.order_no;
                s.name = o.name;
                s.created_at = o.pay_time;
                s.single_amount = o.order_money;
                s.pay_way = o.pay_way;
                s.user = u;
                signs.put(s.id, s);
                msg(u, "自动续费已开通", "您已开通「" + o.name + "」自动续费，每期扣款 " + o.order_money + " 元，可随时在「我的」中取消订阅，详见<a href=\"" + base + "h5/auto_renewal.html\">《自动续费服务协议》</a>。");
            }
            return true;
        }
    }

    private static String readCatalog() {
        // On the class path as server/catalog.json, else read from the source tree (working directory = project root).
        InputStream res = BackendServer.class.getResourceAsStream("catalog.json");
        try (InputStream in = res != null ? res : new FileInputStream("stubs/server/catalog.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        // A base URL with a trailing slash gives "//video/...", which URI reads as an authority.
        URI uri = ex.getRequestURI();
        String path = ((uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath())
                .replaceAll("/+", "/").replaceFirst("^/", "");
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("media/") || path.startsWith("h5/")) {
                out = file(path);
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
            } else {
                JsonElement data;
                synchronized (LOCK) { data = api(path, ex.getRequestHeaders(), params(ex, body), new String(body, StandardCharsets.UTF_8)); }
                out = envelope(data, 0, "");
            }
        } catch (ApiError e) {
            out = envelope(JsonNull.INSTANCE, e.code, e.getMessage());
            if (e.code == 404) status = 404;
        } catch (RuntimeException e) {
            LOG.warning(path + ": " + e);
            out = envelope(JsonNull.INSTANCE, 500, "服务器错误");
            status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] envelope(JsonElement data, int code, String message) {
        return obj("data", data, "error_code", code, "error_message", message).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A JSON object from key, value, key, value, ... */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonElement api(String path, Headers h, Map<String, String> q, String body) {
        String token = h.getFirst("Authorization") == null ? "" : h.getFirst("Authorization").replaceFirst("^Bearer ", "").trim();
        switch (path) {
            case "common/login/temp": {
                String udi = req(q, "udi");
                User u = touristByUdi.get(udi);
                return tree(issue(u != null ? u : tourist(udi)));
            }
            case "common/user":
                return tree(user(token));
            case "common/send_code_check": {
                String phone = phone(q, "phone"), code = String.format("%04d", RND.nextInt(10000));
                codes.put(phone, code);
                // The code is only logged, never sent as a text message; tests read it through
                // lastCode.
                LOG.info("SMS to " + phone + ": 您的验证码是 " + code);
                return new JsonObject();
            }
            case "common/login/phone":
                return phoneLogin(q, token);
            case "common/user/delete": {
                User u = user(token);
                tokens.values().removeIf(x -> x == u);
                u.token = "";
                if (u.member == 1) u.deleted = 1; else touristByUdi.values().remove(u);
                return tree(issue(tourist(u.udi)));
            }
            case "common/getContactQQ":
                return catalog.get("contact_qq");
            case "common/user/vip_info": {
                User u = user(token);
                return obj("is_vip", u.vipUntil > now() ? 1 : 0, "vip_expiration_time", vipTime(u));
            }
            case "common/order/vip_packages":
                return obj("combos", catalog.get("packages"));
            case "common/order/submit": {
                User u = user(token);
                if (intReq(q, "order_type") != 3) throw bad("order_type");
                Order o = order(u, pkg(intReq(q, "order_type_id")), payWay(q), false, intOpt(q, "use_discount") == 1);
                String ts = String.valueOf(now() / 1000), nonce = md5(o.order_no + ts).substring(0, 16);
                // The WeChat fields are fixed values, and the sign is a plain upper-case md5 of
                // them rather than a WeChat Pay signature made with a merchant key.
                return obj("app_id", "wx0000000000000000", "status", o.status, "msg", "待支付", "partner_id", "1900000000",
                        "prepay_id", "wx" + o.order_no, "package", "Sign=WXPay", "timestamp", ts,
                        "sign", md5("wx0000000000000000" + "1900000000" + "wx" + o.order_no + ts + nonce).toUpperCase(),
                        "order_no", o.order_no, "nonce_str", nonce, "real_price", o.order_money, "vip_expiration_time", vipTime(u));
            }
            case "common/order/pay": {
                User u = user(token);
                JsonObject p = pkg(intReq(q, "goods_id"));
                int signGoods = intOpt(q, "sign_goods_id");
                if (signGoods != 0 && signGoods != p.get("sign_goods_id").getAsInt()) throw bad("sign_goods_id");
                Order o = order(u, p, payWay(q), signGoods != 0, intOpt(q, "use_discount") == 1);
                // This Alipay order string is signed with an md5 of itself, where a real Alipay
                // order string carries an RSA signature.
                String order = "app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=" + o.order_no
                        + "&total_amount=" + o.order_money + "&subject=" + o.name + (o.renew ? "&agreement_sign_params=" + signGoods : "");
                return obj("status", o.status, "msg", "待支付", "sign", order + "&sign=" + md5(order), "real_price", o.order_money,
                        "vip_expiration_time", vipTime(u));
            }
            case "common/order/order_list": {
                User u = user(token);
                return page(q, orders.values().stream().filter(o -> o.user == u && o.status == 1).collect(Collectors.toList()));
            }
            case "common/order/payment_sign_list": {
                User u = user(token);
                return page(q, signs.values().stream().filter(s -> s.user == u && s.status == 1).collect(Collectors.toList()));
            }
            case "common/order/payment_unsign": {
                User u = user(token);
                Sign s = signs.get(intReq(q, "payment_sign_id"));
                if (s == null || s.user != u || s.status != 1) throw new ApiError(1004, "订阅不存在或已取消");
                s.status = 2;
                msg(u, "自动续费已取消", "您已取消「" + s.name + "」的自动续费，当前会员权益到期后不再扣款。");
                return new JsonObject();
            }
            case "common/order/apply_refund": {
                User u = user(token);
                int id = intReq(q, "order_id");
                phone(q, "mobile");
                req(q, "user_name");
                req(q, "refund_reason");
                Order o = orders.values().stream().filter(x -> x.id == id && x.user == u && x.status == 1).findFirst()
                        .orElseThrow(() -> new ApiError(1004, "订单不存在或未支付"));
                if (o.apply_refund_status != 0) throw new ApiError(1005, "该订单已申请过退款");
                o.apply_refund_status = 1;
                msg(u, "退款申请已提交", "订单 " + o.order_no + " 的退款申请已提交，我们会在 3 个工作日内处理。");
                return new JsonObject();
            }
            case "common/order/app_message_list": {
                User u = user(token);
                return page(q, messages.stream().filter(m -> m.user == u).collect(Collectors.toList()));
            }
            case "video/pay_conf":
                return catalog.get("pay_conf");
            // Pay logs, feedback and device reports are only written to the log; nothing is
            // stored, and the answer is an empty object.
            case "video/pay_log":
                LOG.info("pay log of user " + user(token).id + ": " + req(q, "code") + " " + q.get("msg") + " " + q.get("pay_sign"));
                return new JsonObject();
            case "video/feedback/add":
                LOG.info("feedback of user " + user(token).id + " [" + req(q, "category") + "] " + req(q, "content") + " " + q.get("mobile"));
                return new JsonObject();
            case "video/device/report":
                LOG.info("device report: oaid " + req(q, "oaid"));
                return new JsonObject();
            case "video/camera/video_list":
                return catalog.get("video_list");
            case "video/camera/GetHomePage":
                return catalog.get("home");
            case "video/camera/ChangeAgePic": {
                signed(h, body);
                user(token);
                int age = intReq(q, "age");
                if (age < 1 || age > 100) throw bad("age");
                String id = UUID.randomUUID().toString();
                // The picture comes from the local filter in age(), not from a face model. It is
                // also stored in media so that ResultUrl can be fetched.
                return response("ResultImage", result(id, age(image(q), age)), "ResultUrl", base + "media/result/" + id + ".png", "RequestId", id);
            }
            case "video/camera/SegmentPortraitPic": {
                signed(h, body);
                user(token);
                BufferedImage[] cut = segment(image(q));
                String id = UUID.randomUUID().toString();
                return response("ResultImage", result(id, cut[0]), "ResultMask", result(id + "-mask", cut[1]), "HasForeground", true,
                        "ResultImageUrl", base + "media/result/" + id + ".png", "ResultMaskUrl", base + "media/result/" + id + "-mask.png", "RequestId", id);
            }
            case "video/camera/SubmitVideoFaceFusionJob": {
                signed(h, body);
                Job j = new Job();
                j.user = user(token);
                j.video = video(intReq(q, "video_id"));
                image(q);
                String id = UUID.randomUUID().toString();
                jobs.put(id, j);
                // JobQueueLength counts the jobs queried fewer than three times, minus the new
                // one, so with no other open job it is 0.
                return response("JobId", id, "EstimatedProcessTime", 1, "JobQueueLength", jobs.values().stream().filter(x -> x.queries < 3).count() - 1,
                        "RequestId", UUID.randomUUID().toString());
            }
            case "video/camera/QueryVideoFaceFusionJob": {
                signed(h, body);
                User u = user(token);
                Job j = jobs.get(req(q, "job_id"));
                if (j == null || j.user != u) throw new ApiError(1004, "任务不存在");
                // Each query moves the job on: waiting (1), then processing (3), then done (7).
                int status = ++j.queries == 1 ? 1 : j.queries == 2 ? 3 : 7;
                JsonObject r = obj("RequestId", UUID.randomUUID().toString(), "JobStatus", status == 1 ? "WAIT" : status == 3 ? "RUN" : "DONE",
                        "JobStatusCode", status, "JobErrorCode", "", "JobErrorMsg", "");
                // No face is fused here. A finished job answers the template's own video_url and
                // the md5 of that URL string, along with a fixed size, frame rate and length.
                String url = j.video.get("video_url").getAsString();
                if (status == 7) {
                    r.add("VideoFaceFusionOutput", obj("VideoUrl", url, "Width", 540, "Height", 960, "FPS", 25, "Frame", 75, "DurationInSec", 3));
                    r.addProperty("VideoMD5", md5(url));
                }
                return obj("Response", r);
            }
            default:
                throw new ApiError(404, "接口不存在: " + path);
        }
    }

    private static JsonElement phoneLogin(Map<String, String> q, String token) {
        String phone = phone(q, "phone"), code = req(q, "code"), udi = req(q, "udi");
        User caller = token.isEmpty() ? null : user(token);
        if (!code.equals(codes.get(phone))) throw new ApiError(1002, "验证码错误");
        codes.remove(phone);
        User m = members.get(phone);
        if (m != null && m.deleted == 1) return tree(m);
        if (m == null) {
            // Binding: the calling tourist (or the device's tourist) becomes the member of this phone.
            m = caller != null && caller.member == 0 ? caller : touristByUdi.get(udi);
            if (m == null) m = tourist(udi);
            touristByUdi.values().remove(m);
            m.member = 1;
            m.bingPhone = phone;
            m.user_name = phone;
            members.put(phone, m);
        }
        return tree(issue(m));
    }

    private static User tourist(String udi) {
        User u = new User();
        u.id = ++seq;
        u.udi = udi;
        u.user_name = "游客" + u.id;
        touristByUdi.put(udi, u);
        return u;
    }

    private static User issue(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u;
    }

    private static User user(String token) {
        if (token.isEmpty()) throw new ApiError(401, "请先登录");
        User u = tokens.get(token);
        if (u == null) throw new ApiError(401, "登录已失效，请重新登录");
        return u;
    }

    private static Order order(User u, JsonObject pkg, int payWay, boolean renew, boolean discount) {
        Order o = new Order();
        o.id = ++seq;
        o.order_no = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now())) + String.format("%06d", o.id);
        o.name = pkg.get("name").getAsString();
        BigDecimal money = new BigDecimal(pkg.get("real_price").getAsString());
        String off = pkg.get("discount_price").getAsString();
        if (discount && !off.isEmpty()) money = money.subtract(new BigDecimal(off)).max(BigDecimal.ZERO);
        o.order_money = money.setScale(2, RoundingMode.HALF_UP).toPlainString();
        o.created_at = time(now());
        o.pay_way = payWay;
        o.user = u;
        o.pkg = pkg;
        o.renew = renew;
        orders.put(o.order_no, o);
        return o;
    }

    private static JsonObject pkg(int id) {
        for (JsonElement e : catalog.getAsJsonArray("packages"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new ApiError(1004, "套餐不存在");
    }

    private static JsonObject video(int id) {
        for (JsonElement l1 : catalog.getAsJsonObject("video_list").getAsJsonArray("level1")) {
            List<JsonElement> groups = new ArrayList<>();
            groups.add(l1.getAsJsonObject().get("videos"));
            l1.getAsJsonObject().getAsJsonArray("level2").forEach(l2 -> groups.add(l2.getAsJsonObject().get("videos")));
            for (JsonElement g : groups)
                for (JsonElement v : g.getAsJsonArray())
                    if (v.getAsJsonObject().get("id").getAsInt() == id) return v.getAsJsonObject();
        }
        throw new ApiError(1004, "视频模板不存在");
    }

    private static long days(JsonObject pkg) {
        String unit = pkg.get("duration_unit").getAsString();
        int n = unit.equals("年") ? 365 : unit.equals("月") ? 30 : unit.equals("周") ? 7 : 1;
        return (long) n * pkg.get("duration").getAsInt();
    }

    private static void msg(User u, String title, String content) {
        Msg m = new Msg();
        m.id = ++seq;
        m.message_title = title;
        m.message_content = content;
        m.created_at = time(now());
        m.user = u;
        messages.add(0, m);
    }

    private static JsonObject page(Map<String, String> q, List<?> all) {
        int page = intReq(q, "page"), size = intReq(q, "page_size");
        if (page < 1) throw bad("page");
        if (size < 1) throw bad("page_size");
        JsonArray items = new JsonArray();
        for (long i = (long) (page - 1) * size; i < Math.min(all.size(), (long) page * size); i++) items.add(GSON.toJsonTree(all.get((int) i)));
        return obj("items", items);
    }

    private static JsonElement tree(Object o) { return GSON.toJsonTree(o); }

    private static JsonObject response(Object... kv) { return obj("Response", obj(kv)); }

    private static String vipTime(User u) { return u.vipUntil > 0 ? time(u.vipUntil) : ""; }

    private static void signed(Headers h, String body) {
        String ts = h.getFirst("timestamp"), sign = h.getFirst("sign"), app = h.getFirst("app-id");
        boolean ok = false;
        if (app != null && !app.isEmpty() && ts != null && sign != null)
            for (String secret : SECRETS) ok |= sign.equals(md5(md5(secret + body + ts) + ts));
        if (!ok) throw new ApiError(1007, "签名校验失败");
    }

    // ---- parameters ----

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> m = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), m);
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(s).getAsJsonObject().entrySet())
                    if (!e.getValue().isJsonNull()) m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            } catch (RuntimeException e) {
                throw new ApiError(1001, "请求体不是合法的 JSON");
            }
        } else {
            form(s, m);
        }
        return m;
    }

    private static void form(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static ApiError bad(String key) { return new ApiError(1001, "参数错误: " + key); }

    private static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(1001, "缺少参数: " + key);
        return v.trim();
    }

    private static int intReq(Map<String, String> q, String key) {
        try {
            return new BigDecimal(req(q, key)).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw bad(key);
        }
    }

    private static int intOpt(Map<String, String> q, String key) { return q.get(key) == null || q.get(key).isEmpty() ? 0 : intReq(q, key); }

    private static int payWay(Map<String, String> q) {
        int w = intReq(q, "pay_way");
        if (w != 1 && w != 3) throw bad("pay_way");
        return w;
    }

    private static String phone(Map<String, String> q, String key) {
        String p = req(q, key);
        if (!p.matches("1\\d{10}")) throw new ApiError(1001, "手机号格式不正确");
        return p;
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String time(long ms) { return TIME.format(Instant.ofEpochMilli(ms)); }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- images and media ----

    private static BufferedImage image(Map<String, String> q) {
        String s = req(q, "base64_img");
        if (s.startsWith("data:") && s.indexOf(',') > 0) s = s.substring(s.indexOf(',') + 1);
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)));
            if (img != null) return img;
        } catch (IOException | IllegalArgumentException e) {
            // answered below
        }
        throw new ApiError(1006, "图片无法识别");
    }

    private static String result(String id, BufferedImage img) {
        byte[] png = png(img);
        media.put("result/" + id + ".png", png);
        return Base64.getEncoder().encodeToString(png);
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Older (age above 35): desaturated, darker, with wrinkle lines; younger: smoothed and brighter. */
    static BufferedImage age(BufferedImage src, int age) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage in = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        in.createGraphics().drawImage(src, 0, 0, null);
        // t is clamped to the range -1 to 1. Age 80 and above gives 1 (fully aged), age 35 gives 0
        // (no change), and age 1 gives about -0.76 (smoothed and brightened).
        double t = Math.max(-1, Math.min(1, (age - 35) / 45.0));
        float[] k = new float[25];
        Arrays.fill(k, 1 / 25f);
        BufferedImage soft = t < 0 ? new ConvolveOp(new Kernel(5, 5, k), ConvolveOp.EDGE_NO_OP, null).filter(in, null) : in;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in.getRGB(x, y), s = soft.getRGB(x, y), rgb = 0;
                double gray = .299 * (p >> 16 & 255) + .587 * (p >> 8 & 255) + .114 * (p & 255);
                for (int shift = 16; shift >= 0; shift -= 8) {
                    double v = p >> shift & 255;
                    if (t > 0) v = (v + (gray - v) * t * .8) * (1 - .3 * t);
                    else {
                        v += ((s >> shift & 255) - v) * -t;
                        v += (255 - v) * .25 * -t;
                    }
                    rgb |= (int) Math.max(0, Math.min(255, Math.round(v))) << shift;
                }
                out.setRGB(x, y, rgb);
            }
        }
        if (t > 0) {
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(60, 40, 30, (int) (40 + 80 * t)));
            g.setStroke(new BasicStroke(Math.max(1, w / 200f)));
            int n = (int) Math.round(2 + 6 * t);
            for (int i = 0; i < n; i++) g.drawArc(w / 4, h / 4 + i * (h / 2) / n, w / 2, Math.max(2, h / 20), 20, 140);
            g.dispose();
        }
        return out;
    }

    /** Foreground = pixels far from the mean border colour; returns {cut-out with alpha, mask}. */
    static BufferedImage[] segment(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight(), n = 0, fg = 0;
        long r = 0, gr = 0, b = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y += (x == 0 || x == w - 1) ? 1 : Math.max(1, h - 1)) {
                int p = src.getRGB(x, y);
                r += p >> 16 & 255;
                gr += p >> 8 & 255;
                b += p & 255;
                n++;
            }
        }
        BufferedImage cut = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src.getRGB(x, y);
                double dr = (p >> 16 & 255) - r / (double) n, dg = (p >> 8 & 255) - gr / (double) n, db = (p & 255) - b / (double) n;
                // A pixel counts as foreground when its RGB distance from the mean border colour
                // exceeds 60, so a subject close in colour to its background is dropped.
                boolean in = dr * dr + dg * dg + db * db > 60 * 60;
                cut.setRGB(x, y, in ? p | 0xff000000 : 0);
                mask.setRGB(x, y, in ? 0xffffffff : 0xff000000);
                if (in) fg++;
            }
        }
        // Fewer than 1% foreground pixels counts as no person; for a 100x100 picture, that means
        // fewer than 100 pixels.
        if (fg < (long) w * h / 100) throw new ApiError(1006, "未检测到人像");
        return new BufferedImage[]{cut, mask};
    }

    private static byte[] file(String path) {
        if (path.startsWith("h5/") && path.endsWith(".html")) {
            String name = path.substring(3, path.length() - 5);
            return ("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>" + name + "</h3><p>本页由本地替身服务器提供。</p></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        // Generated files are kept in media after the first request, so the same name always gives
        // the same bytes.
        String name = path.substring(6);
        synchronized (LOCK) {
            byte[] b = media.get(name);
            if (b != null) return b;
            if (name.matches("[a-z]+_\\w+\\.mp4")) b = new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
            else if (name.matches("[a-z]+_\\w+\\.png")) b = png(placeholder(name));
            else throw new ApiError(404, "文件不存在: " + path);
            media.put(name, b);
            return b;
        }
    }

    /** A generated picture: cover_/thumb_ gradients, bg_ backgrounds, fg_ frames with a transparent centre. */
    static BufferedImage placeholder(String name) {
        String kind = name.substring(0, name.indexOf('_'));
        int w = kind.equals("cover") ? 360 : kind.equals("bg") || kind.equals("fg") ? 720 : 240;
        int h = kind.equals("cover") ? 640 : kind.equals("bg") || kind.equals("fg") ? 960 : 320;
        float hue = (name.hashCode() & 0xffff) / 65536f;
        Color light = Color.getHSBColor(hue, .45f, .95f), dark = Color.getHSBColor(hue + .1f, .7f, .6f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (kind.equals("fg")) {
            int border = w / 12;
            g.setColor(dark);
            g.setStroke(new BasicStroke(border));
            g.drawRect(border / 2, border / 2, w - border, h - border);
            g.setColor(light);
            for (int i = 0; i < 4; i++) g.fillOval((i % 2) * (w - 2 * border), (i / 2) * (h - 2 * border), 2 * border, 2 * border);
        } else {
            g.setPaint(new GradientPaint(0, 0, light, w, h, dark));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(255, 255, 255, 110));
            g.fillOval(w / 4, h / 3, w / 2, w / 2);
        }
        g.dispose();
        return img;
    }
}
