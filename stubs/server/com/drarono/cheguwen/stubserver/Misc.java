package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in (test source root, not part of the app): contacts (incremental list since server_time,
 * upsert; accepting a new-car clue), the serverconfig service (file server, micro-shop pages, share templates),
 * advertisements and events, and recommendation SMS (kept in Store.sms()).
 */
final class Misc {

    private Misc() {
    }

    static void seed(Store s) {
        String[][] ads = {{"1", "1", "0", "新车惠购节，下单立享优惠"}, {"2", "1", "0", "二手车认证送好礼"}, {"3", "1", "2", "北京车展专场"},
                {"4", "4", "0", "推荐好友注册赚佣金"}, {"5", "4", "0", "春季保养特惠活动"}};
        for (String[] a : ads)
            s.ads.add(new Rec("advertisement_id", a[0], "photo_url", s.base + "/img/ad" + a[0] + ".png",
                    "link_adress", s.base + "/Event/Detail?id=" + a[0], "remark", a[3], "_platform", a[1], "_city", a[2]));
    }

    static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    /** Adds a contact, or changes the user's contact with the same id (or, for a new one, the same phone). */
    static Rec upsertContact(Store s, Rec u, Rec in) {
        Rec c = null;
        for (Rec x : s.contacts) {
            if (!x.s("_user").equals(u.s("user_id"))) continue;
            if (in.s("contacts_id").equals("0") || in.s("contacts_id").isEmpty() ? x.s("contacts_phone").equals(in.s("contacts_phone"))
                    : x.s("contacts_id").equals(in.s("contacts_id"))) c = x;
        }
        if (c == null && !in.s("contacts_id").equals("0") && !in.s("contacts_id").isEmpty()) throw Wire.fail("联系人不存在");
        if (c == null) s.contacts.add(c = new Rec("contacts_id", "" + s.next(), "_user", u.s("user_id")));
        String spell = in.s("contacts_spell").isEmpty() ? spell(in.s("contacts_name")) : in.s("contacts_spell");
        c.with("contacts_name", in.s("contacts_name"), "contacts_phone", in.s("contacts_phone"), "contacts_spell", spell,
                "contacts_source_id", in.i("contacts_source_id"), "clue_id", in.i("clue_id"), "_changed", System.currentTimeMillis());
        return c;
    }

