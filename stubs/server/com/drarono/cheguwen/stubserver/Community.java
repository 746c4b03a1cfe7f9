package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in (test source root, not part of the app): the Q&A community. Seeded questions (ask ids 1-4) in
 * two categories (rule_id 1 buying, 2 using; 0 = all) and two cities (北京 2, 上海 832; city_id "0" = all), asked by
 * community members; advisers answer, reply to answers and follow questions.
 */
final class Community {

    private Community() {
    }

    static void seed(Store s) {
        Object[][] asks = {
                {1, 1, 2, "北京", "奥迪A4L和宝马3系怎么选？", "预算35万左右，主要上下班代步，偶尔跑高速，两款车各有什么优缺点？", "车友小李", "奥迪;宝马", ""},
                {2, 1, 832, "上海", "凯美瑞现在落地价大概多少？", "想买2.0G豪华版，上海这边优惠力度怎么样，需要加装饰吗？", "沪上阿明", "丰田", ""},
                {3, 2, 2, "北京", "帕萨特保养一次多少钱？", "车刚满一万公里，4S店报价有点高，外面保养靠谱吗？", "京城老王", "大众", ""},
                {4, 2, 832, "上海", "思域冬天油耗高正常吗？", "最近早上冷车油耗到了9个，是不是有问题？", "小周爱开车", "本田", s.base + "/img/ask4.png"}};
        long t = System.currentTimeMillis() - 5 * 86400000L;
        for (Object[] a : asks) {
            int id = (Integer) a[0];
            s.asks.put(id, new Rec("ask_id", id, "topic_id", id, "title", a[4], "summary", a[5], "user_name", a[6],
                    "user_avatar", s.base + "/img/avatar" + id + ".png", "user_id", 900000 + id, "drarono_user_id", 900000 + id,
                    "create_time", Wire.shown(t + id * 3600000L), "city_id", a[2], "city_name", a[3], "source_type", 1,
                    "source_name", "车顾问社区", "answer_count", 0, "image_list", a[8], "make_name", a[7],
                    "has_image", ((String) a[8]).isEmpty() ? 0 : 1, "timestamp", "" + t, "_rule", a[1]));
        }
        answer(s, 1, 900101, "奥迪专家张工", 2, "北京", "A4L空间更大更舒适，3系操控更好，看你更看重哪方面。", "");
        answer(s, 1, 900102, "宝马顾问刘", 2, "北京", "经常跑高速的话3系的底盘更稳，推荐试驾对比一下。", "");
        answer(s, 2, 900103, "丰田销售小陈", 832, "上海", "目前优惠2万左右，落地价在19万上下，装饰可以不加。", "");
        answer(s, 4, 900104, "本田技师", 832, "上海", "冷车怠速高、暖机时间长，冬天油耗高一些属于正常。", "");
        Rec first = s.asks.get(1).list("_answers").get(0);
        first.list("reply_list").add(new Rec("reply_id", 1, "reply_userid", 900001, "reply_user", "车友小李",
                "reply_full_content", "谢谢，周末去试驾一下", "reply_create_time", Wire.shown(t + 86400000L)));
    }

    private static Rec answer(Store s, int askId, int userId, String name, int cityId, String city, String text, String img) {
        Rec q = s.asks.get(askId);
        Rec a = new Rec("ask_id", askId, "answer_id", (int) s.next(), "drarono_user_id", userId, "title", q.s("title"),
                "summary", text.length() > 40 ? text.substring(0, 40) : text, "full_content", text, "best_ask", 0, "user_name", name,
                "user_avatar", s.base + "/img/avatar" + userId + ".png", "answer_city_id", cityId, "answer_city_name", city,
                "answer_img", img, "answer_create_time", Wire.shown(System.currentTimeMillis()));
        a.list("reply_list");
        q.list("_answers").add(a);
        q.put("answer_count", q.list("_answers").size());
        return a;
    }

    private static Rec view(Store s, Rec q, String userId) {
        return q.pub().with("ask_is_followme", s.follows.contains(userId + "|" + q.s("ask_id")) ? 1 : 0,
                "topic_is_attention", s.follows.contains(userId + "|" + q.s("ask_id")) ? 1 : 0);
    }

    private static Rec ask(Store s, Req r) {
        Rec q = s.asks.get(r.i("ask_id"));
        if (q == null) throw Wire.fail("问题不存在");
        return q;
    }

    private static Rec answerById(Store s, int id) {
        for (Rec q : s.asks.values()) for (Rec a : q.list("_answers")) if (a.i("answer_id") == id) return a;
        throw Wire.fail("回答不存在");
    }

    static Object handle(Store s, Req r) {
        String svc = r.service;
        if (svc.equals("ask.list")) {
            String rule = r.s("rule_id"), city = r.s("city_id");
            List<Rec> l = new ArrayList<Rec>();
            for (Rec q : s.asks.values())
                if ((rule.isEmpty() || rule.equals("0") || q.s("_rule").equals(rule)) && (city.isEmpty() || city.equals("0") || q.s("city_id").equals(city)))
                    l.add(0, view(s, q, r.s("user_id")));
            return new Rec("timestamp", "" + System.currentTimeMillis(), "ask_list", Wire.page(l, r.page(), r.pageSize()));
        }
        if (svc.equals("ask.detail") || svc.equals("ask.answerlist")) {
            Rec q = ask(s, r);
            List<Rec> page = Wire.pubAll(Wire.page(q.list("_answers"), svc.equals("ask.detail") ? 1 : r.page(), r.pageSize()));
            return (svc.equals("ask.detail") ? view(s, q, r.s("user_id")) : new Rec()).with("answer_list", page, "timestamp", "" + System.currentTimeMillis());
        }
        if (svc.equals("ask.replylist")) return answerById(s, r.i("answer_id")).pub();
        if (svc.equals("ask.followme")) {
            Rec u = Accounts.user(s, r), q = ask(s, r);
            String key = u.s("user_id") + "|" + q.s("ask_id");
            if (r.s("type").equals("2")) s.follows.remove(key);
            else s.follows.add(key);
            r.msg = r.s("type").equals("2") ? "已取消关注" : "已关注";
            return new Rec("ask_id", q.i("ask_id"), "ask_is_followme", s.follows.contains(key) ? 1 : 0);
        }
        if (svc.equals("ask.addreply")) {
            Rec u = Accounts.check(s.users.get(r.s("drarono_user_id"))), q = ask(s, r);
            String text = r.s("content"), img = r.s("image");
            if (text.isEmpty()) throw Wire.fail("请输入内容");
            if (r.i("answer_id") > 0) {
                Rec a = answerById(s, r.i("answer_id"));
                Rec reply = new Rec("reply_id", (int) s.next(), "reply_userid", Integer.parseInt(u.s("user_id")), "reply_user",
                        Accounts.shownName(u), "reply_full_content", text, "reply_create_time", Wire.shown(System.currentTimeMillis()));
                a.list("reply_list").add(reply);
                r.msg = "回复成功";
                return reply.pub();
            }
            Rec a = answer(s, q.i("ask_id"), Integer.parseInt(u.s("user_id")), Accounts.shownName(u),
                    u.i("city_id"), Catalogue.cityName(s, u.s("city_id")), text, s.files.containsKey(img) ? s.fileUrl(img) : "");
            a.put("user_avatar", u.s("head_pic"));
            r.msg = "回答成功";
            return new Rec("answer_id", a.i("answer_id"));
        }
        return null;
    }
}
