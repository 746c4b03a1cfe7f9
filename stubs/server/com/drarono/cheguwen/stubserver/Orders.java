package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Fail;
import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Backend stand-in (test source root, not part of the app): orders (new-car source 1, mall source 2, used-car
 * source 4) and the commission list. Statuses as the app shows them: 1 not confirmed, 2 customer confirmed,
 * 4 dealer confirmed (invoice next), 5 commission not settled, 7 cancelled. The stand-in plays the other parties:
 * the customer confirms an order once it is sent to them, pays once sent the pay message, and the dealer confirms
 * right after the adviser; an invoice is checked when uploaded.
 */
final class Orders {

    private static final String[] LIST_KEYS = {"order_id", "order_code", "order_status", "order_invoice_status", "source", "user_id",
            "last_update_time", "customer_name", "customer_phone", "city_id", "mbrand_name", "serial_name", "car_style_id",
            "car_style_name", "car_style_img", "car_year_name", "exterior_color_id", "interior_color_id", "dealer_id",
            "taoche_car_photo", "taoche_car_full_name", "taoche_driving_mileage", "taoche_color_name",
            "taoche_car_seller_phone_name", "taoche_buy_car_year"};

    private Orders() {
    }

    private static Rec own(Store s, Req r, Rec u) {
        Rec o = s.orders.get(r.need("order_id"));
        if (o == null || !o.s("user_id").equals(u.s("user_id"))) throw Wire.fail("订单不存在");
        return o;
    }

    private static void stamp(Rec o, int stamp, String status) {
        List<Rec> tl = o.list("order_timeline");
        for (Rec t : new ArrayList<Rec>(tl)) if (t.i("stamp") == stamp) tl.remove(t);
        long now = System.currentTimeMillis();
        tl.add(new Rec("stamp", stamp, "time", Wire.shown(now)));
        if (status != null) o.put("order_status", status);
        o.put("last_update_time", Wire.shown(now));
    }

    private static void touch(Store s, Rec o) {
        o.put("last_update_time", Wire.shown(System.currentTimeMillis()));
        o.put("_t", s.next());
    }

    private static void status(Rec o, String... allowed) {
        for (String a : allowed) if (o.s("order_status").equals(a)) return;
        throw Wire.fail("订单状态已变更，请刷新后重试");
    }

    /** The order's coupon as the detail shows it: the one it used, or the adviser's unused red packet while undecided. */
    private static Rec coupon(Store s, Rec o) {
        Rec c = (Rec) s.users.get(o.s("user_id")).get("_coupon");
        if (o.s("_coupon").equals("used")) return c;
        boolean open = o.i("source") == 1 && "1238".contains(o.s("order_status")) && o.s("_coupon").isEmpty();
        return open && c != null && c.i("used") == 0 ? c : null;
    }

    static Rec detail(Store s, Rec o) {
        Rec d = o.pub();
        Rec c = coupon(s, o);
        d.with("coupon_id", c == null ? 0 : c.i("coupon_id"), "coupon_type", c == null ? 0 : c.i("coupon_type"),
                "coupon_value", c == null ? 0 : c.i("coupon_value"));
        Rec clue = s.clues.get(o.i("taoche_clue_id"));
        if (clue != null) d.put("taoche_clue", Clues.shown(clue));
        return d;
    }

