package com.altalix.smartlock.stub;

import com.altalix.smartlock.stub.LockServiceStub.Req;
import com.altalix.smartlock.stub.StubStore.Alert;
import com.altalix.smartlock.stub.StubStore.BindTask;
import com.altalix.smartlock.stub.StubStore.CmdKey;
import com.altalix.smartlock.stub.StubStore.Device;
import com.altalix.smartlock.stub.StubStore.Member;
import com.altalix.smartlock.stub.StubStore.Pass;
import com.altalix.smartlock.stub.StubStore.User;
import com.altalix.smartlock.util2.AesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.altalix.smartlock.stub.LockServiceStub.a;
import static com.altalix.smartlock.stub.LockServiceStub.data;

/**
 * Stands in for the lock service's ilock endpoints (/ilock/api/phone/invoke.do by atype,
 * register/login, /ilock/newlock/..., WeChat prepay id) and its file server (head pictures,
 * lock firmware). Replies use envelope A: {"data":{"result_code":14,...},"error_code":0}.
 */
class IlockApi {
    static final String HOST = "http://www.lockservice.example";
    static final String FIRMWARE_VERSION = "1.0.8";
    static final int MAX_ADMIN_TRIES = 3;
    static final long FREEZE_MILLIS = 30 * 60 * 1000L;

    private final StubStore s;
    private byte[] firmware;

    IlockApi(LockServiceStub server) {
        this.s = server.store;
    }

    Object handle(Req r) {
        String path = r.path;
        if (path.endsWith("/api/phone/invoke.do")) {
            return invoke(r);
        } else if (path.endsWith("/api/phone/register.do")) {
            return register(r);
        } else if (path.endsWith("/api/phone/otheregister.do")) {
            return otherRegister(r);
        } else if (path.endsWith("/api/phone/login.do")) {
            return login(r);
        } else if (path.endsWith("/api/phone/otherlogin.do")) {
            return otherLogin(r);
        } else if (path.endsWith("/api/phone/upheadTwo.do")) {
            User u = s.user(r.get("uid"));
            if (u == null) {
                return a(9);
            }
            u.headurl = r.get("imageurl");
            return a(14);
        } else if (path.endsWith("/api/admin/warn.do")) {
            return adminWarn(r);
        } else if (path.startsWith("/ilock/newlock/")) {
            return newLock(r, path.substring("/ilock/newlock/".length()));
        } else if (path.endsWith("/api/WeChat/getprepayid.do")) {
            return prepayId(r);
        } else if (path.endsWith("/api/cream/uploadpic.do")) {
            return uploadPicture(r);
        } else if (path.startsWith("/fileclient/pic/")) {
            return s.pictures.get(path.substring("/fileclient/pic/".length()));
        } else if (path.equals(firmwarePath())) {
            return firmware();
        }
        return null;
    }

    // ---- accounts ----

    private String register(Req r) {
        String phone = r.get("phone");
        if (!codeMatches(phone, r.get("vikey"))) {
            return a(10);
        }
        if (phone == null || s.userByPhone(phone) != null) {
            return a(11);
        }
        User u = newUser(phone, r.get("loginpword"), r.get("uname"), r.get("idcard"));
        JsonObject d = data(6);
        d.addProperty("ucode", u.ucode);
        return a(d);
    }

    /** WeChat sign-up: a new phone makes an account; a registered phone gets the WeChat id bound. */
    private String otherRegister(Req r) {
        String phone = r.get("phone");
        User u = s.userByPhone(phone);
        if (u == null) {
            if (phone == null) {
                return a(12);
            }
            if (!codeMatches(phone, r.get("vikey"))) {
                return a(8);
            }
            u = newUser(phone, r.get("loginpword"), r.get("uname"), r.get("idcard"));
        } else if (!u.pwd.equals(r.get("loginpword")) && !codeMatches(phone, r.get("vikey"))) {
            return a(8);
        }
        u.tdo = wechatId(r.get("tdo"));
        return a(loginData(u, 7));
    }

    /** Phone login: 7 with the account (as otheregister answers), 12 no such user, 8 wrong password. */
    private String login(Req r) {
        User u = s.userByPhone(r.get("phone"));
        if (u == null) {
            return a(12);
        }
        if (!u.pwd.equals(r.get("loginpword"))) {
            return a(8);
        }
        return a(loginData(u, 7));
    }

    /** WeChat login: 7 when the WeChat id is bound to an account, else 12 (sign up first). */
    private String otherLogin(Req r) {
        String id = wechatId(r.get("tdo"));
        for (User u : s.users) {
            if (id != null && id.equals(u.tdo)) {
                return a(loginData(u, 7));
            }
        }
        return a(12);
    }

    private User newUser(String phone, String pwd, String uname, String idcard) {
        User u = new User();
        u.id = s.newId();
        u.uid = String.valueOf(u.id);
        u.ucode = s.hex(16);
        u.phone = phone;
        u.pwd = pwd == null ? "" : pwd;
        u.uname = uname == null ? phone : uname;
        u.idcard = idcard;
        s.users.add(u);
        return u;
    }

