package com.altalix.smartlock.stub;

import com.altalix.smartlock.stub.LockServiceStub.Req;
import com.altalix.smartlock.stub.StubStore.NbAdmin;
import com.altalix.smartlock.stub.StubStore.NbLock;
import com.altalix.smartlock.stub.StubStore.NbPass;
import com.altalix.smartlock.stub.StubStore.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;
import java.util.Objects;

import static com.altalix.smartlock.stub.LockServiceStub.b;

/**
 * Stands in for the lock service's NB-IoT lock endpoints (:8282/nblock/Nblock/...).
 * Replies use envelope B: {"code":200,"msg":...,"data":...}.
 */
class NbApi {
    private final StubStore s;
    private final Gson gson = new Gson();

    NbApi(LockServiceStub server) {
        this.s = server.store;
    }

    Object handle(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (name) {
            case "bindLock":
                return bindLock(r);
            case "unLock":
                return unbindLock(r);
            case "adminList": {
                NbLock l = s.nbLock(r.get("nbid"));
                if (l == null) {
                    return b(15);
                }
                JsonArray rows = new JsonArray();
                for (NbAdmin ad : l.admins) {
                    JsonObject o = new JsonObject();
                    o.addProperty("nbaid", ad.nbaid);
                    o.addProperty("phone", ad.user.phone);
                    o.addProperty("uname", ad.user.uname);
                    o.addProperty("headurl", ad.user.headurl);
                    o.addProperty("type", ad.type);
                    rows.add(o);
                }
                return b(200, rows);
            }
            case "delAdmin":
                for (NbLock l : s.nbLocks) {
                    for (NbAdmin ad : l.admins) {
                        if (String.valueOf(ad.nbaid).equals(r.get("nbaid")) && ad.type != 0) {
                            l.admins.remove(ad);
                            return b(200);
                        }
                    }
                }
                return b(15);
            case "addLockAdmin":
                return addAdmin(r);
            case "getPassList": {
                if (s.user(r.get("token")) == null) {
                    return b(203);
                }
                NbLock l = s.nbLock(r.get("nid"));
                if (l == null) {
                    return b(20);
                }
                JsonArray rows = new JsonArray();
                for (NbPass p : l.passes) {
                    if (Objects.equals(p.type, r.get("type"))) {
                        rows.add(gson.toJsonTree(p));
                    }
                }
                return b(200, rows);
            }
            case "addPass":
                return addPass(r);
            case "delAllPass": {
                NbLock l = s.nbLock(r.get("nbid"));
                if (l == null) {
                    return b(15);
                }
                l.passes.removeIf(p -> Objects.equals(p.type, r.get("type")));
                return b(200);
            }
            case "passDetail": {
                NbPass p = pass(r.get("npid"));
                if (p == null) {
                    return b(15);
                }
                JsonObject o = new JsonObject();
                o.addProperty("pname", p.pname);
                o.addProperty("password", p.password);
                o.addProperty("crateTime", p.crateTime);
                o.addProperty("timeStr", p.timeStr);
                o.addProperty("isTemporary", p.isTemporary);
                return b(200, o);
            }
            case "updatePass": {
                NbPass p = pass(r.get("npid"));
                if (p == null) {
                    return b(15);
                }
                p.pname = r.get("newName");
                return b(200);
            }
            case "delPass": {
                NbLock l = s.nbLock(r.get("nbid"));
                NbPass p = pass(r.get("npid"));
                if (l == null || p == null || !l.passes.remove(p)) {
                    return b(15);
                }
                return b(200);
            }
            case "getDeviceHistory": {
                NbLock l = s.nbLock(r.get("deviceId"));
                if (l == null) {
                    return b(15);
                }
                JsonArray rows = new JsonArray();
                int size = r.getInt("pageSize", 100);
                int skip = r.getInt("pageNo", 0) * size; // pageNo counts from 0
                for (JsonObject e : l.events) {
                    JsonObject data = JsonParser.parseString(e.get("parameter").getAsString()).getAsJsonObject();
                    if (e.get("serviceId").getAsString().equals(r.get("serviceId")) && data.has(r.get("property"))
                            && skip-- <= 0 && rows.size() < size) {
                        rows.add(e);
                    }
                }
                return b(200, rows);
            }
            case "deviceDataChanged":
                return deviceDataChanged(r);
        }
        return null;
    }

    /**
     * The IoT platform's notice that a lock reported service data (an open, an alarm): kept,
     * newest first, as the rows getDeviceHistory answers with.
     */
    private String deviceDataChanged(Req r) {
        NbLock l = s.nbLock(r.get("deviceId"));
        if (l == null || r.get("serviceId") == null || r.get("data") == null) {
            return b(15);
        }
        JsonObject e = new JsonObject();
        e.addProperty("serviceId", r.get("serviceId"));
        e.addProperty("parameter", JsonParser.parseString(r.get("data")).getAsJsonObject().toString());
        e.addProperty("timestamp", StubStore.format("yyyy-MM-dd HH:mm:ss", r.getLong("eventTime", System.currentTimeMillis())));
        e.addProperty("username", l.owner.uname);
        l.events.add(0, e);
        return b(200);
    }

