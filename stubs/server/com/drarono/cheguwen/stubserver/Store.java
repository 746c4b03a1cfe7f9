package com.drarono.cheguwen.stubserver;

import com.drarono.cheguwen.stubserver.Wire.Rec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in (test source root, not part of the app): its in-memory state. Accounts, orders, contacts,
 * answers and uploads are created by the app's calls; the car catalogue, used cars for sale, the clues the server
 * hands to advisers, the community questions, banks, dictionaries, ads and templates are seeded. The public
 * methods give tests and runs read access (copies).
 */
public final class Store {

    final String base;
    long seq = 1000;

    // accounts
    final Map<String, Rec> users = new LinkedHashMap<String, Rec>();
    final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone/type -> {code, expiry}
    final Map<String, String> lastCode = new HashMap<String, String>();
    final Map<String, Object[]> tokens = new HashMap<String, Object[]>(); // access token -> {username, expiry}
    final List<Rec> rewards = new ArrayList<Rec>(); // referral rewards (commission_source 1)
    final List<Rec> outbox = new ArrayList<Rec>(); // SMS the stand-in "sent"
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    // business
    final Map<String, Rec> orders = new LinkedHashMap<String, Rec>();
    final Map<Integer, Rec> clues = new LinkedHashMap<Integer, Rec>();
    final List<Rec> contacts = new ArrayList<Rec>();
    final List<Rec> schedules = new ArrayList<Rec>();
    final Map<Integer, Rec> asks = new LinkedHashMap<Integer, Rec>();
    final Set<String> follows = new HashSet<String>();

    // seeded catalogue and lists
    final List<Rec> cities = new ArrayList<Rec>(), brands = new ArrayList<Rec>(), makers = new ArrayList<Rec>(),
            series = new ArrayList<Rec>(), styles = new ArrayList<Rec>(), colors = new ArrayList<Rec>(),
            innerColors = new ArrayList<Rec>(), dealers = new ArrayList<Rec>(), usedCars = new ArrayList<Rec>(),
            banks = new ArrayList<Rec>(), ads = new ArrayList<Rec>();
    final Map<String, List<Rec>> dics = new HashMap<String, List<Rec>>();
    boolean noTemplates;

    Store(String base) {
        this.base = base;
        Catalogue.seed(this);
        Clues.seed(this);
        Community.seed(this);
        Misc.seed(this);
    }

    long next() {
        return ++seq;
    }