    private JsonObject loginData(User u, int code) {
        JsonObject d = data(code);
        d.addProperty("uid", u.uid);
        d.addProperty("ucode", u.ucode);
        d.addProperty("headurl", u.headurl);
        d.addProperty("idcard", u.idcard);
        d.addProperty("phone", u.phone);
        d.addProperty("username", u.uname);
        d.addProperty("tdo", u.tdo);
        d.addProperty("id", u.id);
        return d;
    }

    /** The WeChat identity in a tdo: its unionid or openid when it is JSON, else the text. */
    private static String wechatId(String tdo) {
        if (tdo == null) {
            return null;
        }
        for (int i = 0; i < 3 && tdo.contains("%"); i++) {
            tdo = LockServiceStub.decode(tdo);
        }
        try {
            JsonObject o = JsonParser.parseString(tdo).getAsJsonObject();
            for (String k : new String[]{"unionid", "openid"}) {
                if (o.has(k) && !o.get(k).isJsonNull()) {
                    return o.get(k).getAsString();
                }
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return tdo;
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(s.smsCodes.get(phone));
    }

    private String sendSms(String phone) {
        if (phone == null) {
            return a(15);
        }
        String code = String.format("%06d", s.random.nextInt(1000000));
        s.smsCodes.put(phone, code);
        // The verification code is only printed to standard output and no text message is sent, so
        // the code has to be read from this log.
        System.out.println("[lock service] SMS to " + phone + ": verification code " + code);
        return a(25);
    }

    // ---- invoke.do ----

    private String invoke(Req r) {
        int atype = r.getInt("atype", -1);
        String phone = r.get("phone");
        switch (atype) {
            case 16:
                return sendSms(phone);
            case 19:
                return a(codeMatches(phone, r.get("vikey")) ? 14 : 10);
            case 49:
                return a(s.userByPhone(phone) != null ? 15 : 14);
            case 50:
                for (User x : s.users) {
                    if (r.get("idcard") != null && r.get("idcard").equals(x.idcard)) {
                        return a(15);
                    }
                }
                return a(14);
            case 18: {
                User x = s.userByPhone(phone);
                if (x == null) {
                    return a(15);
                }
                if (!codeMatches(phone, r.get("vikey"))) {
                    return a(10);
                }
                if (x.pwd.equals(r.get("password"))) {
                    return a(21);
                }
                x.pwd = r.get("password");
                return a(14);
            }
            case 7:
                if (r.get("ename") == null) {
                    return updateRegion(r);
                }
                break;
            case 65: {
                // NoticeActivity sends its device id in the uid slot; the switch is kept under it.
                Map<String, Integer> m = s.noticeSwitches.get(r.get("uid"));
                if (m == null) {
                    m = new HashMap<>();
                    s.noticeSwitches.put(r.get("uid"), m);
                }
                m.put(r.get("auth"), r.getInt("status", 0));
                return a(14);
            }
        }
        User u = s.user(r.get("uid"));
        if (u == null) {
            return a(9);
        }
        switch (atype) {
            case 33:
                u.uname = r.get("uname");
                return a(14);
            case 45:
                return changePhone(r, u);
            case 5: {
                JsonObject d = data(14);
                d.addProperty("evsi", FIRMWARE_VERSION);
                d.add("elist", deviceList(u));
                return a(d);
            }
            case 1:
                return bindBox(r, u);
            case 37:
                return bindLockToBox(r, u);
            case 2:
                return bindLockTask(r, u);
            case 38:
                return bindTaskStatus(r, u);
            case 57:
                return bindStandalone(r, u);
            case 34:
                return alertList(r, u);
            case 58: {
                Alert al = alert(r.get("wid"));
                if (al == null) {
                    return a(15);
                }
                JsonObject d = data(14);
                JsonArray rows = new JsonArray();
                for (JsonObject o : al.replies) {
                    rows.add(o);
                }
                d.add("result_data", rows);
                return a(d);
            }
            case 59:
                return addReply(r, u);
            case 35:
                s.feedback.add(new String[]{u.uid, r.get("title"), content(r)});
                System.out.println("[lock service] feedback from " + u.phone + ": " + r.get("title") + " / " + content(r));
                return a(14);
            case 164:
                return renameOrderPass(r, u);
        }
        Device d = s.device(r.get("eid"));
        if (d == null) {
            return a(atype == 6 ? 20 : 15);
        }
        switch (atype) {
            case 4:
                return boxDetail(d, u);
            case 6:
                return lockDetail(d, u);
            case 7:
            case 30:
                if (atype == 30 || d.etype == 1) {
                    d.myboxename = r.get("ename");
                }
                d.ename = r.get("ename");
                return a(14);
            case 8:
                return members(d, 0);
            case 47:
                return members(d, 1);
            case 9:
            case 46:
                return addMember(r, u, d, atype == 9 ? 0 : 1);
            case 10:
            case 11: {
                for (Iterator<Member> it = d.members.iterator(); it.hasNext(); ) {
                    Member m = it.next();
                    if (m.fid.equals(r.get("fid"))) {
                        if (atype == 10) {
                            it.remove();
                        } else {
                            m.unickname = r.get("unickname");
                        }
                        return a(14);
                    }
                }
                return a(15);
            }
            case 12:
                if (d.adminPwd != null && !d.adminPwd.equals(r.get("pwd"))) {
                    return a(10);
                }
                d.adminPwd = r.get("newpwd");
                return a(14);
            case 25:
                if (!codeMatches(phone, r.get("vikey"))) {
                    return a(10);
                }
                d.adminPwd = r.get("pwd");
                d.pwdFails = 0;
                d.frozenUntil = 0;
                return a(14);
            case 28:
                return checkAdmin(r, d);
            case 51: {
                long left = d.frozenUntil - System.currentTimeMillis();
                if (left > 0) {
                    JsonObject dd = data(19);
                    JsonObject rd = new JsonObject();
                    rd.addProperty("lockdate", (int) left); // milliseconds: the app shows ms / 1000 + 1 seconds
                    dd.add("result_data", rd);
                    return a(dd);
                }
                return a(14);
            }
            case 39:
                if (d.adminPwd == null || !d.adminPwd.equals(r.get("pwd"))) {
                    return a(15);
                }
                d.tokey = s.hex(8);
                JsonObject dd = data(14);
                dd.addProperty("tokey", d.tokey);
                return a(dd);
            case 31:
                return receiveOrDecline(r, u, d);
            case 14:
                return historyPage(r, d);
            case 17:
                return cmdKeys(d);
            case 21:
            case 22:
                return saveCmdKey(r, u, d, atype == 22);
            case 23:
                for (Iterator<CmdKey> it = d.keys.iterator(); it.hasNext(); ) {
                    if (String.valueOf(it.next().epid).equals(r.get("epid"))) {
                        it.remove();
                        return a(14);
                    }
                }
                return a(15);
            case 68:
                return lockVersion();
        }
        return a(15);
    }

    private String changePhone(Req r, User u) {
        String phone = r.get("phone");
        if (!codeMatches(phone, r.get("vikey")) && !codeMatches(r.get("oldPhone"), r.get("vikey"))) {
            return a(10);
        }
        User other = s.userByPhone(phone);
        if (phone == null || (other != null && other != u)) {
            return a(15);
        }
        for (Device d : s.devices) {
            for (Member m : d.members) {
                if (u.phone.equals(m.phone)) {
                    m.phone = phone;
                }
            }
        }
        u.phone = phone;
        return a(14);
    }

    // ---- devices ----

    private List<Device> devicesOf(User u) {
        List<Device> list = new ArrayList<>();
        for (Device d : s.devices) {
            if (d.owner == u || s.member(d, u) != null) {
                list.add(d);
            }
        }
        return list;
    }

    private JsonArray deviceList(User u) {
        JsonArray elist = new JsonArray();
        for (Device d : devicesOf(u)) {
            elist.add(deviceRow(d, u));
        }
        for (StubStore.NbLock l : s.nbLocks) {
            if (NbApi.admin(l, u) != null) {
                elist.add(NbApi.deviceRow(l, u));
            }
        }
        return elist;
    }

    /** A GetDevListModel row as the viewer sees it: isadmin "1" for the owner, fstatus 1 bound / 2 invited. */
    private JsonObject deviceRow(Device d, User viewer) {
        Member m = s.member(d, viewer);
        boolean own = d.owner == viewer;
        JsonObject o = new JsonObject();
        o.addProperty("uid", viewer.uid);
        o.addProperty("eid", String.valueOf(d.eid));
        o.addProperty("ename", d.ename);
        o.addProperty("pubkey", d.pubkey);
        o.addProperty("province", d.province);
        o.addProperty("city", d.city);
        o.addProperty("district", d.district);
        // an authorised user (list 1) is an admin of the lock too
        o.addProperty("isadmin", own || (m != null && m.list == 1) ? "1" : "0");
        o.addProperty("manualopenlock", 0);
        o.addProperty("eonline", 0); // 0 online, 1 offline
        o.addProperty("owner", d.owner.uid);
        o.addProperty("fstatus", own || (m != null && m.status == 1) ? 1 : 2);
        o.addProperty("timeout", "0");
        o.addProperty("etype", d.etype);
        o.addProperty("qrcode", d.qrcode);
        o.addProperty("dayCount", String.valueOf((System.currentTimeMillis() - d.boundAt) / 86400000L));
        o.addProperty("openCount", String.valueOf(d.history.size()));
        o.addProperty("enumber", d.qrcode);
        o.addProperty("myboxename", d.box != null ? d.box.ename : d.myboxename);
        o.addProperty("electricity", 100);
        o.addProperty("standalone", d.standalone);
        o.addProperty("id", d.eid);
        return o;
    }

    private Device newDevice(String qrcode, int etype, User owner) {
        Device d = new Device();
        d.eid = s.newId();
        d.qrcode = qrcode;
        d.etype = etype;
        d.ename = (etype == 1 ? "Box " : "Lock ") + d.eid;
        d.owner = owner;
        d.boundAt = System.currentTimeMillis();
        s.devices.add(d);
        return d;
    }

    /** A QR code of the form the scanner accepts: 28 characters starting with "01". */
    private static boolean validQr(String qr) {
        return qr != null && qr.length() == 28 && qr.startsWith("01");
    }

    private static boolean boxQr(String qr) {
        return qr.substring(2, 6).equals("1101");
    }

    private String bindBox(Req r, User u) {
        String qr = r.get("qrcode");
        if (!validQr(qr) || !boxQr(qr)) {
            return a(4);
        }
        Device d = s.device(qr);
        if (d == null) {
            newDevice(qr, 1, u);
            return a(14);
        }
        return a(d.owner == u ? 2 : 17);
    }

    /** Scan of a lock for a box: 14 new lock (set its admin password next), 205 yours, 204 another's, 206 box has a lock. */
    private String bindLockToBox(Req r, User u) {
        String qr = r.get("qrcode");
        if (!validQr(qr)) {
            return a(4);
        }
        if (boxQr(qr)) {
            return a(18);
        }
        Device box = s.device(r.get("eid"));
        if (box != null && box.lock != null && !qr.equals(box.lock.qrcode)) {
            return a(206);
        }
        if (box != null && box.etype == 1 && box.owner == u) {
            s.boxPicks.put(u.uid + " " + qr, box); // atype 2/38 bind the lock under it
        }
        Device lock = s.device(qr);
        if (lock == null) {
            return a(14);
        }
        return a(lock.owner == u ? 205 : 204);
    }

    private String bindLockTask(Req r, User u) {
        String qr = r.get("qrcode");
        if (qr == null) {
            return a(15);
        }
        Device lock = s.device(qr);
        if (lock != null && lock.owner != u) {
            // another account's lock: only with the token its admin-password check (atype 39) gave, once
            if (lock.tokey == null || !lock.tokey.equals(r.get("token"))) {
                return a(206);
            }
            lock.tokey = null;
        }
        BindTask t = new BindTask();
        t.taskid = s.newId();
        t.user = u;
        t.qrcode = qr;
        t.pwd = r.get("lockpsword");
        t.pubkey = r.get("eid");
        s.tasks.put(t.taskid, t);
        JsonObject d = data(14);
        d.addProperty("result_data", t.taskid);
        return a(d);
    }

    private String bindTaskStatus(Req r, User u) {
        BindTask t = s.tasks.remove(r.getInt("taskid", -1));
        if (t == null || t.user != u) {
            return a(15);
        }
        Device lock = s.device(t.qrcode);
        if (lock == null) {
            lock = newDevice(t.qrcode, 2, u);
        }
        lock.owner = u;
        lock.members.remove(s.member(lock, u));
        if (t.pwd != null) {
            lock.adminPwd = t.pwd;
        }
        if (t.pubkey != null) {
            lock.pubkey = t.pubkey;
        }
        lock.boundAt = System.currentTimeMillis();
        Device box = s.boxPicks.remove(u.uid + " " + t.qrcode);
        for (Device b : s.devices) {
            if (box == null && b.etype == 1 && b.owner == u && b.lock == null) {
                box = b; // no box picked (bound without the box list): the first free one
            }
        }
        if (box != null && s.devices.contains(box)) {
            if (lock.box != null) {
                lock.box.lock = null;
            }
            box.lock = lock;
            lock.box = box;
        }
        return a(14);
    }

    /** A stand-alone lock bound on the lock first; role "2": an invited user the lock has taken in accepts. */
    private String bindStandalone(Req r, User u) {
        String flag = r.get("qrcode");
        if (flag == null || flag.isEmpty()) {
            return a(15);
        }
        flag = BleLockStub.MADE.getOrDefault(flag, flag); // the app sends the lock's 20-character id
        Device d = s.device(flag);
        Member m = d == null ? null : s.member(d, u);
        if (m != null && "2".equals(r.get("role"))) {
            m.status = 1;
            return a(14);
        }
        if (d != null) {
            return a(2);
        }
        d = newDevice(flag, 2, u);
        d.owner = u;
        d.standalone = 1;
        d.pubkey = lockKey(flag);
        d.province = r.get("province");
        d.city = r.get("city");
        d.district = r.get("district");
        d.boundAt = System.currentTimeMillis();
        return a(14);
    }

    /** The key the app decrypts a device row's pubkey with (as NBLockFragment and DevFragment hold it). */
    static final String PUBKEY_KEY = "<PUBKEY_AES_KEY>";

    /** A stand-alone lock's own key (the factory's, see BleLockStub.factoryKey), encrypted for the app. */
    private static String lockKey(String qrCode) {
        try {
            return AesUtils.encrypt(PUBKEY_KEY, BleLockStub.factoryKey(qrCode));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String updateRegion(Req r) {
        Device d = s.device(r.get("eid"));
        if (d == null) {
            return a(15);
        }
        d.province = r.get("province");
        d.city = r.get("city");
        d.district = r.get("district");
        return a(0);
    }

    private String unbind(Device d, User u) {
        if (d.owner == u) {
            s.devices.remove(d);
            if (d.box != null) {
                d.box.lock = null;
            }
            if (d.lock != null) {
                d.lock.box = null;
            }
            return a(14);
        }
        Member m = s.member(d, u);
        if (m == null) {
            return a(15);
        }
        d.members.remove(m);
        return a(14);
    }

    private JsonObject boxRow(Device d, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("eid", d.eid);
        o.addProperty("enumber", d.qrcode);
        o.addProperty("ename", d.ename);
        o.addProperty("myboxename", d.myboxename);
        o.addProperty("etype", d.etype);
        o.addProperty("eonline", 0);
        o.addProperty("electricity", 100);
        o.addProperty("isadmin", d.owner == u ? 1 : 0);
        return o;
    }

    private String boxDetail(Device d, User u) {
        JsonObject data = data(14);
        data.add("equipment", boxRow(d, u));
        JsonArray child = new JsonArray();
        if (d.lock != null) {
            child.add(boxRow(d.lock, u));
        }
        data.add("childeq", child);
        return a(data);
    }

    private String lockDetail(Device d, User u) {
        JsonObject row = deviceRow(d, u);
        JsonObject eq = new JsonObject();
        for (String k : new String[]{"eid", "ename", "owner", "pubkey", "qrcode", "enumber", "myboxename",
                "isadmin", "manualopenlock", "electricity", "eonline", "etype", "fstatus"}) {
            if (row.has(k)) {
                eq.add(k, row.get(k));
            }
        }
        JsonObject community = new JsonObject();
        community.addProperty("status", 0);
        community.addProperty("community", "");
        eq.add("community", community);
        JsonObject data = data(14);
        data.add("equipment", eq);
        return a(data);
    }

    // ---- members ----

    private String members(Device d, int list) {
        JsonArray rows = new JsonArray();
        for (Member m : d.members) {
            if (m.list != list) {
                continue;
            }
            User x = s.userByPhone(m.phone);
            JsonObject o = new JsonObject();
            o.addProperty("uid", x == null ? null : x.uid);
            o.addProperty("fid", m.fid);
            o.addProperty("uname", x == null ? m.phone : x.uname);
            o.addProperty("phone", m.phone);
            o.addProperty("headurl", x == null ? null : x.headurl);
            o.addProperty("register", x == null ? 0 : 1);
            o.addProperty("status", m.status == 1 ? 0 : 1); // as the app reads it: 0 in use, 1 waiting to accept
            o.addProperty("unickname", m.unickname);
            rows.add(o);
        }
        JsonObject data = data(14);
        data.add("myfamily", rows);
        return a(data);
    }

    private String addMember(Req r, User u, Device d, int list) {
        String phone = r.get("phone");
        if (phone == null) {
            return a(15);
        }
        if (phone.equals(d.owner.phone)) {
            return a(list == 0 ? 22 : 15);
        }
        for (Member m : d.members) {
            if (phone.equals(m.phone)) {
                return a(15);
            }
        }
        Member m = new Member();
        m.fid = String.valueOf(s.newId());
        m.phone = phone;
        m.list = list;
        d.members.add(m);
        User x = s.userByPhone(phone);
        if (x != null) {
            JsonObject row = alertRow(d, u, 2, 5);
            row.addProperty("eqactionname", u.uname + " shared " + d.ename);
            addAlert(x, row);
        }
        return a(14);
    }

    /**
     * atype 31: status 1 accepts an invitation (answers the lock's qrcode and pubkey), 2 declines it.
     * Admin rights (list 1) are accepted with a new admin password, which the admin checks then take.
     */
    private String receiveOrDecline(Req r, User u, Device d) {
        Member m = s.member(d, u);
        if (m == null) {
            return a(15);
        }
        if (r.getInt("status", 0) == 1) {
            m.status = 1;
            if (m.list == 1 && r.get("pwd") != null) {
                d.adminPwd = r.get("pwd"); // an authorised user accepts with a new admin password
            }
            JsonObject data = data(14);
            data.addProperty("qrcode", d.qrcode);
            data.addProperty("pubkey", d.pubkey);
            return a(data);
        }
        d.members.remove(m);
        return a(14);
    }

    private String checkAdmin(Req r, Device d) {
        long now = System.currentTimeMillis();
        JsonObject result = new JsonObject();
        JsonObject data;
        if (d.frozenUntil > now) {
            data = data(19);
            result.addProperty("authtime", (int) (d.frozenUntil - now));
        } else if (d.adminPwd != null && d.adminPwd.equals(r.get("pwd"))) {
            d.pwdFails = 0;
            return a(14);
        } else if (++d.pwdFails >= MAX_ADMIN_TRIES) {
            d.pwdFails = 0;
            d.frozenUntil = now + FREEZE_MILLIS;
            data = data(19);
            result.addProperty("authtime", (int) FREEZE_MILLIS);
        } else {
            data = data(15);
            result.addProperty("count", MAX_ADMIN_TRIES - d.pwdFails);
        }
        data.add("result_data", result);
        return a(data);
    }

    // ---- command keys (atype 17/21/22/23) ----

    private String cmdKeys(Device d) {
        JsonArray rows = new JsonArray();
        long now = System.currentTimeMillis();
        for (CmdKey k : d.keys) {
            JsonObject o = new JsonObject();
            o.addProperty("uid", k.uid);
            o.addProperty("eid", d.eid);
            o.addProperty("epid", k.epid);
            o.addProperty("pname", k.pname);
            o.addProperty("pwd", k.pwd);
            o.addProperty("pwdtype", k.pwdtype);
            o.addProperty("stardate", k.stardate);
            o.addProperty("enddate", k.enddate);
            o.addProperty("sendphone", k.sendphone);
            o.addProperty("status", k.enddate > 0 && k.enddate < now ? 3 : k.stardate > now ? 2 : 0); // expired, not yet, in effect
            o.addProperty("timeType", k.enddate > 0 ? "1" : "0");
            o.addProperty("timeOut", String.valueOf(k.enddate));
            rows.add(o);
        }
        JsonObject data = data(14);
        data.addProperty("curpage", 1);
        data.addProperty("pagecount", 1);
        data.add("elist", rows);
        return a(data);
    }

    private String saveCmdKey(Req r, User u, Device d, boolean update) {
        CmdKey k = null;
        for (CmdKey x : d.keys) {
            if (update && String.valueOf(x.epid).equals(r.get("epid"))) {
                k = x;
            } else if (r.get("pwd") != null && r.get("pwd").equals(x.pwd)) {
                return a(202);
            }
        }
        if (k == null) {
            if (update) {
                return a(15);
            }
            k = new CmdKey();
            k.epid = s.newId();
            k.uid = u.uid;
            k.sendphone = r.get("sendphone");
            d.keys.add(k);
        }
        k.pwd = r.get("pwd");
        k.pname = r.get("pname");
        k.pwdtype = r.getInt("pwdtype", 0);
        k.stardate = r.getLong("stardate", 0);
        k.enddate = r.getLong("enddate", 0);
        return a(14);
    }

    // ---- history ----

    private String historyPage(Req r, Device d) {
        // Newest first, in pages of 20: LockHisActivity asks for the next page (and moves its
        // dateyear back 4 days) on each pull up, so the page alone picks the rows.
        List<JsonObject> rows = new ArrayList<>();
        for (int i = d.history.size() - 1; i >= 0; i--) {
            rows.add(d.history.get(i));
        }
        return page(r, rows);
    }

    /** Page {@code curpage} of the rows, 20 a page, with curpage and pagecount. */
    private String page(Req r, List<JsonObject> rows) {
        int size = 20;
        int page = Math.max(1, r.getInt("curpage", 1));
        JsonArray elist = new JsonArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            elist.add(rows.get(i));
        }
        JsonObject data = data(14);
        data.addProperty("curpage", page);
        data.addProperty("pagecount", Math.max(1, (rows.size() + size - 1) / size));
        data.add("elist", elist);
        return a(data);
    }

    private static final String[] ACTION_NAMES = {"password", "bluetooth", "", "", "card", "fingerprint", "", "app"};

    /** Rows uploaded by the app: [{"openUid","number","type","time"}] as read from the lock. */
    private String uploadHistory(Req r, User u, Device d) {
        JsonArray list;
        try {
            list = JsonParser.parseString(r.text()).getAsJsonArray();
        } catch (RuntimeException e) {
            return a(15);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject();
            long time = readDate("yyMMddHHmm", recordTime(in.has("time") ? in.get("time").getAsString() : null));
            if (time < 0) {
                return a(15);
            }
            int type = 0;
            try {
                type = Integer.parseInt(in.get("type").getAsString(), 16);
            } catch (RuntimeException ex) {
                // unknown type stays 0
            }
            String number = in.has("number") ? in.get("number").getAsString() : "";
            User opener = in.has("openUid") ? s.user(in.get("openUid").getAsString()) : null;
            JsonObject o = new JsonObject();
            o.addProperty("eid", String.valueOf(d.eid));
            o.addProperty("eqaction", type);
            String name = type < ACTION_NAMES.length ? ACTION_NAMES[type] : "";
            o.addProperty("eqactionname", name + "(" + number + ")");
            o.addProperty("eqactioname", name + "(" + number + ")");
            o.addProperty("uid", opener == null ? u.uid : opener.uid);
            o.addProperty("uname", opener == null ? u.uname : opener.uname);
            o.addProperty("phone", opener == null ? u.phone : opener.phone);
            o.addProperty("ename", d.ename);
            o.addProperty("wid", String.valueOf(s.newId()));
            o.addProperty("wtype", 0);
            StubStore.stamp(o, time);
            rows.add(o);
        }
        d.history.addAll(rows);
        d.history.sort(Comparator.comparing(o -> o.get("createdate").getAsString())); // oldest first, as opened
        return a(14);
    }

    /**
     * A record's time as AloneLockHisActivity sends it: the lock's yyMMddHH and its minute, each
     * read as a number ("2406151030", minute 5: "240615105"); as yyMMddHHmm, or null.
     */
    private static String recordTime(String time) {
        if (time == null || !time.matches("\\d{9,10}")) {
            return null;
        }
        return time.substring(0, 8) + (time.length() == 9 ? "0" : "") + time.substring(8);
    }

    /** The time in the pattern, read strictly (the whole text, no rolled-over fields), or -1. */
    private static long readDate(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = text == null ? null : format.parse(text, pos);
        return date == null || pos.getIndex() != text.length() ? -1 : date.getTime();
    }

    // ---- messages ----

    private JsonObject alertRow(Device d, User from, int etype, int eqaction) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", from.uid);
        o.addProperty("eid", String.valueOf(d.eid));
        o.addProperty("wid", String.valueOf(s.newId()));
        o.addProperty("wtype", 0);
        o.addProperty("eqaction", eqaction);
        o.addProperty("uname", from.uname);
        o.addProperty("phone", from.phone);
        o.addProperty("ename", d.ename);
        o.addProperty("etype", etype);
        o.addProperty("msgcount", 0);
        o.addProperty("taskstatus", 0);
        StubStore.stamp(o, System.currentTimeMillis());
        return o;
    }

    private void addAlert(User to, JsonObject row) {
        Alert al = new Alert();
        al.row = row;
        al.to = to;
        s.alerts.add(al);
    }

    /**
     * The service's admin side (property office) raising a warning on a device: wtype (3 tamper
     * alarm, 4 fault, 8 notice...), msg, phone (the office's number) and apartment; every user of
     * the device gets it as a message with task status 0 (to deal with).
     */
    private String adminWarn(Req r) {
        Device d = s.device(r.get("eid"));
        if (d == null) {
            return a(15);
        }
        List<User> to = new ArrayList<>();
        to.add(d.owner);
        for (Member m : d.members) {
            User x = s.userByPhone(m.phone);
            if (x != null && m.status == 1) {
                to.add(x);
            }
        }
        for (User x : to) {
            JsonObject row = alertRow(d, d.owner, d.etype, 0);
            row.addProperty("wtype", r.getInt("wtype", 0));
            row.addProperty("eqactionname", r.get("msg"));
            row.addProperty("phone", r.get("phone"));
            row.addProperty("apartmentnumber", r.get("apartment"));
            addAlert(x, row);
        }
        return a(14);
    }

    private Alert alert(String wid) {
        for (Alert al : s.alerts) {
            if (al.row.get("wid").getAsString().equals(wid)) {
                return al;
            }
        }
        return null;
    }

    private String alertList(Req r, User u) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = s.alerts.size() - 1; i >= 0; i--) {
            Alert al = s.alerts.get(i);
            if (al.to == u) {
                al.row.addProperty("msgcount", al.replies.size());
                rows.add(al.row);
            }
        }
        return page(r, rows);
    }

