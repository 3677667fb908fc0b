package com.altalix.smartlock.stub;

import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.StringUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the BLE lock (a device). Plain Java: this class is the lock itself, the frames it
 * answers and the state it keeps; the Robolectric Bluetooth wiring (scan callback, GATT service
 * ffe0/ffe1, notifications) is in src/test/java/com/altalix/smartlock/BleLockTestSupport.java,
 * because Robolectric is on the test class path only.
 * <p>
 * Every command the app writes is a head (three bytes, a Constants value such as OPEN_CODE) and a
 * body; {@link #answer(byte[])} looks the head up in the table {@link #on(String, Frame)} fills
 * and returns the reply frames, computed from the body and the state. A reply to a command
 * AAxx0F is the status frame "AA" + result + "02" + xx + two bytes (see {@link #status}); an
 * accepted one begins with Constants.HEADER_RESULT. To add a frame: {@code lock.on(head, f -> ...)}.
 */
public class BleLockStub {

    /** One command the lock knows: the whole frame (upper-case hex) in, reply frames (hex) out. */
    public interface Frame {
        List<String> answer(String frame);
    }

    /** The QR code printed on the lock (28 characters, "01" + 20-character code + 6). */
    public final String qrCode;
    /** The Bluetooth address the lock advertises from. */
    public final String address;
    /** The key of the open and setting commands: StringUtils.deriveKey of the QR code's middle. */
    public final String aesKey;
    /** The key of the password and unbind commands (the app keeps it under Constants.pubKeyKey). */
    public String pubKey;
    public String name = "Lock";
    /** Battery percent and hardware version ("14" or "15") that the lock info frame reports. */
    public int battery = 80;
    public String version = "14";
    public int rssi = -50;
    /** Firmware bytes the lock asks for in an upgrade, 16 at a time. */
    public int firmwareSize = 64;
    /** The lock drops a link idle this long (no writes), as battery locks do; 0 keeps it. */
    public long idleMillis;

    /** Users the lock lets in, as the app writes them (uid in hex, ten digits); the first is the admin. */
    public final Set<String> users = new LinkedHashSet<>();
    /** Passwords, fingerprints and cards by the number the lock gave them. */
    public final Map<Integer, String> passwords = new TreeMap<>();
    public final Map<Integer, String> fingerprints = new TreeMap<>();
    public final Map<Integer, String> cards = new TreeMap<>();
    /** Open records, each a whole history frame (Constants.HEADER_HISTORY ...). */
    public final List<String> history = new ArrayList<>();
    /** Every frame the app wrote, in upper-case hex. */
    public final List<String> written = Collections.synchronizedList(new ArrayList<String>());
    /** Successful opens. */
    public int opened;

    private final Map<String, Frame> frames = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String nonce;
    private int historySent = -1;
    private int upgradeOffset;

    /** The QR codes of the locks made in this run by their 20-character id: the maker's record, which the service knows. */
    static final Map<String, String> MADE = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /** A lock with this QR code, e.g. "0111110000000000000001123456" (the code's hex digits are matched case-sensitively). */
    public BleLockStub(String qrCode) {
        this.qrCode = qrCode;
        MADE.put(qrCode.substring(2, 22), qrCode);
        String code = qrCode.substring(2, 22).toUpperCase();
        this.address = "C0:" + code.substring(10, 12) + ":" + code.substring(12, 14) + ":"
                + code.substring(14, 16) + ":" + code.substring(16, 18) + ":" + code.substring(18, 20);
        this.aesKey = StringUtils.deriveKey(qrCode.substring(2, qrCode.length() - 6));
        this.pubKey = factoryKey(qrCode);
        on(Constants.OPEN_CODE, this::openRequest);
        on(Constants.OPEN_PREFIX, this::openResponse);
        on(Constants.OPEN_PREFIX_ALT, this::openResponse);
        on(Constants.SETTING_CODE, this::lockInfo);
        on(Constants.ADD_CODE, this::bind);
        on(Constants.CMD_UNBIND, this::unbind);
        on(Constants.addKeyCmdHead, this::addPassword);
        on(Constants.CMD_DELETE_KEY, this::deletePassword);
        on(Constants.cmdFingerCreate, f -> enrol(fingerprints, Constants.TAG_FINGERPRINT_CREATE, f));
        on(Constants.deleteFingerPrefix, f -> delete(fingerprints, Constants.TAG_FINGERPRINT_DELETE, f));
        on(Constants.CMD_HEAD, f -> enrol(cards, Constants.TAG_FINGERPRINT_ENROLL, f));
        on(Constants.CMD_DELETE_CARD, f -> delete(cards, Constants.TAG_FINGERPRINT_DELETE_ALT, f));
        on(Constants.HEADER_HISTORY, this::historyRecords);
        on(Constants.HEADER_PREFIX, f -> upgradeRequest(0));
        on(Constants.HEADER_UPGRADE_PACKAGE, f -> upgradeRequest(upgradeOffset + 16));
        on(Constants.CMD_SYNC_TIME, f -> list(info()));
        on(Constants.HEADER_SYNC_TIME, f -> list(info()));
        for (String silent : new String[]{Constants.CMD_FINISH, Constants.aloneHisCode, Constants.CANCEL_COMMAND}) {
            on(silent, f -> new ArrayList<String>());
        }
    }

    /** Teaches the lock a command: frames starting with {@code head} are answered by {@code frame}. */
    public void on(String head, Frame frame) {
        frames.put(head.toUpperCase(), frame);
    }

    /** Lets the user with this app uid (decimal, as the server gives it) in, as binding on the lock does. */
    public void addUser(String uid) {
        users.add(uidHex(uid).toUpperCase());
    }

    /** The advertisement: 31 bytes, the lock code (QR characters 2..21) at bytes 9..18, where the app's scanner reads it. */
    public byte[] scanRecord() {
        String hex = "020106" + "0FFF" + "4C4B0001" + qrCode.substring(2, 22);
        return StringUtils.hexToBytes(StringUtils.padRight(hex, 62, "0"));
    }

    /** The replies to one frame the app wrote (none for a frame the lock does not know). */
    public synchronized List<byte[]> answer(byte[] value) {
        String frame = StringUtils.bytesToHex(value).toUpperCase();
        written.add(frame);
        List<byte[]> out = new ArrayList<>();
        Frame f = frame.length() < 6 ? null : frames.get(frame.substring(0, 6));
        if (f != null) {
            for (String reply : f.answer(frame)) {
                out.add(StringUtils.hexToBytes(reply));
            }
        }
        return out;
    }

    /** The last frame written with this head, or null. */
    public String lastWritten(String head) {
        synchronized (written) {
            for (int i = written.size() - 1; i >= 0; i--) {
                if (written.get(i).startsWith(head.toUpperCase())) {
                    return written.get(i);
                }
            }
        }
        return null;
    }

    // ---- frames ----

    /** Open (AA110F + AES(uid)): a challenge (a nonce under the key); the response decides. */
    private List<String> openRequest(String frame) {
        nonce = hex(4);
        return list(Constants.HEADER_OPEN_CHALLENGE + encrypt(aesKey, nonce));
    }

    /** Open response (AES(nonce + uid)): opens when it carries the challenge's nonce and a known user. */
    private List<String> openResponse(String frame) {
        String body = decrypt(aesKey, frame);
        boolean ok = nonce != null && body.startsWith(nonce) && users.contains(body.substring(8, 18));
        nonce = null;
        if (!ok) {
            return list(status(Constants.RESULT_OK, Constants.STATUS_FAIL, "00", Constants.RESULT_FAIL));
        }
        opened++;
        record("01", "00", body.substring(8, 18), new Date());
        return list(status(Constants.RESULT_OK, Constants.STATUS_OPEN_RESULT, "00", Constants.RESULT_OK));
    }

    /** Lock info (AA220F + AES(uid + A627C4)): length, battery, version and name, for a known user. */
    private List<String> lockInfo(String frame) {
        if (!users.contains(decrypt(aesKey, frame).substring(0, 10))) {
            return list(status(Constants.RESULT_FAIL, tag(Constants.SETTING_CODE), "00", Constants.RESULT_FAIL));
        }
        return list(info());
    }

    /** The lock info frame: length, battery, version, name; also the answer to a time sync (AA2A0F, AA260F). */
    private String info() {
        String data = hex2(battery) + version + StringUtils.toHex(name);
        return Constants.HEADER_LOCK_INFO + hex2(data.length() / 2) + data;
    }

    /**
     * Bind (AA210F + AES(uid + A627C4)): a new lock takes the user as its admin (TAG_BIND); a bound
     * one takes a further user in, as when an invited user accepts (TAG_RECEIVE_BIND); a frame not
     * under the lock's key is refused (RESULT_DENIED, the app's wrong-code answer).
     */
    private List<String> bind(String frame) {
        String body = decrypt(aesKey, frame);
        if (!body.startsWith("A627C4", 10)) {
            return list(status(Constants.RESULT_OK, Constants.TAG_BIND, "00", Constants.RESULT_DENIED));
        }
        String uid = body.substring(0, 10);
        String tag = users.isEmpty() || users.contains(uid) ? Constants.TAG_BIND : Constants.TAG_RECEIVE_BIND;
        users.add(uid);
        return list(status(Constants.RESULT_OK, tag, "00", Constants.RESULT_OK));
    }

    /** Unbind (AA240F + AES(pubKey, uid)): the admin resets the lock; a user the lock knows leaves it. */
    private List<String> unbind(String frame) {
        String uid = decrypt(pubKey, frame).substring(0, 10);
        if (!users.contains(uid)) {
            return list(status(Constants.RESULT_FAIL, Constants.TAG_UNBIND, "00", "00"));
        }
        if (uid.equals(users.iterator().next())) {
            users.clear();
            passwords.clear();
            fingerprints.clear();
            cards.clear();
        } else {
            users.remove(uid);
        }
        return list(status(Constants.RESULT_OK, Constants.TAG_UNBIND, "00", "00"));
    }

    /** New password (AA270F + AES(pubKey, "0" + length + password(12) + index(10) + end(8))): its number, or "exists". */
    private List<String> addPassword(String frame) {
        String body = decrypt(pubKey, frame);
        String pwd = body.substring(2, 14).substring(0, Integer.parseInt(body.substring(1, 2), 16));
        if (passwords.containsValue(pwd)) {
            return list(status(Constants.RESULT_EXISTS, Constants.TAG_KEY_CREATE, "00", "00"));
        }
        int id = free(passwords);
        passwords.put(id, pwd);
        return list(status(Constants.RESULT_OK, Constants.TAG_KEY_CREATE, hex2(id), "00"));
    }

    /** Delete a password (AA280F + uid(10) + "0" + number, plain). */
    private List<String> deletePassword(String frame) {
        Integer id = number(frame.substring(16));
        boolean ok = passwords.remove(id) != null;
        return list(status(ok ? Constants.RESULT_OK : Constants.RESULT_FAIL, Constants.TAG_KEY_DELETE, "00", "00"));
    }

    /**
     * Enrol a fingerprint (AA310F) or card (AA2D0F) (AES(pubKey, index(10) + end(8) + flag)): asks
     * for the name step, then for a second touch, then gives the new number.
     */
    private List<String> enrol(Map<Integer, String> into, String tag, String frame) {
        int id = free(into);
        into.put(id, decrypt(pubKey, frame).substring(0, 18));
        return list(status(Constants.RESULT_OK, tag, "00", Constants.STATUS_NAME_OK),
                status(Constants.RESULT_OK, tag, "00", Constants.FINGER_STEP_2),
                status(Constants.RESULT_OK, tag, hex2(id), Constants.RESULT_OK));
    }

    /** Delete a fingerprint (AA330F) or card (AA2E0F) (AES(pubKey, uid(10) + number(2))). */
    private List<String> delete(Map<Integer, String> from, String tag, String frame) {
        boolean ok = from.remove(Integer.parseInt(decrypt(pubKey, frame).substring(10, 12), 16)) != null;
        return list(status(Constants.RESULT_OK, tag, ok ? Constants.RESULT_OK : Constants.RESULT_FAIL, "00"));
    }

    /**
     * History (AA510F): a request gets the first record; the app writes each record back, and
     * gets the next one, then the end frame (HEADER_RESULT + 52 0000).
     */
    private List<String> historyRecords(String frame) {
        int next = historySent >= 0 && historySent < history.size()
                && history.get(historySent).equalsIgnoreCase(frame) ? historySent + 1 : 0;
        if (next < history.size()) {
            historySent = next;
            return list(history.get(next));
        }
        historySent = -1;
        return list(status(Constants.RESULT_OK, tag(Constants.aloneHisCode), "00", "00"));
    }

    /** Firmware upgrade: asks for the bytes at each offset (HEADER_UPGRADE_PACKAGE + offset), then says done. */
    private List<String> upgradeRequest(int offset) {
        upgradeOffset = offset;
        if (offset >= firmwareSize) {
            return list(status(Constants.RESULT_OK, Constants.UPGRADE_TAG_DONE, "00", Constants.RESULT_OK));
        }
        return list(Constants.HEADER_UPGRADE_PACKAGE + StringUtils.padLeft(Integer.toHexString(offset), 4, "0"));
    }

    // ---- helpers ----

    /** A status frame: "AA" + result + "02" + tag + d1 + d2 (an accepted one starts with HEADER_RESULT). */
    public static String status(String result, String tag, String d1, String d2) {
        return Constants.prefixAA + result + "02" + tag + d1 + d2;
    }

    /** Adds an open record: type, key number and uid, stamped with the time of the open. */
    public void record(String type, String number, String uid, Date when) {
        String time = new SimpleDateFormat("yyMMddHHmm").format(when);
        String frame = Constants.HEADER_HISTORY + type
                + StringUtils.padLeft(Long.toHexString(Long.parseLong(time.substring(0, 8))), 8, "0")
                + hex2(Integer.parseInt(time.substring(8))) + number + uid;
        history.add(StringUtils.padRight(frame, 38, "F"));
    }

    /**
     * The lock's own key, made at the factory from its code (QR characters 2..21) and known to the
     * lock service, which hands it to the app encrypted (the device row's pubkey): 16 hex digits.
     */
    public static String factoryKey(String qrCode) {
        String code = qrCode.length() > 20 ? qrCode.substring(2, 22) : qrCode;
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(("lock key " + code).getBytes("UTF-8"));
            return StringUtils.bytesToHex(md5).toUpperCase().substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uid field of the app's commands: the decimal uid in hex, ten digits. */
    public static String uidHex(String uid) {
        return StringUtils.padLeft(Integer.toHexString(Integer.parseInt(uid)), 10, "0");
    }

    private static String tag(String head) {
        return head.substring(2, 4);
    }

    private static String hex2(int n) {
        return StringUtils.padLeft(Integer.toHexString(n), 2, "0");
    }

    private static Integer number(String digits) {
        String s = digits.replaceAll("F+$", "");
        return s.isEmpty() ? -1 : Integer.parseInt(s, 16);
    }

    private static int free(Map<Integer, String> map) {
        int id = 1;
        while (map.containsKey(id)) {
            id++;
        }
        return id;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return StringUtils.bytesToHex(b).toUpperCase();
    }

    /** The body (after the head) decrypted under the key, upper-case hex; zeros when it is no AES block under it. */
    private static String decrypt(String key, String frame) {
        try {
            return AesUtils.decrypt(key, frame.substring(6, 38));
        } catch (Exception e) {
            return StringUtils.padRight("", 32, "0");
        }
    }

    private static String encrypt(String key, String plain) {
        try {
            return AesUtils.encrypt(key, plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> list(String... frames) {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, frames);
        return l;
    }
}
