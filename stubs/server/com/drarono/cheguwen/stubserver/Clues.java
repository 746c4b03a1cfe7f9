package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Fail;
import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in (test source root, not part of the app): clues (sales leads) and schedules. The seeded clues
 * (new-car 101-104, 104 with a landline number; used-car 201-202) wait in a pool; the server hands them to an adviser when the adviser's list
 * is fetched: new-car clues while clue receiving is on (autoprice.receiveon), used-car clues once the used-car
 * dealer certification passed. A refused clue goes back to the pool, never to the same adviser. Status 2 awaits
 * acceptance, 3 accepted. A clue that is no longer the adviser's answers -305.
 */
final class Clues {

    /** intention_level 1-4 as CreateScheduleActivity offers them. */
    static final String[] LEVELS = {"", "一周内", "一个月内", "三个月内", "半年内"};

    private Clues() {
    }

    static void seed(Store s) {
        String now = Wire.shown(System.currentTimeMillis());
        Object[][] cars = {{101, "王先生", "13900001101", "奥迪", "奥迪A4L", "北京", "30-35", "想了解A4L落地价，周末可以到店看车"},
                {102, "赵女士", "13900001102", "丰田", "凯美瑞", "上海", "18-22", "家用为主，关注油耗和保值率"},
                {103, "陈先生", "13900001103", "本田", "思域", "广州", "12-15", "首次购车，希望分期"},
                {104, "刘女士", "010-65529988", "大众", "帕萨特", "北京", "20-25", "留的是座机，白天可联系"}};
        for (Object[] c : cars)
            s.clues.put((Integer) c[0], new Rec("clues_id", c[0], "clues_userName", c[1], "clues_phone", c[2], "clues_status", 2,
                    "intention_level_name", LEVELS[2], "clues_make_name", c[3], "clues_model_name", c[4], "clues_city_name", c[5],
                    "clues_budget", c[6], "clues_content", c[7], "create_time", now, "_type", 1, "_owner", ""));
        // wishes as the app shows them: names without their unit (it appends 万元 / 年 / 万公里), "" and id "0" = no wish
        Object[][] used = {{201, "张先生", "13800001201", 2, "北京", "1", "奥迪", "101", "奥迪A4L", "4", "15-20", "0", "", "3", "3-6", "白色"},
                {202, "李女士", "13800001202", 832, "上海", "3", "大众", "0", "不限", "3", "10-15", "0", "", "0", "", ""}};
        for (Object[] c : used)
            s.clues.put((Integer) c[0], new Rec("clues_id", c[0], "clues_username", c[1], "clues_phone", c[2], "clues_status", 2,
                    "clues_user_header", "", "clues_city_id", c[3], "clues_city_name", c[4], "clues_make_id", c[5], "clues_make_ids", c[5],
                    "clues_make_name", c[6], "clues_model_id", c[7], "clues_model_ids", c[7], "clues_model_name", c[8], "clues_model_names", c[8],
                    "car_price", c[9], "car_price_name", c[10], "clues_price_scope", c[10], "clues_age_id", c[11], "clues_age", c[12],
                    "clues_mileage_id", c[13], "clues_mileage_name", c[14], "clues_color_name", c[15], "clues_content", "想看看" + c[8] + "的二手车",
                    "clues_mark", "", "clues_remark", "", "intention_level_name", LEVELS[3], "create_time", now, "_type", 2, "_owner", ""));
    }

    /** A clue as the app reads it (Book / UsedCarClientBean) with its schedules. */
    static Rec shown(Rec c) {
        return c.pub().with("clues_schedules", c.list("_schedules").isEmpty() ? new ArrayList<Rec>() : Wire.pubAll(c.list("_schedules")));
    }

    /** The adviser's own clue of one type; -305 when it is gone or changed hands. */
    static Rec own(Store s, Rec u, int id, int type) {
        Rec c = s.clues.get(id);
        if (c == null || c.i("_type") != type || !c.s("_owner").equals(u.s("user_id"))) throw new Fail(-305, "该线索已变更");
        return c;
    }

    /** Accepts a waiting clue (used-car via taocheacceptclue). */
    static Rec accept(Store s, Rec u, int id, int type) {
        Rec c = own(s, u, id, type);
        if (c.i("clues_status") != 2) throw new Fail(-305, "该线索已变更");
        c.put("clues_status", 3);
        return c;
    }