    /** The name's initials as the list sorts them: letters kept, a common Chinese character by its GB2312 (pinyin-ordered) code. */
    static String spell(String name) {
        java.nio.charset.Charset gb = java.nio.charset.Charset.forName("GB2312");
        String first = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝", letters = "abcdefghjklmnopqrstwxyz";
        StringBuilder b = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if (ch < 128 && Character.isLetter(ch)) b.append(Character.toLowerCase(ch));
            byte[] x = String.valueOf(ch).getBytes(gb);
            int code = x.length == 2 ? (x[0] & 255) << 8 | (x[1] & 255) : 0;
            for (int k = first.length() - 1; k >= 0 && code >= 0xB0A1 && code < 0xD7FA; k--) {
                byte[] y = first.substring(k, k + 1).getBytes(gb);
                if (code >= ((y[0] & 255) << 8 | (y[1] & 255))) {
                    b.append(letters.charAt(k));
                    break;
                }
            }
        }
        return b.toString();
    }

    private static long since(String t) {
        for (String f : new String[]{"yyyy/MM/dd HH:mm", "yyyy/MM/dd hh:mm", "yyyy-MM-dd HH:mm:ss"})
            try {
                return new SimpleDateFormat(f).parse(t).getTime();
            } catch (Exception ignored) {
            }
        return 0;
    }

    static Object handle(Store s, Req r) {
        String svc = r.service;
        if (svc.equals("advertisementlist")) {
            String city = r.s("city_id");
            List<Rec> l = new ArrayList<Rec>();
            for (Rec a : s.ads)
                if (a.s("_platform").equals(r.s("platform_type")) && (a.s("_city").equals("0") || a.s("_city").equals(city))) l.add(a.pub());
            return l;
        }
        if (svc.equals("serverconfig")) { // also asked before logging in: the user's parts only when there is one
            Rec u = s.users.get(r.s("user_id"));
            String ref = u == null ? "" : "，注册时填写我的推荐码" + u.s("referral_code"), id = u == null ? "" : u.s("user_id");
            List<Rec> t = new ArrayList<Rec>();
            t.add(new Rec("type", "register_template", "template", "我在用车顾问卖车赚佣金" + ref + "，一起来吧！"));
            t.add(new Rec("type", "appointment_template", "template", "@StyleName@限时优惠中，点击链接预约看车，到店更有好礼！"));
            t.add(new Rec("type", "wei_shop_template", "template", "欢迎光临" + (u == null ? "我" : Accounts.shownName(u)) + "的微店，好车好价等你来选。"));
            t.add(new Rec("type", "activity_share_template", "template", "车顾问精彩活动进行中，快来参加吧！"));
            if (s.noTemplates) t.clear();
            return new Rec("file_server_url", s.base + "/files/", "wei_shop_url", s.base + "/Shop/Index",
                    "wei_shop_share_url", s.base + "/Shop/Share?userId=" + id, "promotion_template", t);
        }
        Rec u = Accounts.user(s, r);
        if (svc.equals("contactslist")) {
            long from = since(r.s("server_time")), now = System.currentTimeMillis();
            List<Rec> l = new ArrayList<Rec>();
            for (Rec c : s.contacts)
                if (c.s("_user").equals(u.s("user_id")) && ((Number) c.get("_changed")).longValue() >= from) l.add(c.pub());
            return new Rec("server_time", Wire.serverTime(now), "contacts", l);
        }
        if (svc.equals("updatecontacts")) {
            JsonElement list = r.p.get("contacts");
            if (list != null && list.isJsonPrimitive()) list = JsonParser.parseString(list.getAsString());
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) throw Wire.fail("请选择联系人");
            String source = r.s("source");
            for (JsonElement e : list.getAsJsonArray()) {
                Rec in = Wire.GSON.fromJson(e, Rec.class);
                if (in.i("contacts_source_id") == 0 && source.equals("3")) in.put("contacts_source_id", 3); // a clue's: the row's clue mark
                if (source.equals("3") && in.i("clue_id") > 0) {
                    Rec clue = s.clues.get(in.i("clue_id"));
                    if (clue != null && clue.i("_type") == 1 && Clues.own(s, u, in.i("clue_id"), 1).i("clues_status") == 2)
                        clue.put("clues_status", 3);
                }
                if (!in.s("contacts_phone").matches("1\\d{10}")) throw Wire.fail("手机号错误");
                upsertContact(s, u, in);
            }
            r.msg = source.equals("3") ? "接单成功，已保存到通讯录" : "保存成功";
            return "";
        }
        if (svc.equals("sendrecommendmsg")) {
            String type = r.s("sms_type"), param = r.s("template_param"), link;
            if (type.equals("2")) {
                String serial = param.replaceAll("\\D+", "");
                Rec se = Store.find(s.series, "serial_id", serial);
                if (se == null) throw Wire.fail("车系不存在");
                link = se.s("serial_name") + "限时优惠，预约看车：" + s.base + "/Serial/Preview?serial_id=" + serial + "&userId=" + u.s("user_id");
            } else if (type.equals("3")) {
                link = "欢迎光临我的微店：" + s.base + "/Shop/Share?userId=" + u.s("user_id");
            } else {
                link = "我在用车顾问卖车赚佣金，注册填写推荐码" + u.s("referral_code") + "：" + s.base + "/Account/Register?ref=" + u.s("referral_code");
            }
            int n = 0;
            for (String id : r.need("contacts_ids").split(",")) {
                for (Rec c : s.contacts)
                    if (c.s("_user").equals(u.s("user_id")) && c.s("contacts_id").equals(id.trim())) {
                        s.outbox.add(new Rec("phone", c.s("contacts_phone"), "text", "【车顾问】" + c.s("contacts_name") + "您好，" + link));
                        n++;
                    }
            }
            if (n == 0) throw Wire.fail("请选择联系人");
            r.msg = "已向" + n + "位联系人发送短信";
            return "";
        }
        return null;
    }
}