    private String addReply(Req r, User u) {
        Alert al = alert(r.get("ewid"));
        if (al == null) {
            return a(15);
        }
        JsonObject o = new JsonObject();
        o.addProperty("wmid", String.valueOf(s.newId()));
        o.addProperty("wid", r.get("ewid"));
        o.addProperty("tag", 0);
        o.addProperty("sendutype", "2");
        o.addProperty("senduid", u.uid);
        o.addProperty("senduname", u.uname);
        o.addProperty("headurl", u.headurl);
        o.addProperty("msg", content(r));
        o.addProperty("createdate", System.currentTimeMillis());
        al.replies.add(o);
        return a(14);
    }

    /** The free text of postWithContent: a "content" form field, or the raw body. */
    private static String content(Req r) {
        if (r.get("content") != null) {
            return r.get("content");
        }
        if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
            return null;
        }
        return r.text();
    }

    // ---- /ilock/newlock/ (stand-alone locks) ----

    private Object newLock(Req r, String name) {
        User u = s.user(r.get("uid"));
        if (u == null) {
            return a(9);
        }
        if (name.equals("lockList.do")) {
            JsonObject data = data(14);
            JsonArray elist = new JsonArray();
            for (int boxes = 0; boxes < 2; boxes++) { // locks first: the lock tab shows the first row
                for (JsonElement row : deviceList(u)) {
                    if ((row.getAsJsonObject().get("etype").getAsInt() == 1) == (boxes == 1)) {
                        elist.add(row);
                    }
                }
            }
            data.add("elist", elist);
            return a(data);
        }
        if (name.equals("changeName.do") || name.equals("delPass.do")) {
            for (Device d : devicesOf(u)) {
                for (Pass p : d.passes) {
                    if (p.dplid.equals(r.get("dplid")) || p.num != null && p.num.equals(r.get("dplid"))) {
                        if (name.equals("delPass.do")) {
                            d.passes.remove(p);
                        } else {
                            p.pname = r.get("name");
                        }
                        return a(14);
                    }
                }
            }
            return a(15);
        }
        Device d = s.device(r.get("eid"));
        if (d == null) {
            return a(15);
        }
        switch (name) {
            case "getHistory.do": {
                JsonArray elist = new JsonArray();
                for (int i = d.history.size() - 1; i >= 0; i--) {
                    elist.add(d.history.get(i));
                }
                JsonObject data = data(14);
                data.addProperty("pagecount", 1);
                data.add("elist", elist);
                return a(data);
            }
            case "upHistory.do":
                return uploadHistory(r, u, d);
            case "unBind.do":
                return unbind(d, u);
            case "addPassword.do": {
                if (passEnd(r.get("endTime")) < 0) {
                    return a(15);
                }
                Pass p = new Pass();
                p.dplid = String.valueOf(s.newId());
                p.uid = u.uid;
                p.eid = String.valueOf(d.eid);
                p.pname = r.get("pname");
                p.password = r.get("password");
                p.num = r.get("num");
                p.status = r.get("status");
                p.endTime = r.get("endTime");
                p.passType = r.get("passType");
                d.passes.add(p);
                return a(14);
            }
            case "passList.do": {
                JsonArray elist = new JsonArray();
                for (Pass p : d.passes) {
                    if (p.passType != null && p.passType.equals(r.get("passType"))) {
                        elist.add(passRow(p, d));
                    }
                }
                JsonObject data = data(14);
                data.add("elist", elist);
                return a(data);
            }
        }
        return null;
    }

    /**
     * A pass's end as the app sends it: "2031-06-18 20:59" (the time picker's text), or
     * RequestBuilder's "19780101010100" for none. 0 for none, -1 when it cannot be read.
     */
    private static long passEnd(String end) {
        return end == null || end.equals("19780101010100") ? 0 : readDate("yyyy-MM-dd HH:mm", end);
    }

    /** A CmdKeyListModel / FingerprintlistModel row; timeOut in milliseconds, timeType "0" = no expiry. */
    private static JsonObject passRow(Pass p, Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", p.uid);
        o.addProperty("dplid", p.dplid);
        o.addProperty("eid", d.eid);
        o.addProperty("pname", p.pname);
        o.addProperty("fingerName", p.pname);
        o.addProperty("orderNumber", p.num);
        o.addProperty("orderName", p.pname);
        long end = passEnd(p.endTime);
        o.addProperty("timeType", end > 0 ? "1" : "0");
        o.addProperty("timeOut", String.valueOf(end));
        return o;
    }

    /** atype 164: renames the key, card or fingerprint with this order number on the user's locks. */
    private String renameOrderPass(Req r, User u) {
        for (Device d : devicesOf(u)) {
            for (Pass p : d.passes) {
                if (p.num != null && p.num.equals(r.get("orderNumber"))
                        && (r.get("passType") == null || r.get("passType").equals(p.passType) || "1".equals(r.get("passType")))) {
                    p.pname = r.get("name");
                    return a(14);
                }
            }
        }
        return a(15);
    }

    // ---- firmware, pictures, payment ----

    private String firmwarePath() {
        return "/ilock/firmware/lock_" + FIRMWARE_VERSION + ".bin";
    }

    /** The firmware image served for download: bytes generated once from the version. */
    private byte[] firmware() {
        if (firmware == null) {
            firmware = new byte[20 * 1024];
            // The image is 20 KiB of pseudo-random bytes seeded from the version string's hash,
            // not a firmware build. It comes out the same on every run, so the MD5 that
            // lockVersion reports stays stable.
            new Random(FIRMWARE_VERSION.hashCode()).nextBytes(firmware);
        }
        return firmware;
    }

    private String lockVersion() {
        JsonObject v = new JsonObject();
        v.addProperty("version", FIRMWARE_VERSION);
        v.addProperty("url", HOST + firmwarePath());
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(firmware())) {
                sb.append(String.format("%02x", b));
            }
            v.addProperty("md5", sb.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        JsonObject data = data(14);
        data.add("result_data", v);
        return a(data);
    }

    /** Envelope C: {"result_code":0,"result_data":"<url>"}; the picture is then served at that url. */
    private String uploadPicture(Req r) {
        User u = s.user(r.get("uid"));
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("result_code", 9);
            return o.toString();
        }
        String name = u.uid + "_" + s.newId() + ".jpg";
        s.pictures.put(name, filePart(r));
        o.addProperty("result_code", 0);
        o.addProperty("result_data", HOST + "/fileclient/pic/" + name);
        return o.toString();
    }

    /** The bytes of the first file part of a multipart body, or the whole body. */
    private static byte[] filePart(Req r) {
        String ct = r.contentType;
        if (ct == null || !ct.contains("boundary=")) {
            return r.body;
        }
        String latin = new String(r.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        int part = latin.indexOf("filename=");
        if (part < 0) {
            return r.body;
        }
        int start = latin.indexOf("\r\n\r\n", part) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return r.body;
        }
        return latin.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A prepay order for WeChat Pay; the order stays unpaid here. */
    private String prepayId(Req r) {
        User u = s.user(r.get("ucode"));
        if (u == null) {
            return a(9);
        }
        if (r.get("money") == null) {
            JsonObject data = data(15);
            data.addProperty("result_msg", "no amount");
            return a(data);
        }
        // No order is placed with WeChat Pay here. The prepay id is made locally as "wx" plus
        // random hex, so WeChat does not know it, and the payment the app starts with it cannot
        // complete.
        String prepayid = "wx" + s.hex(14);
        s.payOrders.put(prepayid, new String[]{u.uid, r.get("money"), r.get("eid"), "unpaid"});
        JsonObject pay = new JsonObject();
        pay.addProperty("prepayid", prepayid);
        pay.addProperty("noncestr", s.hex(16));
        pay.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is random hex. WeChat Pay computes it from the payment parameters and the
        // merchant key, so WeChat's check of this sign fails.
        pay.addProperty("sign", s.hex(16).toUpperCase());
        JsonObject data = data(14);
        data.add("result_data", pay);
        data.addProperty("result_msg", "");
        return a(data);
    }
}