    private static Rec list(Store s, Rec u, Req r, int type, boolean assign) {
        List<Rec> l = new ArrayList<Rec>();
        for (Rec c : s.clues.values()) {
            if (c.i("_type") != type) continue;
            if (assign && c.s("_owner").isEmpty() && !c.list("_refused").contains(new Rec("user_id", u.s("user_id"))))
                c.put("_owner", u.s("user_id"));
            if (c.s("_owner").equals(u.s("user_id"))) l.add(0, shown(c));
        }
        return new Rec("timestamp", "" + System.currentTimeMillis(), "appointment_list", Wire.page(l, r.page(), r.pageSize()));
    }

    static Object handle(Store s, Req r) {
        String svc = r.service;
        Rec u = Accounts.user(s, r);
        if (svc.equals("autoprice.appointmentlist")) return list(s, u, r, 1, u.i("is_receive_clue") == 1);
        if (svc.equals("autoprice.appointmentdetail")) return shown(own(s, u, r.i("clue_id"), 1));
        if (svc.equals("refuseclue")) {
            Rec c = own(s, u, r.i("clue_id"), 1);
            if (c.i("clues_status") != 2) throw new Fail(-305, "该线索已变更");
            c.put("_owner", "");
            c.list("_refused").add(new Rec("user_id", u.s("user_id")));
            r.msg = "已拒绝";
            return "";
        }
        if (svc.equals("taochecluelist")) {
            boolean allowed = u.i("taoche_certification_state") == 3 && u.i("taoche_business_is_enable") == 1;
            if (!allowed) throw Wire.fail("暂无二手车线索权限");
            return list(s, u, r, 2, true);
        }
        if (svc.equals("taochecluedetail")) return shown(own(s, u, r.i("clue_id"), 2));
        if (svc.equals("taocheacceptclue")) {
            // the app accepts again when an order is created on a clue it accepted before: the clue stays as it is
            Rec c = own(s, u, r.i("taoche_clue_id"), 2);
            if (c.i("clues_status") != 3) {
                accept(s, u, c.i("clues_id"), 2);
                Misc.upsertContact(s, u, new Rec("contacts_id", "0", "contacts_name", c.s("clues_username"), "contacts_phone", c.s("clues_phone"),
                        "contacts_spell", "", "contacts_source_id", 3, "clue_id", c.i("clues_id")));
            }
            r.msg = "已接单";
            return "" + c.i("clues_id");
        }
        if (svc.equals("userschedulelist")) {
            List<Rec> l = new ArrayList<Rec>();
            for (Rec sc : s.schedules)
                if (sc.s("_user").equals(u.s("user_id")) && sc.s("event_time").replace('/', '-').startsWith(Wire.today())) l.add(sc.pub());
            return l;
        }
        if (svc.equals(SCHEDULE)) {
            int type = r.s("type").equals("2") ? 2 : 1;
            Rec c = own(s, u, r.i("clue_id") != 0 ? r.i("clue_id") : r.i("clues_id"), type);
            if (c.i("clues_status") != 3) throw Wire.fail("请先接单再创建日程");
            if (r.s("event_time").isEmpty() || r.s("event_title").isEmpty()) throw Wire.fail("请填写日程时间和内容");
            int level = r.i("intention_level");
            String levelName = !r.s("intention_level_name").isEmpty() ? r.s("intention_level_name")
                    : level > 0 && level < LEVELS.length ? LEVELS[level] : c.s("intention_level_name");
            Rec sc = new Rec("scheduleid", (int) s.next(), "event_time", r.s("event_time"), "event_title", r.s("event_title"),
                    "intention_level", "" + level, "intention_level_name", levelName, "create_time", Wire.shown(System.currentTimeMillis()),
                    "_user", u.s("user_id"));
            s.schedules.add(sc);
            c.list("_schedules").add(0, sc);
            c.put("intention_level_name", levelName);
            r.msg = "日程已创建";
            return sc.pub();
        }
        return null;
    }

    /** The schedule-creating service CreateScheduleActivity sends. */
    static final String SCHEDULE = "createschedule";
}