    String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : base + "/files/" + name;
    }

    static Rec find(List<Rec> l, String key, String value) {
        for (Rec r : l) if (r.s(key).equals(value)) return r;
        return null;
    }

    // ---- read access for tests and runs ----

    /** The last verify code "sent" to a phone (any type), or null. */
    public synchronized String verifyCode(String phone) {
        return lastCode.get(phone);
    }

    /** The user id of the account registered with a phone, or null. */
    public synchronized String userId(String phone) {
        for (Rec u : users.values()) if (u.s("_phone").equals(phone)) return u.s("user_id");
        return null;
    }

    /** An account as refreshstate shows it, plus the certification record, or null. */
    public synchronized Map<String, Object> user(String userId) {
        Rec u = users.get(userId);
        return u == null ? null : Accounts.view(u, false).with("approval_status", u.i("_approval"));
    }

    /** An order as orderinfo shows it (order_status, order_invoice_status, order_timeline...), or null. */
    public synchronized Map<String, Object> order(String orderId) {
        Rec o = orders.get(orderId);
        return o == null ? null : Orders.detail(this, o);
    }

    /** The ids of a user's orders, oldest first. */
    public synchronized List<String> orderIds(String userId) {
        List<String> l = new ArrayList<String>();
        for (Rec o : orders.values()) if (o.s("user_id").equals(userId)) l.add(o.s("order_id"));
        return l;
    }

    /** A clue (new-car 101-104, used-car 201-202, ...) with clues_status and the adviser it is assigned to (_owner). */
    public synchronized Map<String, Object> clue(int clueId) {
        Rec c = clues.get(clueId);
        return c == null ? null : new Rec().with("owner", c.s("_owner")).with("type", c.i("_type")).with("clue", c.pub());
    }

    /** Precondition set-up: the adviser's clue receiving on or off (what autoprice.receiveon sets). */
    public synchronized void receiveClues(String userId, boolean on) {
        users.get(userId).put("is_receive_clue", on ? 1 : 0);
    }

    /** Precondition set-up: a schedule of the adviser's at eventTime ("yyyy-MM-dd HH:mm"), as createschedule keeps it. */
    public synchronized void addSchedule(String userId, String eventTime, String title) {
        schedules.add(new Rec("scheduleid", (int) next(), "event_time", eventTime, "event_title", title, "intention_level", "1",
                "intention_level_name", Clues.LEVELS[1], "create_time", Wire.shown(System.currentTimeMillis()), "_user", userId));
    }

    /** A user's contacts as contactslist sends them. */
    public synchronized List<Map<String, Object>> contacts(String userId) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Rec c : contacts) if (c.s("_user").equals(userId)) l.add(c.pub());
        return l;
    }

    /** A community question with its answers and replies. */
    public synchronized Map<String, Object> question(int askId) {
        Rec a = asks.get(askId);
        return a == null ? null : a.pub().with("answer_list", Wire.pubAll(a.list("_answers")));
    }

    /** The SMS messages sent so far (phone, text). */
    public synchronized List<Map<String, Object>> sms() {
        return new ArrayList<Map<String, Object>>(Wire.pubAll(outbox));
    }

    /** Precondition for runs: the account's real-name certification passed, and its used-car one when asked. */
    public synchronized void certify(String userId, boolean usedCar) {
        Rec u = users.get(userId).with("_approval", 3, "last_approval_status", 3);
        if (u.s("_identity_num").isEmpty()) u.with("user_true_name", "张伟", "_identity_num", "11010519491231002X");
        if (usedCar) users.get(userId).with("taoche_certification_state", 3, "taoche_business_is_enable", 1);
    }

    /** Precondition set-up: the back office hands a clue to another adviser ("" = back to the pool). */
    public synchronized void handClue(int clueId, String userId) {
        clues.get(clueId).put("_owner", userId);
    }

    /** Precondition set-up: the clue comes without a phone number (clues_phone left out). */
    public synchronized void dropCluePhone(int clueId) {
        clues.get(clueId).remove("clues_phone");
    }

    /** Precondition set-up: no advertisements at all, for any city or platform. */
    public synchronized void dropAds() {
        ads.clear();
    }

    /** Precondition set-up: a bank card bound to the account (as bindbankcard binds one). */
    public synchronized void bindCard(String userId) {
        users.get(userId).with("bank_name", "招商银行", "bank_card_no", "6225880112345678");
    }

    /** Precondition set-up: the back office has no share templates (serverconfig sends an empty list). */
    public synchronized void dropTemplates() {
        noTemplates = true;
    }

    /** Precondition set-up: the account disabled on the server (what five wrong passwords in a row do). */
    public synchronized void disable(String userId) {
        users.get(userId).put("is_enable", 0);
    }

    /** Precondition set-up: a bank taken off the list the server offers. */
    public synchronized void dropBank(String code) {
        banks.remove(find(banks, "bank_code", code));
    }

    /** Precondition for runs: a mall order of the (then certified) account, paid and invoiced: status 5, commission not settled; its id. */
    public synchronized String invoicedMallOrder(String userId) {
        certify(userId, false);
        files.put("invoice.jpg", new byte[1]);
        String id = (String) call("createorder", userId, "source", "2", "car_style_id", "1011", "city_id", "2", "dealer_id", "111",
                "customer_name", "王先生", "customer_phone", "13800000000", "is_send_msg", "1");
        call("paymessage", userId, "order_id", id);
        call("uploadorderinvoice", userId, "order_id", id, "invoice_num", "12345678", "invoice_photo", "invoice.jpg");
        return id;
    }

    private Object call(String service, String userId, String... kv) {
        com.google.gson.JsonObject p = new com.google.gson.JsonObject();
        p.addProperty("user_id", userId);
        for (int i = 0; i < kv.length; i += 2) p.addProperty(kv[i], kv[i + 1]);
        return Orders.handle(this, new Wire.Req("x." + service, "1", p));
    }

    /** Precondition set-up: a contact of the adviser's (as updatecontacts adds one), to be picked as an order's customer. */
    public synchronized void addContact(String userId, String name, String phone) {
        Misc.upsertContact(this, users.get(userId), new Rec("contacts_id", "0", "contacts_name", name, "contacts_phone", phone,
                "contacts_spell", "", "contacts_source_id", 0, "clue_id", 0));
    }

    /** An uploaded file by the name the file server answered, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Precondition set-up: a clue's field as the back office may leave it (null = not sent). */
    public synchronized void setClue(int clueId, String key, Object value) {
        clues.get(clueId).put(key, value);
    }

    /** Precondition set-up: a city listed first, with its pinyin name (may be ""). */
    public synchronized void addCity(String cityId, String name, String pinyin) {
        cities.add(0, new Rec("city_id", cityId, "city_name", name, "city_cname", pinyin, "_shop", false));
    }

    /** Precondition set-up: n more cars for sale like car carId, under new ids (a list of several pages). */
    public synchronized void copyUsedCar(String carId, int n) {
        Rec car = find(usedCars, "taoche_ucar_id", carId);
        for (int i = 0; i < n; i++) {
            Rec copy = new Rec();
            copy.putAll(car);
            usedCars.add(copy.with("taoche_ucar_id", "" + next()));
        }
    }

    /** Precondition set-up: n more answers to a question like its first one (answers of several pages). */
    public synchronized void copyAnswer(int askId, int n) {
        List<Rec> answers = asks.get(askId).list("_answers");
        for (int i = 0; i < n; i++) answers.add(answers.get(0).pub().with("answer_id", (int) next()));
    }
}