    /** The lock as a GetDevListModel row of the viewer's device list: a lock (etype 2) of kind 3. */
    static JsonObject deviceRow(NbLock l, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", viewer.uid);
        o.addProperty("eid", String.valueOf(l.nbid));
        o.addProperty("ename", "NB " + l.deviceId);
        o.addProperty("isadmin", "1");
        o.addProperty("eonline", 1);
        o.addProperty("owner", l.owner.phone);
        o.addProperty("fstatus", 1);
        o.addProperty("timeout", "0");
        o.addProperty("etype", 2);
        o.addProperty("standalone", 3);
        o.addProperty("qrcode", l.deviceId);
        o.addProperty("enumber", l.deviceId);
        o.addProperty("dayCount", String.valueOf((System.currentTimeMillis() - l.crateTime) / 86400000L));
        int opens = 0;
        for (JsonObject e : l.events) {
            opens += e.get("parameter").getAsString().contains("OpenList") ? 1 : 0;
        }
        o.addProperty("openCount", String.valueOf(opens));
        o.addProperty("electricity", 100);
        o.addProperty("id", l.nbid);
        return o;
    }

    /** 200 bound (or already ours), 201 no device id, 202 not a lock's 15-digit code or bound to someone else, 203 unknown token. */
    private String bindLock(Req r) {
        String deviceId = r.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return b(201);
        }
        User u = s.user(r.get("token"));
        if (u == null) {
            return b(203);
        }
        NbLock l = s.nbLock(deviceId);
        if (l != null) {
            return b(l.owner == u ? 200 : 202);
        }
        if (!deviceId.matches("\\d{15}")) {
            return b(202);
        }
        l = new NbLock();
        l.nbid = s.newId();
        l.deviceId = deviceId;
        l.owner = u;
        l.crateTime = System.currentTimeMillis();
        NbAdmin ad = new NbAdmin();
        ad.nbaid = s.newId();
        ad.user = u;
        ad.type = 0;
        l.admins.add(ad);
        s.nbLocks.add(l);
        return b(200);
    }

    /** The owner unbinds the lock, an added admin leaves it; 202 no lock, 203 unknown token, 205 no right. */
    private String unbindLock(Req r) {
        User u = s.user(r.get("token"));
        if (u == null) {
            return b(203);
        }
        NbLock l = s.nbLock(r.get("nbid"));
        if (l == null) {
            return b(202);
        }
        if (l.owner == u) {
            s.nbLocks.remove(l);
            return b(200);
        }
        for (Iterator<NbAdmin> it = l.admins.iterator(); it.hasNext(); ) {
            if (it.next().user == u) {
                it.remove();
                return b(200);
            }
        }
        return b(205);
    }

    /** 202 no lock, 205 caller not an admin, 203 phone not registered, 206 oneself, 204 already an admin. */
    private String addAdmin(Req r) {
        NbLock l = s.nbLock(r.get("nbid"));
        if (l == null) {
            return b(202);
        }
        User caller = s.user(r.get("token"));
        if (caller == null || admin(l, caller) == null) {
            return b(205);
        }
        User u = s.userByPhone(r.get("phone"));
        if (u == null) {
            return b(203);
        }
        if (u == caller) {
            return b(206);
        }
        if (admin(l, u) != null) {
            return b(204);
        }
        NbAdmin ad = new NbAdmin();
        ad.nbaid = s.newId();
        ad.user = u;
        ad.type = 1;
        l.admins.add(ad);
        return b(200);
    }

    static NbAdmin admin(NbLock l, User u) {
        for (NbAdmin ad : l.admins) {
            if (ad.user == u) {
                return ad;
            }
        }
        return null;
    }

    private String addPass(Req r) {
        if (s.user(r.get("token")) == null) {
            return b(203);
        }
        NbLock l = s.nbLock(r.get("nbid"));
        if (l == null) {
            return b(15);
        }
        NbPass p = new NbPass();
        p.npid = String.valueOf(s.newId());
        p.nbid = String.valueOf(l.nbid);
        p.type = r.get("type");
        p.pname = r.get("pname");
        p.password = r.get("pass");
        p.isTemporary = r.getInt("isTemporary", 0);
        p.timeStr = r.get("timeStr") == null || r.get("timeStr").isEmpty() ? "00000000" : r.get("timeStr");
        p.crateTime = System.currentTimeMillis();
        l.passes.add(p);
        return b(200);
    }

    private NbPass pass(String npid) {
        for (NbLock l : s.nbLocks) {
            for (NbPass p : l.passes) {
                if (p.npid.equals(npid)) {
                    return p;
                }
            }
        }
        return null;
    }
}
