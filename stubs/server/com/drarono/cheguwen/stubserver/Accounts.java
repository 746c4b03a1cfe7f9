package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Fail;
import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in (test source root, not part of the app): accounts and the OAuth token. Verify codes are kept
 * (Store.verifyCode) instead of being sent; register, log in (password, SMS code, login token), refresh state,
 * daily sign-in, region, job, real-name certification, bank card and used-car dealer certification. The reviews
 * a back office would do run when the application is submitted: a valid application passes, another is rejected
 * with a reason.
 */
final class Accounts {

    static final long TOKEN_LIFE = 2 * 3600 * 1000L;

    private Accounts() {
    }

    // ---- OAuth ----

    /** POST /OAuth/Token: password = R + DES(username + R) keyed with R (HttpRequest.buildLoginParams). Null = refused. */
    static String token(Store s, Map<String, String> form) {
        String user = form.get("username"), pwd = form.get("password");
        if (!"password".equals(form.get("grant_type")) || user == null || pwd == null || pwd.length() <= 24) return null;
        if (!user.equals("admin1") && !s.users.containsKey(user)) return null;
        try {
            String salt = pwd.substring(0, 24);
            if (!Wire.decrypt(pwd.substring(24), salt).equals(user + salt)) return null;
        } catch (Exception e) {
            return null;
        }
        String token = Wire.random(32);
        s.tokens.put(token, new Object[]{user, System.currentTimeMillis() + TOKEN_LIFE});
        return Wire.GSON.toJson(new Rec("access_token", token, "token_type", "bearer", "expires_in", TOKEN_LIFE / 1000, "scope", form.get("scope")));
    }

    /** The username a live Bearer token was issued to, or null. */
    static String bearer(Store s, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Object[] t = s.tokens.get(authorization.substring(7).trim());
        return t == null || (Long) t[1] < System.currentTimeMillis() ? null : (String) t[0];
    }

    // ---- helpers ----

    /** The account named by user_id; -300 when it is disabled. */
    static Rec user(Store s, Req r) {
        return check(s.users.get(r.need("user_id")));
    }

    static Rec check(Rec u) {
        if (u == null) throw Wire.fail("用户不存在");
        if (u.i("is_enable") != 1) throw new Fail(-300, "该账号已被禁用");
        return u;
    }

    static Rec byPhone(Store s, String phone) {
        for (Rec u : s.users.values()) if (u.s("_phone").equals(phone)) return u;
        return null;
    }

    static String shownName(Rec u) {
        return !u.s("user_true_name").isEmpty() ? u.s("user_true_name") : Misc.mask(u.s("_phone"));
    }

    static boolean signedToday(Rec u) {
        return Wire.today().equals(u.s("_signed"));
    }

    /** Points and experience; the grade "LS" (level, stars) follows the experience, 100 a star, 5 stars a level. */
    static void award(Rec u, int points, String why) {
        u.put("_points", u.i("_points") + points);
        u.put("empirical_value", u.i("empirical_value") + points);
        u.list("_log").add(0, new Rec("time", Wire.shown(System.currentTimeMillis()), "text", why, "value", points));
    }

    static Rec view(Rec u, boolean login) {
        int n = u.i("empirical_value") / 100;
        Rec v = u.pub().with("integral_value", "" + u.i("_points"), "grade", "" + Math.min(9, 1 + n / 5) + (1 + n % 5));
        if (login) {
            List<String> tags = new ArrayList<String>();
            if (!u.s("city_id").isEmpty()) tags.add("city_" + u.s("city_id"));
            if (!u.s("job_code").isEmpty()) tags.add("job_" + u.s("job_code"));
            return v.with("token", u.s("_token"), "push_tags", tags, "is_signed", signedToday(u) ? 1 : 0);
        }
        return v.with("next_grade_id", n + 2, "next_grade_empirical", (n + 1) * 100);
    }

