package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Rec;
import com.drarono.cheguwen.stubserver.Wire.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Backend stand-in (test source root, not part of the app): the car catalogue (cities, brands, makers, series,
 * styles, colours, dealers), the used cars for sale, the dictionaries (basedicinfo 1-4) and the bank list, with
 * the services that read them. City ids are the AreaIds of the app's region database (src/main/res/raw/dsadb).
 */
final class Catalogue {

    private Catalogue() {
    }

    static String price(double wan) {
        return String.format("%.2f", wan);
    }

    static void seed(Store s) {
        String[][] cities = {{"2", "北京", "beijing"}, {"832", "上海", "shanghai"}, {"2065", "广州", "guangzhou"},
                {"2088", "深圳", "shenzhen"}, {"2484", "成都", "chengdu"}};
        for (int i = 0; i < cities.length; i++)
            s.cities.add(new Rec("city_id", cities[i][0], "city_name", cities[i][1], "city_cname", cities[i][2], "_shop", i < 3));
        String[][] brands = {{"1", "奥迪", "aodi", "Audi"}, {"2", "宝马", "baoma", "BMW"}, {"3", "大众", "dazhong", "Volkswagen"},
                {"4", "丰田", "fengtian", "Toyota"}, {"5", "本田", "bentian", "Honda"}};
        for (String[] b : brands)
            s.brands.add(new Rec("mbrand_id", b[0], "mbrand_name", b[1], "mbrand_cname", b[2], "mbrand_ename", b[3],
                    "logo", s.base + "/img/brand" + b[0] + ".png"));
        String[][] makers = {{"11", "一汽-大众奥迪", "1"}, {"21", "华晨宝马", "2"}, {"31", "上汽大众", "3"}, {"32", "一汽-大众", "3"},
                {"41", "广汽丰田", "4"}, {"51", "东风本田", "5"}};
        for (String[] m : makers) s.makers.add(new Rec("brand_id", m[0], "brand_name", m[1], "_mbrand", m[2]));
        Object[][] series = {{"101", "奥迪A4L", "11", 32.18}, {"102", "奥迪Q5L", "11", 39.68}, {"201", "宝马3系", "21", 29.39},
                {"202", "宝马X1", "21", 28.69}, {"301", "帕萨特", "31", 18.59}, {"302", "迈腾", "32", 18.99},
                {"401", "凯美瑞", "41", 17.98}, {"501", "思域", "51", 12.99}};
        String[][] trims = {{"2024款", "豪华型", "0"}, {"2024款", "尊贵型", "3.2"}, {"2023款", "舒适型", "-1.5"}};
        for (Object[] se : series) {
            Rec maker = Store.find(s.makers, "brand_id", (String) se[2]);
            s.series.add(new Rec("serial_id", se[0], "serial_name", se[1], "serial_photo", s.base + "/img/serial" + se[0] + ".png",
                    "brand_id", se[2], "_mbrand", maker.s("_mbrand")));
            for (int k = 0; k < trims.length; k++) {
                double msrp = (Double) se[3] + Double.parseDouble(trims[k][2]);
                String id = se[0] + "" + (k + 1);
                int commission = (int) Math.round(msrp * 20);
                s.styles.add(new Rec("car_style_id", id, "car_style_name", se[1] + " " + trims[k][1],
                        "car_style_msrp", price(msrp), "car_style_logo", s.base + "/img/style" + id + ".png",
                        "car_style_year", trims[k][0], "discount_price", price(msrp * 0.92),
                        "discount_price_string", price(msrp * 0.92) + "万", "refer_price", price(msrp * 0.95) + "万",
                        "car_style_commission_string", "佣金" + commission + "元", "_serial", se[0], "_commission", commission));
            }
        }
        String[][] colors = {{"1", "珍珠白", "#F5F5F0"}, {"2", "曜石黑", "#1C1C1C"}, {"3", "星辰银", "#BFC1C2"}, {"4", "天际蓝", "#2A5CAA"}};
        for (String[] c : colors) s.colors.add(new Rec("color_id", c[0], "color_name", c[1], "rgb", c[2]));
        s.innerColors.add(new Rec("color_id", "11", "color_name", "黑色", "rgb", "#222222"));
        s.innerColors.add(new Rec("color_id", "12", "color_name", "米色", "rgb", "#D9C7A5"));
        for (int c = 0; c < s.cities.size(); c++)
            for (int b = 0; b < s.brands.size(); b++)
                for (int k = 1; k <= 2; k++) {
                    Rec city = s.cities.get(c), brand = s.brands.get(b);
                    String id = "" + (c + 1) + (b + 1) + k;
                    s.dealers.add(new Rec("dealer_id", id, "dealer_full_name", city.s("city_name") + brand.s("mbrand_name")
                            + (k == 1 ? "中心4S店" : "旗舰4S店"), "no_data", "", "sales_manager_name", k == 1 ? "王经理" : "李经理",
                            "dealer_phone", "400800" + id + "转80" + k, "stock_info", k == 1 ? "现车充足" : "需预订2周",
                            "_city", city.s("city_id"), "_mbrand", brand.s("mbrand_id"), "_colors", k == 1 ? "1,2,3,4" : "1,2", "_k", k));
                }
        Object[][] used = {
                {"5001", "2019款 奥迪A4L 40TFSI 时尚型", 18.80, "珍珠白", 4.2, 2019, "京诚二手车", "2", "1", "101", "1011"},
                {"5002", "2020款 宝马3系 325Li M运动套装", 22.50, "曜石黑", 3.1, 2020, "京诚二手车", "2", "2", "201", "2011"},
                {"5003", "2021款 帕萨特 330TSI 精英版", 14.60, "星辰银", 2.5, 2021, "沪通名车", "832", "3", "301", "3011"},
                {"5004", "2018款 凯美瑞 2.0G 豪华版", 12.30, "珍珠白", 6.8, 2018, "沪通名车", "832", "4", "401", "4011"},
                {"5005", "2022款 思域 240TURBO CVT", 9.80, "天际蓝", 1.2, 2022, "穗安车行", "2065", "5", "501", "5011"},
                {"5006", "2017款 奥迪Q5L 45TFSI 豪华型", 24.90, "曜石黑", 7.5, 2017, "鹏城二手车", "2088", "1", "102", "1021"},
                {"5007", "2020款 迈腾 330TSI 领先型", 15.20, "珍珠白", 3.9, 2020, "蓉城车市", "2484", "3", "302", "3021"},
                {"5008", "2016款 宝马X1 sDrive20Li", 13.50, "珍珠白", 8.6, 2016, "京诚二手车", "2", "2", "202", "2021"}};
        int year = Integer.parseInt(Wire.today().substring(0, 4));
        for (Object[] u : used) {
            Rec city = Store.find(s.cities, "city_id", (String) u[7]);
            int buy = (Integer) u[5];
            s.usedCars.add(new Rec("taoche_ucar_id", u[0], "taoche_car_full_name", u[1], "taoche_car_photo", s.base + "/img/ucar" + u[0] + ".png",
                    "taoche_car_price", price((Double) u[2]), "taoche_color_name", u[3], "taoche_driving_mileage", String.valueOf(u[4]),
                    "taoche_buy_car_year", "" + buy, "taoche_car_year", "" + buy, "taoche_car_age", "" + (year - buy),
                    "taoche_car_seller_name", u[6], "taoche_car_seller_phone_name", "1391111" + u[0],
                    "taoche_car_seller_phone_type", 1, "taoche_is_checked", buy >= 2019 ? 1 : 0,
                    "taoche_car_ucar_info_url", s.base + "/UsedCar/Detail?id=" + u[0], "commission", "" + (int) ((Double) u[2] * 50),
                    "city_id", Integer.parseInt((String) u[7]), "city_name", city.s("city_name"), "car_stlye_id", Integer.parseInt((String) u[10]),
                    "_mbrand", u[8], "_serial", u[9], "_price", u[2], "_mileage", u[4], "_age", (double) (year - buy)));
        }
        dic(s, "1", "1,销售顾问", "2,销售经理", "3,二手车经纪人", "4,市场专员", "5,其他");
        dic(s, "2", "1,5万以下,0,5", "2,5-10万,5,10", "3,10-15万,10,15", "4,15-20万,15,20", "5,20万以上,20,999");
        dic(s, "3", "1,1万公里以内,0,1", "2,1-3万公里,1,3", "3,3-6万公里,3,6", "4,6万公里以上,6,999");
        dic(s, "4", "1,1年以内,0,1", "2,1-3年,1,3", "3,3-5年,3,5", "4,5年以上,5,99");
        String[][] banks = {{"招商银行", "CMB"}, {"中国工商银行", "ICBC"}, {"中国建设银行", "CCB"}, {"中国农业银行", "ABC"}, {"中国银行", "BOC"}};
        for (String[] b : banks) s.banks.add(new Rec("bank_name", b[0], "bank_code", b[1]));
    }

