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

    /** A clue (new-car 101-103, used-car 201-202, ...) with clues_status and the adviser it is assigned to (_owner). */
    public synchronized Map<String, Object> clue(int clueId) {
        Rec c = clues.get(clueId);
        return c == null ? null : new Rec().with("owner", c.s("_owner")).with("type", c.i("_type")).with("clue", c.pub());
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

    /** An uploaded file by the name the file server answered, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }
}
