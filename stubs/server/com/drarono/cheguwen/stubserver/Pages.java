package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Rec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Backend stand-in (test source root, not part of the app): the file server (multipart upload as
 * utils/http/MultipartRequest writes it, answering "name|url"; each file served back at its url), placeholder
 * pictures for the seeded catalogue (/img/...) and the plain web pages the app opens on apiHost. The adviser's own
 * pages need the Bearer token the app sends; without a live one they carry the app's 401 marker
 * (an input whose value is 401), which makes HomeFragment/WebViewActivity fetch a new token and reload.
 */
final class Pages {

    static final String MARKER = "<input type=\"hidden\" value=\"401\">";

    private Pages() {
    }

    static Map<String, String> form(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            try {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    /** Stores the file parts of a multipart body; returns "name|url" of the first, or null. */
    static String upload(Store s, String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String delim = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1), answer = null;
        for (String part : all.split(java.util.regex.Pattern.quote(delim))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            int f = head.indexOf("filename=\"");
            if (f < 0) continue;
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String original = head.substring(f + 10, head.indexOf('"', f + 10));
            String ext = original.matches(".*\\.[A-Za-z0-9]{1,5}") ? original.substring(original.lastIndexOf('.')).toLowerCase() : ".jpg";
            String name = "f" + s.next() + ext;
            s.files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            if (answer == null) answer = name + "|" + s.fileUrl(name);
        }
        return answer;
    }

    /** A small solid picture whose colour follows the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + Wire.esc(title) + "</title></head><body><h3>" + Wire.esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String row(String k, Object v) {
        return "<p>" + Wire.esc(k) + "：" + Wire.esc(String.valueOf(v)) + "</p>";
    }

    private static String shopList(Store s, Rec u) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Rec st : s.styles)
            if (st.s("car_style_id").endsWith("1"))
                sb.append("<li>").append(Wire.esc(st.s("car_style_name"))).append(" 商城价").append(st.s("refer_price")).append("</li>");
        return sb.append("</ul>").append(row("顾问", Accounts.shownName(u) + " " + u.s("_phone"))).toString();
    }

    /**
     * The page for a GET (or the find-password form's POST), or null for 404. tokenUser: whom the Bearer token
     * was issued to (null = none or expired).
     */
    static String page(Store s, String path, Map<String, String> q, String tokenUser) {
        String uid = q.get("userId");
        boolean adviser = path.equals("/Include/Home/Index") || path.startsWith("/Integral/") || path.equals("/Shop/Index");
        Rec u = s.users.get(adviser && uid == null ? tokenUser : uid);
        if (adviser && (tokenUser == null || (uid != null && !uid.equals(tokenUser))))
            return html("登录已过期", MARKER + "<p>正在重新登录…</p>");
        if (path.equals("/Include/Home/Index")) {
            if (u == null) return html("车顾问", "<p>欢迎使用车顾问，登录后查看您的订单和线索。</p>");
            int orders = 0, clues = 0;
            for (Rec o : s.orders.values()) if (o.s("user_id").equals(u.s("user_id")) && "1248".contains(o.s("order_status"))) orders++;
            for (Rec c : s.clues.values()) if (c.s("_owner").equals(u.s("user_id")) && c.i("clues_status") == 2) clues++;
            StringBuilder ev = new StringBuilder();
            for (Rec a : s.ads)
                if (a.s("_platform").equals("4")) ev.append("<li><a href=\"").append(a.s("link_adress")).append("\">").append(Wire.esc(a.s("remark"))).append("</a></li>");
            return html("车顾问首页", row("您好", Accounts.shownName(u)) + row("今日签到", Accounts.signedToday(u) ? "已签到" : "未签到")
                    + row("积分", u.i("_points")) + row("进行中的订单", orders) + row("待接单线索", clues) + "<ul>" + ev + "</ul>");
        }
        if (u == null && (adviser || path.startsWith("/Shop/"))) return null;
        if (path.equals("/Integral/mygrade")) {
            Rec v = Accounts.view(u, false);
            return html("我的等级", row("等级", v.s("grade").charAt(0) + "级" + v.s("grade").charAt(1) + "星") + row("经验值", u.i("empirical_value"))
                    + row("距下一星", v.i("next_grade_empirical") - u.i("empirical_value")));
        }
        if (path.equals("/Integral/MyIntegralList")) {
            StringBuilder sb = new StringBuilder(row("积分", u.i("_points")) + "<table>");
            for (Rec l : u.list("_log"))
                sb.append("<tr><td>").append(l.s("time")).append("</td><td>").append(Wire.esc(l.s("text"))).append("</td><td>+").append(l.s("value")).append("</td></tr>");
            return html("我的积分", sb + "</table>");
        }
        if (path.equals("/Shop/Index")) return html("我的微店", shopList(s, u));
        if (path.equals("/Shop/Share")) return html(Accounts.shownName(u) + "的微店", shopList(s, u));
        if (path.equals("/Serial/Preview")) {
            Rec se = Store.find(s.series, "serial_id", q.get("serial_id"));
            if (se == null) return null;
            StringBuilder sb = new StringBuilder("<ul>");
            for (Rec st : s.styles)
                if (st.s("_serial").equals(se.s("serial_id")))
                    sb.append("<li>").append(Wire.esc(st.s("car_style_year") + " " + st.s("car_style_name"))).append(" 指导价").append(st.s("car_style_msrp"))
                            .append("万 惠购价").append(st.s("discount_price_string")).append("</li>");
            return html(se.s("serial_name") + " 购车预览", sb + "</ul>");
        }
        if (path.equals("/UsedCar/Detail")) {
            Rec c = Store.find(s.usedCars, "taoche_ucar_id", q.get("id"));
            if (c == null) return null;
            return html(c.s("taoche_car_full_name"), row("价格", c.s("taoche_car_price") + "万") + row("城市", c.s("city_name"))
                    + row("里程", c.s("taoche_driving_mileage") + "万公里") + row("上牌年份", c.s("taoche_buy_car_year")) + row("颜色", c.s("taoche_color_name"))
                    + row("车商", c.s("taoche_car_seller_name")));
        }
        if (path.equals("/Event/Detail")) {
            Rec a = Store.find(s.ads, "advertisement_id", q.get("id"));
            return a == null ? null : html(a.s("remark"), "<p>活动详情：" + Wire.esc(a.s("remark")) + "，详询您的车顾问。</p>");
        }
        if (path.equals("/Order/Confirm") || path.equals("/Order/Pay")) {
            Rec o = s.orders.get(q.get("id"));
            return o == null ? null : html(path.endsWith("Pay") ? "订单支付" : "订单确认", row("订单编号", o.s("order_code")) + row("车型", o.s("car_style_name"))
                    + row("客户", o.s("customer_name")) + row("状态", o.s("order_status").equals("7") ? "已取消" : path.endsWith("Pay") ? "已支付" : "已确认"));
        }
        if (path.equals("/Account/Register"))
            return html("注册车顾问", "<p>下载车顾问App，注册时填写推荐码 " + Wire.esc(String.valueOf(q.get("ref"))) + "。</p>");
        if (path.equals("/Account/FindPassword")) return findPassword(s, q);
        return null;
    }

    /** Find password: "send" keeps a code (type 3) for the phone; "reset" sets the new password when the code matches. */
    private static String findPassword(Store s, Map<String, String> q) {
        String phone = q.containsKey("phone") ? q.get("phone") : "", msg = "";
        if ("send".equals(q.get("action")) || "reset".equals(q.get("action"))) {
            Rec u = Accounts.byPhone(s, phone);
            String[] c = s.codes.get(phone + "/3");
            if (u == null) {
                msg = "该手机号未注册";
            } else if ("send".equals(q.get("action"))) {
                String code = Wire.digits(6);
                s.codes.put(phone + "/3", new String[]{code, "" + (System.currentTimeMillis() + 600000)});
                s.lastCode.put(phone, code);
                s.outbox.add(new Rec("phone", phone, "text", "【车顾问】您正在找回密码，验证码" + code + "，10分钟内有效。"));
                msg = "验证码已发送";
            } else if (c == null || !c[0].equals(q.get("code")) || Long.parseLong(c[1]) < System.currentTimeMillis()) {
                msg = "验证码错误或已过期";
            } else if (q.get("password") == null || !q.get("password").matches("[A-Za-z0-9]{6,16}")) {
                msg = "密码须为6-16位字母或数字";
            } else {
                s.codes.remove(phone + "/3");
                u.with("_pwd", q.get("password"), "_failed", 0);
                return html("找回密码", "<p>密码已重置，请返回登录。</p>");
            }
        }
        return html("找回密码", (msg.isEmpty() ? "" : "<p>" + Wire.esc(msg) + "</p>")
                + "<form method=\"post\"><p>手机号 <input name=\"phone\" value=\"" + Wire.esc(phone) + "\"></p>"
                + "<p><button name=\"action\" value=\"send\">获取验证码</button></p><p>验证码 <input name=\"code\"></p>"
                + "<p>新密码 <input name=\"password\" type=\"password\"></p><p><button name=\"action\" value=\"reset\">重置密码</button></p></form>");
    }
}