    private static void dic(Store s, String type, String... rows) {
        List<Rec> l = new ArrayList<Rec>();
        for (String row : rows) {
            String[] f = row.split(",");
            Rec r = new Rec("dic_code", f[0], "dic_name", f[1]);
            if (f.length > 2) r.with("_lo", Double.parseDouble(f[2]), "_hi", Double.parseDouble(f[3]));
            l.add(r);
        }
        s.dics.put(type, l);
    }

    static Rec style(Store s, String id) {
        Rec st = Store.find(s.styles, "car_style_id", id);
        if (st == null) throw Wire.fail("车款不存在");
        return st;
    }

    static Rec serialOf(Store s, Rec style) {
        return Store.find(s.series, "serial_id", style.s("_serial"));
    }

    static Rec brandOf(Store s, Rec style) {
        return Store.find(s.brands, "mbrand_id", serialOf(s, style).s("_mbrand"));
    }

    static Rec color(Store s, String id) {
        Rec c = Store.find(s.colors, "color_id", id);
        return c != null ? c : Store.find(s.innerColors, "color_id", id);
    }

    static String cityName(Store s, String id) {
        Rec c = Store.find(s.cities, "city_id", id);
        return c == null ? "" : c.s("city_name");
    }

    /** A dealer as the pickers show it for one style: its price and pay types follow the style. */
    static Rec dealerFor(Rec d, Rec style) {
        double refer = Double.parseDouble(style.s("car_style_msrp")) * 0.95 + (d.i("_k") == 2 ? 0.3 : 0);
        List<Rec> pay = new ArrayList<Rec>();
        pay.add(new Rec("code", "DJ", "name", "定金", "amount", "2000"));
        pay.add(new Rec("code", "QK", "name", "全款", "amount", "" + Math.round(refer * 10000)));
        return d.pub().with("refer_price", price(refer), "product_id", Integer.parseInt(style.s("car_style_id")) * 10 + d.i("_k"),
                "product_name", "商城特惠 " + style.s("car_style_name"), "project_id", d.i("_k"), "pay_type_list", pay);
    }