    private static void checkCode(Store s, String phone, String type, String code) {
        String[] c = s.codes.get(phone + "/" + type);
        if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis()) throw Wire.fail("验证码错误或已过期");
        s.codes.remove(phone + "/" + type);
    }

    /** ID card number: 17 digits and a check character (GB 11643 weights). */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static boolean uploaded(Store s, String... names) {
        for (String n : names) if (n.isEmpty() || !s.files.containsKey(n)) return false;
        return true;
    }

    private static String fileName(String v) {
        return v.substring(v.lastIndexOf('/') + 1);
    }

    // ---- services ----

    static Object handle(Store s, Req r) {
        String svc = r.service;
        if (svc.equals("sendverifycode")) {
            String phone = r.need("phone_num"), type = r.s("type");
            if (!phone.matches("1\\d{10}")) throw Wire.fail("手机号码格式不正确");
            if (type.equals("2") && byPhone(s, phone) != null) throw Wire.fail("该手机号已注册");
            if (!type.equals("2") && byPhone(s, phone) == null) throw Wire.fail("该手机号未注册");
            String code = Wire.digits(6);
            s.codes.put(phone + "/" + type, new String[]{code, "" + (System.currentTimeMillis() + 600000)});
            s.lastCode.put(phone, code);
            s.outbox.add(new Rec("phone", phone, "text", "【车顾问】您的验证码是" + code + "，10分钟内有效。"));
            r.msg = "验证码已发送";
            return "";
        }
        if (svc.equals("apiregister")) {
            String phone = r.need("login_name"), pwd = r.s("login_pwd"), ref = r.s("recommended_uid");
            if (!phone.matches("1\\d{10}")) throw Wire.fail("手机号码格式不正确");
            if (byPhone(s, phone) != null) throw Wire.fail("该手机号已注册");
            if (!pwd.matches("[A-Za-z0-9]{6,16}")) throw Wire.fail("密码不符合6-16个英文字母数字规则");
            Rec referrer = ref.isEmpty() ? null : Store.find(new ArrayList<Rec>(s.users.values()), "referral_code", ref);
            if (!ref.isEmpty() && referrer == null) throw Wire.fail("推荐人不存在");
            checkCode(s, phone, "2", r.s("verify_code"));
            String id = "" + (100001 + s.users.size());
            Rec u = new Rec("user_id", id, "user_name", phone, "user_true_name", "", "referral_code", id, "head_pic", "",
                    "province_id", "", "province_name", "", "city_id", "", "city_name", "", "area_id", "", "area_name", "",
                    "bank_name", "", "bank_card_no", "", "job_code", "", "job_name", "", "identity_positive_image", "",
                    "identity_opposite_image", "", "webtoken", "", "push_alias", "u" + id, "drarono_user_id", id,
                    "agent_type", 1, "is_enable", 1, "sex", 0, "last_approval_status", 0, "empirical_value", 0,
                    "is_receive_clue", 1, "taoche_certification_state", 100, "taoche_business_is_enable", 1,
                    "_phone", phone, "_pwd", pwd, "_points", 0, "_coupon", new Rec("coupon_id", 1, "coupon_type", 1, "coupon_value", 200, "used", 0));
            s.users.put(id, u);
            award(u, 20, "注册奖励");
            if (referrer != null) {
                u.put("_referrer", referrer.s("user_id"));
                s.rewards.add(new Rec("order_id", "", "order_code", "推荐注册", "customer_name", Misc.mask(phone),
                        "create_time", Wire.shown(System.currentTimeMillis()), "commission", "50", "commission_source", 1,
                        "commission_status", "2", "source", 0, "_user", referrer.s("user_id"), "_referee", id));
            }
            r.msg = "注册成功";
            return id;
        }
        if (svc.equals("getreferrer")) {
            Rec u = Store.find(new ArrayList<Rec>(s.users.values()), "referral_code", r.need("recommended_uid"));
            if (u == null) throw Wire.fail("推荐人不存在");
            return new Rec("user_true_name", shownName(u));
        }
        if (svc.equals("apilogin")) {
            Rec u;
            if (!r.s("token").isEmpty()) {
                u = Store.find(new ArrayList<Rec>(s.users.values()), "_token", r.s("token"));
                if (u == null) throw Wire.fail("登录已失效，请重新登录");
                check(u);
            } else {
                u = byPhone(s, r.need("login_name"));
                if (u == null) throw Wire.fail("账号或密码错误");
                check(u);
                if (!r.s("verify_code").isEmpty()) {
                    checkCode(s, u.s("_phone"), "1", r.s("verify_code"));
                } else if (!u.s("_pwd").equals(r.s("login_pwd"))) {
                    u.put("_failed", u.i("_failed") + 1);
                    if (u.i("_failed") >= 5) {
                        u.put("is_enable", 0);
                        throw new Fail(-300, "密码连续错误5次，该账号已被禁用");
                    }
                    throw Wire.fail("账号或密码错误");
                }
                u.put("_failed", 0);
                u.put("_token", Wire.random(40));
            }
            r.msg = "登录成功";
            return view(u, true);
        }
        if (svc.equals("refreshstate")) return view(user(s, r), false);
        if (svc.equals("attendance")) {
            Rec u = user(s, r);
            if (signedToday(u)) throw new Fail(-302, "今天已经签到过了");
            u.put("_signed", Wire.today());
            award(u, 5, "每日签到");
            r.msg = "签到成功，积分+5";
            return "";
        }
        if (svc.equals("edituserinfo")) {
            Rec u = user(s, r);
            for (String k : new String[]{"province", "city", "area"}) {
                u.put(k + "_id", r.s(k + "_id"));
                u.put(k + "_name", Catalogue.cityName(s, r.s(k + "_id")));
            }
            r.msg = "地址已保存";
            return "";
        }
        if (svc.equals("setuserproperty")) {
            Rec u = user(s, r);
            Rec job = Store.find(s.dics.get("1"), "dic_code", r.s("property_value"));
            if (!r.s("property_type").equals("1") || job == null) throw Wire.fail("职业不存在");
            u.with("job_code", job.s("dic_code"), "job_name", job.s("dic_name"));
            r.msg = "职业已保存";
            return "";
        }
        if (svc.equals("usercertification")) {
            Rec u = user(s, r);
            return u.pick("user_id", "user_true_name", "identity_positive_image", "identity_opposite_image", "head_pic")
                    .with("identity_num", u.s("_identity_num"), "rejection_reason", u.s("_rejection"), "approval_status", u.i("_approval"));
        }
        if (svc.equals("uploadcredentials")) {
            Rec u = user(s, r);
            String name = r.s("user_true_name"), id = r.s("identity_num");
            String front = fileName(r.s("identity_positive_image")), back = fileName(r.s("identity_opposite_image")), head = fileName(r.s("head_pic"));
            for (String k : new String[]{"province_id", "city_id", "area_id"})
                if (!r.s(k).isEmpty() && !r.s(k).equals("0")) u.put(k, r.s(k));
            u.with("user_true_name", name, "_identity_num", id, "identity_positive_image", s.fileUrl(front),
                    "identity_opposite_image", s.fileUrl(back), "head_pic", s.fileUrl(head));
            String reason = name.length() < 2 ? "请填写真实姓名" : !validId(id) ? "身份证号码有误"
                    : !uploaded(s, front, back, head) ? "证件照片或头像未上传" : "";
            u.with("_approval", reason.isEmpty() ? 3 : 2, "last_approval_status", reason.isEmpty() ? 3 : 2, "_rejection", reason);
            if (reason.isEmpty())
                for (Rec w : s.rewards) if (w.s("_referee").equals(u.s("user_id"))) w.put("commission_status", "1");
            r.msg = "申请已提交";
            return "";
        }
        if (svc.equals("bindbankcard")) {
            Rec u = user(s, r);
            Rec bank = Store.find(s.banks, "bank_code", r.s("bank_code"));
            if (bank == null) throw Wire.fail("请选择银行");
            if (!r.s("bank_card_no").matches("\\d{12,19}")) throw Wire.fail("银行卡号有误");
            u.with("bank_name", bank.s("bank_name"), "bank_card_no", r.s("bank_card_no"));
            r.msg = "绑定成功";
            return "";
        }
        if (svc.equals("taochecertificatedetail")) {
            Rec u = user(s, r), c = u.get("_taoche") == null ? new Rec() : (Rec) u.get("_taoche");
            Rec out = new Rec("taoche_certification_state", u.i("taoche_certification_state"),
                    "taoche_business_is_enable", u.i("taoche_business_is_enable"));
            for (String k : new String[]{"cover", "level", "info", "photo"}) out.put("taoche_certificate_" + k, s.fileUrl(c.s(k)));
            return out.with("taoche_certificate_email", c.s("email"), "taoche_certificate_introduction", c.s("introduction"),
                    "taoche_certificate_rejectreason", c.s("reason"));
        }
        if (svc.equals("taochecertificate")) {
            Rec u = user(s, r), c = new Rec();
            for (String k : new String[]{"cover", "level", "info", "photo"}) c.put(k, fileName(r.s("taoche_certificate_" + k)));
            c.with("email", r.s("taoche_certificate_email"), "introduction", r.s("taoche_certificate_introduction"));
            String reason = u.i("_approval") != 3 ? "请先完成实名认证" : !c.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "邮箱格式有误"
                    : !uploaded(s, c.s("cover"), c.s("level"), c.s("info"), c.s("photo")) ? "认证照片未上传完整" : "";
            u.put("_taoche", c.with("reason", reason));
            u.with("taoche_certification_state", reason.isEmpty() ? 3 : 2, "taoche_business_is_enable", 1);
            r.msg = "申请已提交";
            return new Rec("taoche_certification_state", u.i("taoche_certification_state"));
        }
        if (svc.equals("autoprice.receiveon")) {
            Rec u = user(s, r);
            u.put("is_receive_clue", r.s("receive_on").equals("1") ? 1 : 0);
            r.msg = u.i("is_receive_clue") == 1 ? "已开启接单" : "已关闭接单";
            return "";
        }
        return null;
    }
}
