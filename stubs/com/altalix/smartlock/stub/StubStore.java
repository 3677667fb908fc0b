package com.altalix.smartlock.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lock service's memory (stand-in for its database): accounts, SMS codes, devices with
 * their members, keys and history, NB locks, messages, feedback and uploads.
 */
class StubStore {
    static class User {
        int id;
        String uid;
        String ucode;
        String phone;
        String pwd;
        String uname;
        String headurl;
        String idcard;
        String tdo;
    }

    /** A box (etype 1) or lock (etype 2). */
    static class Device {
        int eid;
        String qrcode;
        int etype;
        int standalone;
        String ename;
        String myboxename;
        String pubkey;
        String adminPwd;
        String tokey;
        String province;
        String city;
        String district;
        User owner;
        Device box;
        Device lock;
        long boundAt;
        int pwdFails;
        long frozenUntil;
        List<Member> members = new ArrayList<>();
        List<CmdKey> keys = new ArrayList<>();
        List<Pass> passes = new ArrayList<>();
        List<JsonObject> history = new ArrayList<>();
    }

    /** A BT user (atype 9/8, list 0) or authorised user (atype 46/47, list 1) of a lock. */
    static class Member {
        String fid;
        String phone;
        String unickname;
        int list;
        int status; // 0 invited, 1 accepted
    }

    /** A command key (invoke.do atype 17/21/22/23). */
    static class CmdKey {
        int epid;
        String uid;
        String pwd;
        String pname;
        int pwdtype;
        long stardate;
        long enddate;
        String sendphone;
    }

    /** A stand-alone lock's key, card or fingerprint (newlock addPassword/passList). */
    static class Pass {
        String dplid;
        String uid;
        String eid;
        String pname;
        String password;
        String num;
        String status;
        String endTime;
        String passType;
    }

    static class BindTask {
        int taskid;
        User user;
        String qrcode;
        String pwd;
        String pubkey;
    }

    /** A message (alert) shown in the message list, with its replies. */
    static class Alert {
        JsonObject row;
        User to;
        List<JsonObject> replies = new ArrayList<>();
    }

    static class NbLock {
        int nbid;
        String deviceId;
        User owner;
        long crateTime;
        List<NbAdmin> admins = new ArrayList<>();
        List<NbPass> passes = new ArrayList<>();
        List<JsonObject> events = new ArrayList<>();
    }

    static class NbAdmin {
        int nbaid;
        User user;
        int type; // 0 main admin (who bound it), 1 added admin
    }

    /** Field names as NBCmsKeyDataModel / GetNbDetailListModel read them. */
    static class NbPass {
        String nbid;
        String type;
        String pname;
        String password;
        String npid;
        String timeStr;
        int isTemporary;
        long crateTime;
    }

    final SecureRandom random = new SecureRandom();
    int nextId = 1000;

    final List<User> users = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final List<Device> devices = new ArrayList<>();
    final Map<Integer, BindTask> tasks = new HashMap<>();
    /** uid + " " + a lock's QR code -> the box the user picked for that lock (atype 37). */
    final Map<String, Device> boxPicks = new HashMap<>();
    final List<Alert> alerts = new ArrayList<>();
    final List<NbLock> nbLocks = new ArrayList<>();
    final List<String[]> feedback = new ArrayList<>();
    final Map<String, Map<String, Integer>> noticeSwitches = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    final Map<String, String[]> payOrders = new HashMap<>();

    int newId() {
        return ++nextId;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** A user by uid, or by ucode (the token most screens send as "uid"). */
    User user(String key) {
        if (key == null) {
            return null;
        }
        for (User u : users) {
            if (key.equals(u.uid) || key.equals(u.ucode)) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : users) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** A device by eid, or by its QR code / bind flag. */
    Device device(String key) {
        if (key == null) {
            return null;
        }
        for (Device d : devices) {
            if (key.equals(String.valueOf(d.eid)) || key.equals(d.qrcode)) {
                return d;
            }
        }
        return null;
    }

    Member member(Device d, User u) {
        for (Member m : d.members) {
            if (u != null && u.phone != null && u.phone.equals(m.phone)) {
                return m;
            }
        }
        return null;
    }

    NbLock nbLock(String key) {
        for (NbLock l : nbLocks) {
            if (key != null && (key.equals(String.valueOf(l.nbid)) || key.equals(l.deviceId))) {
                return l;
            }
        }
        return null;
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** dateyear/datehour/createdate as the history and message rows carry them. */
    static void stamp(JsonObject row, long time) {
        row.addProperty("dateyear", format("yyyy-MM-dd", time));
        row.addProperty("datehour", format("HH:mm", time));
        row.addProperty("createdate", format("yyyy-MM-dd HH:mm:ss", time));
    }
}