    static List<Rec> dealers(Store s, String cityId, Rec style, String colorId) {
        List<Rec> l = new ArrayList<Rec>();
        String mbrand = serialOf(s, style).s("_mbrand");
        for (Rec d : s.dealers)
            if (d.s("_city").equals(cityId) && d.s("_mbrand").equals(mbrand)
                    && (colorId == null || ("," + d.s("_colors") + ",").contains("," + colorId + ",")))
                l.add(dealerFor(d, style));
        return l;
    }

    static boolean shopCity(Store s, String cityId) {
        Rec c = Store.find(s.cities, "city_id", cityId);
        return c != null && Boolean.TRUE.equals(c.get("_shop"));
    }

    static Object handle(Store s, Req r) {
        String svc = r.service;
        if (svc.equals("citylist")) {
            List<Rec> l = new ArrayList<Rec>();
            for (Rec c : s.cities) if (!r.s("source").equals("2") || Boolean.TRUE.equals(c.get("_shop"))) l.add(c.pub());
            return l;
        }
        if (svc.equals("masterbrandlist")) {
            boolean sold = r.s("source").equals("4") || (r.s("source").equals("2") ? shopCity(s, r.s("city_id"))
                    : Store.find(s.cities, "city_id", r.s("city_id")) != null);
            return sold ? Wire.pubAll(s.brands) : new ArrayList<Rec>();
        }
        if (svc.equals("carseriallist")) {
            List<Rec> groups = new ArrayList<Rec>();
            for (Rec m : s.makers) {
                if (!m.s("_mbrand").equals(r.s("mbrand_id"))) continue;
                Rec g = m.pub().with("mbrand_id", m.s("_mbrand"));
                for (Rec se : s.series) if (se.s("brand_id").equals(m.s("brand_id"))) g.list("serial_list").add(se.pub());
                groups.add(g);
            }
            return groups;
        }
        if (svc.equals("carstylelist")) {
            Rec out = new Rec("carserial_url", s.base + "/Serial/Preview?serial_id=" + r.s("serial_id") + "&userId={0}");
            List<Rec> years = out.list("cars_info");
            for (Rec st : s.styles) {
                if (!st.s("_serial").equals(r.s("serial_id"))) continue;
                Rec y = Store.find(years, "car_year_name", st.s("car_style_year"));
                if (y == null) years.add(y = new Rec("car_year_name", st.s("car_style_year")));
                y.list("style_list").add(st.pub());
            }
            return out;
        }
        if (svc.equals("dealerlistandcarcolor")) {
            Rec st = style(s, r.need("style_id"));
            return new Rec("car_color_list", Wire.pubAll(s.colors), "interior_color_list", Wire.pubAll(s.innerColors),
                    "dealer_list", dealers(s, r.s("city_id"), st, null));
        }
        if (svc.equals("carstyledetail")) {
            Rec st = style(s, r.need("style_id"));
            boolean shop = shopCity(s, r.s("city_id"));
            return new Rec("activity_content", shop ? "商城下单立享" + st.s("refer_price") + "，到店试驾送保养一次" : "",
                    "car_color_list", Wire.pubAll(s.colors), "dealer_list", shop ? dealers(s, r.s("city_id"), st, null) : new ArrayList<Rec>());
        }
        if (svc.equals("mall.dealerlist")) {
            Rec st = style(s, r.need("style_id"));
            return shopCity(s, r.s("city_id")) ? dealers(s, r.s("city_id"), st, r.s("color_id")) : new ArrayList<Rec>();
        }
        if (svc.equals("basedicinfo")) {
            List<Rec> l = s.dics.get(r.s("type"));
            if (l == null) throw Wire.fail("字典类型不存在");
            return Wire.pubAll(l);
        }
        if (svc.equals("getbanklist")) return Wire.pubAll(s.banks);
        if (svc.equals("taochesellinglist")) return selling(s, r);
        return null;
    }