    /** The car, colours, dealer and customer of an order from the create/update params. */
    private static void fill(Store s, Rec o, Req r) {
        String phone = r.s("customer_phone");
        if (r.s("customer_name").isEmpty()) throw Wire.fail("请选择客户");
        if (!phone.matches("1\\d{10}")) throw Wire.fail("客户手机号有误");
        o.with("customer_name", r.s("customer_name"), "customer_phone", phone, "city_id", r.s("city_id"),
                "city_name", Catalogue.cityName(s, r.s("city_id")), "transaction_price", r.s("transaction_price"));
        int source = o.i("source");
        if (source == 4) {
            Rec car = Store.find(s.usedCars, "taoche_ucar_id", r.s("taoche_ucar_id"));
            Rec clue = s.clues.get(r.i("taoche_clue_id"));
            if (clue == null || !clue.s("_owner").equals(o.s("user_id"))) throw new Fail(-305, "线索已变更");
            for (String k : new String[]{"taoche_car_photo", "taoche_color_name", "taoche_buy_car_year", "taoche_driving_mileage",
                    "taoche_car_age", "taoche_car_full_name", "taoche_car_seller_name", "taoche_car_seller_phone_name", "taoche_car_ucar_info_url"})
                o.put(k, r.s(k));
            o.with("taoche_clue_id", r.i("taoche_clue_id"), "taoche_ucar_id", r.i("taoche_ucar_id"), "taoche_car_year", r.i("taoche_car_year"),
                    "car_style_id", r.s("car_style_id"), "mbrand_name", "二手车", "serial_name", o.s("city_name"),
                    "car_style_name", r.s("taoche_car_full_name"), "car_style_img", r.s("taoche_car_photo"),
                    "commission", car == null ? "0" : car.s("commission"));
            return;
        }
        Rec st = Catalogue.style(s, r.need("car_style_id")), serial = Catalogue.serialOf(s, st), brand = Catalogue.brandOf(s, st);
        o.with("car_style_id", st.s("car_style_id"), "car_style_name", st.s("car_style_name"), "car_year_name", st.s("car_style_year"),
                "car_style_img", st.s("car_style_logo"), "car_style_msrp", st.s("car_style_msrp"), "discount_price", st.s("discount_price"),
                "mbrand_id", brand.s("mbrand_id"), "mbrand_name", brand.s("mbrand_name"), "serial_name", serial.s("serial_name"),
                "commission", "" + st.i("_commission"));
        for (String side : new String[]{"exterior", "interior"}) {
            Rec c = Catalogue.color(s, r.s(side + "_color_id"));
            o.with(side + "_color_id", c == null ? "" : c.s("color_id"), side + "_color", c == null ? "" : c.s("color_name"),
                    side + "_color_rgb", c == null ? "" : c.s("rgb"));
        }
        Rec dealer = null;
        for (Rec d : Catalogue.dealers(s, r.s("city_id"), st, null)) if (d.s("dealer_id").equals(r.s("dealer_id"))) dealer = d;
        o.with("dealer_id", dealer == null ? "" : dealer.s("dealer_id"), "dealer_name", dealer == null ? "" : dealer.s("dealer_full_name"),
                "dealer_nodata", dealer == null ? "暂未指定经销商" : "", "dealer_price", dealer == null ? "" : dealer.s("refer_price"),
                "refer_price", dealer == null ? "" : dealer.s("refer_price"));
        if (source == 2) {
            if (dealer == null) throw Wire.fail("请选择经销商");
            Rec pay = Store.find(dealer.list("pay_type_list"), "code", r.s("pay_code"));
            if (pay == null) pay = dealer.list("pay_type_list").get(0);
            o.with("transaction_price", dealer.s("refer_price"), "product_id", dealer.i("product_id"), "product_name", dealer.s("product_name"),
                    "project_id", dealer.i("project_id"), "pay_code", pay.s("code"), "pay_name", pay.s("name"), "pay_amount", pay.s("amount"),
                    "activity_content", r.s("activity_content"));
        }
    }

    /** The order goes to the customer by SMS; the customer confirms it. */
    private static void send(Store s, Rec o) {
        s.outbox.add(new Rec("phone", o.s("customer_phone"), "text", "【车顾问】" + o.s("customer_name") + "您好，您的购车订单"
                + o.s("order_code") + "（" + o.s("car_style_name") + "）已生成，请点击链接确认：" + s.base + "/Order/Confirm?id=" + o.s("order_id")));
        stamp(o, 2, "2");
    }