    /** A dictionary row picked by code or by name ("0" / "" / unknown = no limit). */
    private static Rec bucket(Store s, String type, String v) {
        for (Rec d : s.dics.get(type)) if (d.s("dic_code").equals(v) || d.s("dic_name").equals(v)) return d;
        return null;
    }

    private static boolean in(Rec bucket, double v) {
        return bucket == null || (v >= bucket.d("_lo") && v < bucket.d("_hi"));
    }

    /** Used cars for sale matching a clue's wishes; the version field carries the sort (1 newest, 2 price up, 3 price down). */
    private static List<Rec> selling(Store s, Req r) {
        Rec price = bucket(s, "2", r.s("car_price")), age = bucket(s, "4", r.s("car_old")), mileage = bucket(s, "3", r.s("car_mileage"));
        String city = r.s("city_id"), mbrand = r.s("car_mbrand_id"), model = r.s("car_model_id");
        List<Rec> l = new ArrayList<Rec>();
        for (Rec u : s.usedCars) {
            if (!city.isEmpty() && !city.equals("0") && !u.s("city_id").equals(city)) continue;
            if (!mbrand.isEmpty() && !mbrand.equals("0") && !u.s("_mbrand").equals(mbrand)) continue;
            if (!model.isEmpty() && !model.equals("0") && !u.s("_serial").equals(model)) continue;
            if (in(price, u.d("_price")) && in(age, u.d("_age")) && in(mileage, u.d("_mileage"))) l.add(u);
        }
        final int sort = "2".equals(r.version) ? 1 : "3".equals(r.version) ? -1 : 0;
        Collections.sort(l, new Comparator<Rec>() {
            @Override
            public int compare(Rec a, Rec b) {
                return sort == 0 ? b.s("taoche_ucar_id").compareTo(a.s("taoche_ucar_id")) : sort * Double.compare(a.d("_price"), b.d("_price"));
            }
        });
        return Wire.pubAll(Wire.page(l, r.page(), r.pageSize()));
    }
}