    static Object handle(Store s, Req r) {
        String svc = r.service;
        Rec u = Accounts.user(s, r);
        if (svc.equals("createorder")) {
            if (u.i("last_approval_status") != 3) throw new Fail(-301, "您还尚未通过实名认证");
            int source = r.i("source");
            if (source != 1 && source != 2 && source != 4) throw Wire.fail("订单来源有误");
            String id = "" + s.next();
            Rec o = new Rec("order_id", id, "order_code", "CG" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + id,
                    "order_status", "1", "order_invoice_status", 100, "source", source, "user_id", u.s("user_id"),
                    "invoice_num", "", "invoice_photo", "", "invoice_rejection_reason", "", "car_appoint_time", "");
            fill(s, o, r);
            touch(s, o);
            stamp(o, 1, "1");
            s.orders.put(id, o);
            if (r.s("is_send_msg").equals("1")) send(s, o);
            r.msg = r.s("is_send_msg").equals("1") ? "订单已发送给客户" : "订单已保存";
            return id;
        }
        if (svc.equals("updateorder")) {
            Rec o = own(s, r, u);
            if (u.i("last_approval_status") != 3) throw new Fail(-301, "您还尚未通过实名认证");
            status(o, "1");
            fill(s, o, r);
            touch(s, o);
            send(s, o);
            r.msg = "订单已发送给客户";
            return o.s("order_id");
        }
        if (svc.equals("cancelorder")) {
            Rec o = own(s, r, u);
            status(o, "1", "2", "3", "8");
            touch(s, o);
            o.put("order_status", "7");
            r.msg = "订单已取消";
            return o.s("order_id");
        }
        if (svc.equals("confirmorder")) {
            Rec o = own(s, r, u);
            if (o.i("source") == 4) {
                status(o, "2");
                if (!r.s("car_appoint_time").matches("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{2}")) throw Wire.fail("请选择看车时间");
                o.put("car_appoint_time", r.s("car_appoint_time"));
                r.msg = "看车时间已确认";
            } else if (o.i("source") == 1) {
                status(o, "2", "3", "8");
                Rec c = (Rec) u.get("_coupon");
                if (r.s("not_use_coupon").equals("0")) {
                    if (c == null) throw new Fail(-303, "暂无可用红包，是否不使用红包继续确认？");
                    if (c.i("used") == 1) throw new Fail(-304, "红包已被使用，是否不使用红包继续确认？");
                    c.put("used", 1);
                    o.put("_coupon", "used");
                } else {
                    o.put("_coupon", "none");
                }
                r.msg = "成交已确认";
            } else {
                throw Wire.fail("商城订单请发送支付信息");
            }
            touch(s, o);
            stamp(o, 3, null);
            stamp(o, 4, "4");
            return o.s("order_id");
        }
        if (svc.equals("paymessage")) {
            Rec o = own(s, r, u);
            if (o.i("source") != 2) throw Wire.fail("该订单无需支付");
            status(o, "2");
            s.outbox.add(new Rec("phone", o.s("customer_phone"), "text", "【车顾问】请支付订单" + o.s("order_code") + o.s("pay_name")
                    + o.s("pay_amount") + "元：" + s.base + "/Order/Pay?id=" + o.s("order_id")));
            touch(s, o);
            stamp(o, 3, null);
            stamp(o, 4, "4");
            r.msg = "支付信息已发送给客户";
            return new Rec();
        }
        if (svc.equals("uploadorderinvoice")) {
            Rec o = own(s, r, u);
            status(o, "4");
            if (o.i("order_invoice_status") != 100 && o.i("order_invoice_status") != 2) throw Wire.fail("发票已上传");
            String[] keys = o.i("source") == 4 ? new String[]{"invoice_photo", "vehicle_registration_info", "invoice_registration_item", "contract_photo"}
                    : new String[]{"invoice_photo"};
            String missing = r.s("invoice_num").isEmpty() ? "请填写发票号" : "";
            for (String k : keys) {
                String name = r.s(k).substring(r.s(k).lastIndexOf('/') + 1);
                o.put(k, s.fileUrl(name));
                if (missing.isEmpty() && !s.files.containsKey(name)) missing = "照片未上传成功，请重新上传";
            }
            o.put("invoice_num", r.s("invoice_num"));
            touch(s, o);
            if (missing.isEmpty()) {
                o.with("order_invoice_status", 1, "invoice_rejection_reason", "");
                stamp(o, 5, "5");
                Accounts.award(u, 50, "成交订单" + o.s("order_code"));
            } else {
                o.with("order_invoice_status", 2, "invoice_rejection_reason", missing);
            }
            r.msg = missing.isEmpty() ? "发票已上传，佣金待结算" : "发票未通过审核：" + missing;
            return o.s("order_id");
        }
        if (svc.equals("orderinfo")) return detail(s, own(s, r, u));
        if (svc.equals("orderlist")) {
            String type = r.s("search_type"), status = r.s("status"), key = r.s("search_key");
            String source = type.equals("1") ? "1" : type.equals("2") ? "2" : type.equals("3") ? "4" : "";
            List<Rec> l = new ArrayList<Rec>();
            for (Rec o : s.orders.values()) {
                if (!o.s("user_id").equals(u.s("user_id"))) continue;
                if (!source.isEmpty() && !o.s("source").equals(source)) continue;
                if (!status.isEmpty() && !status.equals("0") && !o.s("order_status").equals(status)) continue;
                String text = o.s("order_code") + "|" + o.s("customer_name") + "|" + o.s("customer_phone") + "|" + o.s("mbrand_name")
                        + o.s("serial_name") + "|" + o.s("car_style_name");
                if (key.isEmpty() || text.contains(key)) l.add(o.pick(LIST_KEYS).with("_t", o.get("_t")));
            }
            Collections.sort(l, (a, b) -> Long.compare(((Number) b.get("_t")).longValue(), ((Number) a.get("_t")).longValue()));
            return Wire.pubAll(l);
        }
        if (svc.equals("commissionlist")) {
            String status = r.s("status");
            List<Rec> l = new ArrayList<Rec>();
            for (Rec o : s.orders.values())
                if (o.s("user_id").equals(u.s("user_id")) && o.s("order_status").equals(status.equals("1") ? "6" : "5"))
                    l.add(o.pick("order_id", "order_code", "customer_name", "commission", "source")
                            .with("create_time", o.s("last_update_time"), "commission_source", 2, "commission_status", status));
            for (Rec w : s.rewards) if (w.s("_user").equals(u.s("user_id")) && w.s("commission_status").equals(status)) l.add(w.pub());
            return l;
        }
        return null;
    }
}
