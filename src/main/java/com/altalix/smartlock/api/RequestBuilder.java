/*
 * Turns app actions into form-encoded HTTP requests and returns each server reply string
 * unchanged. Each request method fills a fresh HashMap with its parameters and flattens it through
 * buildQuery before handing the URL and query to HttpClient. Where needed, a method first hashes
 * password values with PasswordHasher or encrypts ID numbers and key codes with AesUtils. Many
 * methods post to one shared invoke endpoint and differ only in the atype value and fields the
 * caller supplies; others use per-action paths, some on a second port. The WeChat OAuth calls
 * build their query strings by hand instead of through buildQuery.
 */
package com.altalix.smartlock.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PasswordHasher;
import com.altalix.smartlock.util2.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Request methods write to no field, so one instance can serve many calls in turn; addNBKey alone
 * reads outside state, the static Constants.nbLockId.
 */
public class RequestBuilder {
    public Context context;

    public RequestBuilder(Context context) {
        super();
        this.context = context;
    }

    /**
     * Joins every entry as key=value pairs separated by '&'. Values go through encodeValue but
     * keys are appended as they are, so keys must already be URL-safe. For {a=1, b="x y"} the loop
     * builds "a=1&b=x+y&" (pair order may differ) and the final substring drops the trailing '&'.
     */
    public String buildQuery(Map<String, Object> params) {
        String query = "";
        // HashMap iteration order is unspecified, so parameters reach the server in no fixed
        // order, not in the order the callers put them in.
        for (Map.Entry entry : params.entrySet()) {
            String param = entry.getKey() + "=" + encodeValue(entry.getValue()) + "&";
            query += param;
        }
        // Removes the trailing '&' that the loop always appends. The map must hold at least one
        // entry: with none, query is "" and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return query.substring(0, query.length() - 1);
    }

    /**
     * String.valueOf turns a null value into the text "null" and numbers into decimal text, so a
     * null parameter is sent as the literal word rather than left out. For example, a failed
     * encryption in register reaches the server as idcard=null.
     */
    private static String encodeValue(Object value) {
        String text = String.valueOf(value);
        try {
            // Form-encodes the text as UTF-8: spaces become '+' and reserved characters become
            // percent escapes, so "a b&c" is sent as "a+b%26c" and cannot split the query.
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback, which returns the
            // text unencoded, is not reached in practice.
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Hashes the login password and AES-encrypts the ID number before sending; the other four
     * fields go as given.
     */
    public String register(String phone, String loginpword, String idcard, String vikey, String uname, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/register.do";

        String encrypted = PasswordHasher.hash(loginpword);
        String encryptId = null;
        try {
            // On any exception the stack trace is printed and encryptId stays null, so
            // registration still proceeds and the server receives idcard=null instead of an
            // encrypted value.
            encryptId = AesUtils.encrypt("AES_KEY_16_CHARS", idcard);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phone", phone);
        paramMap.put("loginpword", encrypted);
        paramMap.put("idcard", encryptId);
        paramMap.put("vikey", vikey);
        paramMap.put("uname", uname);
        paramMap.put("sv", sv);

        // Whatever HttpClient.post returns is passed back unchanged; this class does not parse or
        // check the reply.
        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the hashed password under the same "loginpword" key that register uses, so both calls
     * must hash the same way for the values to agree.
     */
    public String login(String phone, String phoneid, String loginpword, String platform, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/login.do";

        String encrypted = PasswordHasher.hash(loginpword);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phone", phone);
        paramMap.put("phoneid", phoneid);
        paramMap.put("loginpword", encrypted);
        paramMap.put("platform", platform);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Posts to the shared invoke endpoint; the caller's atype value selects the action, and
     * checkPhone sends the same three fields.
     */
    public String requestCode(String atype, String phone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("phone", phone);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the ID number as given, without the AES step that register applies to the same
     * "idcard" key.
     */
    public String checkIdNumber(String atype, String idcard, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("idcard", idcard);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the code the user entered under "vikey", the same key that register and resetPassword
     * use for it.
     */
    public String verifyCode(String atype, String phone, String vikey, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("phone", phone);
        paramMap.put("vikey", vikey);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The new password is hashed and sent under the key "password", not "loginpword" as in login.
     */
    public String resetPassword(String atype, String phone, String password, String vikey, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encrypted = PasswordHasher.hash(password);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("phone", phone);
        paramMap.put("password", encrypted);
        paramMap.put("vikey", vikey);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Takes the same arguments and builds the same three fields as requestCode; only the atype the
     * caller passes tells the two apart.
     */
    public String checkPhone(String atype, String phone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("phone", phone);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Fetches through the shared invoke endpoint keyed by the caller's atype, unlike getDevList,
     * which uses its own path and sends uid only.
     */
    public String getDeviceList(String atype, String uid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends uid alone, with no atype or sv, to a path of its own.
     */
    public String getDevList(String uid) {
        final String URL = "http://www.lockservice.example/ilock/newlock/lockList.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The int id reaches the query as decimal text through String.valueOf in encodeValue.
     */
    public String getAdminList(int nbid) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/adminList";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("nbid", nbid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Sends the admin entry id under "nbaid", the only field in the request.
     */
    public String deleteNbAdmin(int nbaid) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/delAdmin";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("nbaid", nbaid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The account is sent under the key "phone" and the device id under "nbid", so the parameter
     * names differ from the server's field names.
     */
    public String addEmpowerUser(String account, String token, int deviceId) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/addLockAdmin";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", token);
        paramMap.put("phone", account);
        paramMap.put("nbid", deviceId);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Here the device id is a String sent under "deviceId", whereas unbindNBLock takes an int sent
     * under "nbid".
     */
    public String bindNbLock(String token, String deviceId) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/bindLock";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", token);
        paramMap.put("deviceId", deviceId);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Sends the token with the int device id under "nbid".
     */
    public String unbindNBLock(String token, int deviceId) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/unLock";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", token);
        paramMap.put("nbid", deviceId);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Posts uid and eid to the shared invoke endpoint; the caller's atype picks the detail query.
     */
    public String getLockDetail(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Builds the same five fields as requestRename; callers distinguish the two only by atype.
     */
    public String modifyLockName(String atype, String eid, String uid, String ename, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("eid", eid);
        paramMap.put("uid", uid);
        paramMap.put("ename", ename);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Unlike the other invoke calls, atype is fixed here rather than passed in, so callers cannot
     * redirect this method to another action.
     */
    public String updateLockAddress(String province, String city, String district, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        // Fixed action code for this request; it is not a parameter of the method.
        paramMap.put("atype", "7");
        paramMap.put("province", province);
        paramMap.put("city", city);
        paramMap.put("district", district);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Identical in fields and endpoint to modifyLockName; the atype argument decides what the
     * server does.
     */
    public String requestRename(String atype, String eid, String uid, String ename, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("eid", eid);
        paramMap.put("uid", uid);
        paramMap.put("ename", ename);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends uid and eid only, to a history path separate from the invoke endpoint that
     * queryHistory uses.
     */
    public String fetchHistory(String uid, String eid) {
        final String URL = "http://www.lockservice.example/ilock/newlock/getHistory.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * curpage is an int and goes out as decimal text; dateyear is passed through as the caller
     * formatted it.
     */
    public String queryHistory(String atype, String uid, String eid, String dateyear, int curpage, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("dateyear", dateyear);
        paramMap.put("curpage", curpage);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Requests one page of "OpenList" records with a fixed page size of 100; the caller advances
     * pageNo to page through the results. getPoliceList uses the same endpoint with a different
     * property.
     */
    public String fetchLockHistory(String deviceId, int pageNo) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/getDeviceHistory";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceId", deviceId);
        paramMap.put("property", "OpenList");
        paramMap.put("pageSize", 100);
        paramMap.put("pageNo", pageNo);
        paramMap.put("serviceId", "UpLoad");

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Same endpoint as fetchLockHistory but asks for "Alert" records and always requests page 0,
     * so only the first 100 entries can be returned.
     */
    public String getPoliceList(String deviceId) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/getDeviceHistory";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceId", deviceId);
        paramMap.put("property", "Alert");
        paramMap.put("pageSize", 100);
        paramMap.put("pageNo", 0);
        paramMap.put("serviceId", "UpLoad");

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Uses a raw Map, so values of any type are accepted; the id is converted to text by
     * concatenation and sent under the key "nid".
     */
    public String getNBLockCmdKeys(int nbid, int type, String token){
        Map paramMap = new HashMap();
        paramMap.put("nid", "" + nbid);
        paramMap.put("type", type);
        paramMap.put("token", token);
        String resultStr = HttpClient.post("http://www.lockservice.example:8282/nblock/Nblock/getPassList", buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Sends the device id under "nbid" with the type but no token, unlike getNBLockCmdKeys.
     */
    public String deleteAllNBLockCmdKeys(int deviceId, int type){
        Map paramMap = new HashMap();
        paramMap.put("nbid", "" + deviceId);
        paramMap.put("type", type);

        String resultStr = HttpClient.post("http://www.lockservice.example:8282/nblock/Nblock/delAllPass", buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Looks up one key by its npid, which is also the handle that modifyNBKeyName and deletePass
     * expect.
     */
    public String getNBKeyDetail(String npid) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/passDetail";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("npid", npid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the key id and new display name; the name is form-encoded by buildQuery, so spaces and
     * symbols are allowed.
     */
    public String modifyNBKeyName(String npid, String newName) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/updatePass";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("npid", npid);
        paramMap.put("newName", newName);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The String device id goes under "nbid" and the key id under "npid"; type is an int sent as
     * decimal text.
     */
    public String deletePass(String deviceId, String passwordId, int type) {
        final String URL = "http://www.lockservice.example:8282/nblock/Nblock/delPass";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("nbid", deviceId);
        paramMap.put("npid", passwordId);
        paramMap.put("type", type);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Renames a stored key by its dplid on the lock path, the same id deleteLockPass expects.
     */
    public String changeLockName(String uid, String dplid, String name){
        final String URL = "http://www.lockservice.example/ilock/newlock/changeName.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("dplid", dplid);
        paramMap.put("name", name);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }


    /**
     * Removes the key identified by dplid for the given uid.
     */
    public String deleteLockPass(String uid, String dplid) {
        final String URL = "http://www.lockservice.example/ilock/newlock/delPass.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("dplid", dplid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The lock id comes from the static Constants.nbLockId rather than a parameter, so that field
     * must hold the target lock before this call. The password is sent as given, with no hashing
     * or encryption.
     */
    public String addNBKey(String password, String passwordName, int type, int isTemporary, String timeStr, String token){
        Map paramMap = new HashMap();
        paramMap.put("nbid", "" + Constants.nbLockId);
        paramMap.put("pass", password);
        paramMap.put("type", type);
        paramMap.put("pname", passwordName);
        paramMap.put("isTemporary", isTemporary);
        paramMap.put("timeStr", timeStr);
        paramMap.put("token", token);

        String resultStr = HttpClient.post("http://www.lockservice.example:8282/nblock/Nblock/addPass", buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The argument order differs from the map order, but that has no effect since the map is
     * unordered; atype again picks the action.
     */
    public String invokeOrderPass(String atype, String sv, String orderNumber, String uid, String name, String passType) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("orderNumber", orderNumber);
        paramMap.put("name", name);
        paramMap.put("passType", passType);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Only uid and eid go into the query; the json text is handed to HttpClient.postWithBody as a
     * separate argument.
     */
    public String uploadAloneLockHistory(String uid, String eid, String json){
        final String URL = "http://www.lockservice.example/ilock/newlock/upHistory.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);

        String resultStr = HttpClient.postWithBody(URL, buildQuery(paramMap), json);
        return resultStr;
    }

    /**
     * Reads the member list for one lock; atype selects the query on the shared endpoint.
     */
    public String queryFamilyMembers(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The ephone argument is sent under the plain key "phone". addBtUser builds the same request.
     */
    public String addBluetoothUser(String atype, String uid, String eid, String ephone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("phone", ephone);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Identifies the member to remove by fid together with the owner's uid and the lock's eid.
     */
    public String deleteMember(String atype, String uid, String eid, String fid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("fid", fid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the new nickname under "unickname"; buildQuery form-encodes it.
     */
    public String modifyMemberNick(String atype, String uid, String eid, String fid, String unickname, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("fid", fid);
        paramMap.put("unickname", unickname);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Builds the same fields and endpoint as addBluetoothUser.
     */
    public String addBtUser(String atype, String uid, String eid, String ephone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("phone", ephone);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Generic uid/eid query on the shared endpoint; getCmdKeyList, getLockVersion and
     * requestBoxInfo send the same four fields and differ only by atype.
     */
    public String requestData(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Lists keys for one lock; the atype value decides that this is a list request.
     */
    public String getCmdKeyList(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The new key code is AES-encrypted, unlike the admin password methods, which hash; stardate
     * and enddate are longs sent as decimal text.
     */
    public String updateCmdKey(String atype, String uid, String eid, String epid, String pwd, int pwdtype, long stardate, long enddate, String pname, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = null;
        try {
            // If encryption throws, the trace is printed and encryptPwd stays null, so the update
            // still goes out with pwd=null.
            encryptPwd = AesUtils.encrypt("AES_KEY_16_CHARS", pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("epid", epid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("pwdtype", pwdtype);
        paramMap.put("stardate", stardate);
        paramMap.put("enddate", enddate);
        paramMap.put("pname", pname);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Same encryption step as updateCmdKey, with "sendphone" added and no "epid", because the key
     * does not exist yet.
     */
    public String createCmdKey(String atype, String uid, String eid, String pwd, String pname, int pwdtype, long stardate, long enddate, String sendphone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = null;
        try {
            // A failed encryption leaves encryptPwd null and the request is still sent, carrying
            // pwd=null.
            encryptPwd = AesUtils.encrypt("AES_KEY_16_CHARS", pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("pname", pname);
        paramMap.put("pwdtype", pwdtype);
        paramMap.put("stardate", stardate);
        paramMap.put("enddate", enddate);
        paramMap.put("sendphone", sendphone);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Deletes one key by epid; no password or hash is involved.
     */
    public String deleteCmdKey(String atype, String uid, String eid, String epid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("epid", epid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Both the current and the new admin password are hashed the same way, so the server compares
     * like with like.
     */
    public String modifyAdminPwd(String atype, String uid, String eid, String pwd, String newpwd, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = PasswordHasher.hash(pwd);
        String encryptNewPwd = PasswordHasher.hash(newpwd);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("newpwd", encryptNewPwd);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Resets the admin password using a phone code (vikey) instead of the old password; only pwd
     * is hashed.
     */
    public String resetAdminPwd(String atype, String uid, String eid, String pwd, String phone, String vikey, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = PasswordHasher.hash(pwd);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("phone", phone);
        paramMap.put("vikey", vikey);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Queries the freeze state of the admin password for one lock.
     */
    public String queryAdminPwdFreeze(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Hashes the candidate password with the same hasher as modifyAdminPwd before sending it for
     * comparison.
     */
    public String checkAdminPwd(String atype, String uid, String eid, String pwd, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = PasswordHasher.hash(pwd);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The qrCode argument is sent under the lower-case key "qrcode", matching bindLock and
     * addQrCodeKey.
     */
    public String bindBox(String atype, String uid, String qrCode, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("qrcode", qrCode);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Binding can proceed without a lock password: an empty one is not hashed and goes out as
     * lockpsword=null.
     */
    public String bindLock(String atype, String uid, String eid, String qrCode, String lockPsw, int locktype, String sv, String token) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        // For null or empty input, encryptPwd stays null and encodeValue writes the text "null"; a
        // non-empty value such as "123456" is replaced by its hash.
        String encryptPwd = !CommonUtils.isEmpty(lockPsw) ? PasswordHasher.hash(lockPsw) : null;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("qrcode", qrCode);
        paramMap.put("lockpsword", encryptPwd);
        paramMap.put("locktype", locktype);
        paramMap.put("token", token);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Same optional-password rule as bindLock: pwd is hashed only when non-empty, otherwise the
     * server receives pwd=null.
     */
    public String addQrCodeKey(String atype, String uid, String qrcode, String pwd, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        String encryptPwd = !CommonUtils.isEmpty(pwd) ? PasswordHasher.hash(pwd) : null;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("qrcode", qrcode);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * taskid is an int sent as decimal text; it lets the caller poll the state of one bind
     * attempt.
     */
    public String queryBindState(String atype, String uid, String qrcode, int taskid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("qrcode", qrcode);
        paramMap.put("taskid", taskid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Unlike bindLock, the password is hashed without an empty check, so it is passed to
     * PasswordHasher.hash even when null or empty.
     */
    public String operateDevice(String atype, String uid, String eid, int status, String password, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";
        String encryptPwd = PasswordHasher.hash(password);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("status", status);
        paramMap.put("pwd", encryptPwd);
        paramMap.put("sv", sv);
        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Unbinds by uid and eid on the lock path, not through the invoke endpoint.
     */
    public String unbindLock(String uid, String eid){
        final String URL = "http://www.lockservice.example/ilock/newlock/unBind.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The epid argument is sent under the key "eid", and the password goes out as given, without
     * hashing.
     */
    public String updateLockInfo(String uid, String epid, String pname, String password, String num, String status, String timeStr, String passType) {

        final String URL = "http://www.lockservice.example/ilock/newlock/addPassword.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("eid", epid);
        paramMap.put("pname", pname);
        paramMap.put("password", password);
        paramMap.put("num", num);
        paramMap.put("status", status);
        // With no time string a fixed endTime value is substituted, so the field is never missing
        // or the text "null".
        if (timeStr == null) {
            paramMap.put("endTime", "19780101010100");
        } else {
            paramMap.put("endTime", timeStr);
        }
        paramMap.put("passType", passType);
        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Uses a raw Map and converts type to text by concatenation, though encodeValue would do the
     * same.
     */
    public String getPasswordListByType(String uid, String deviceId, String type){

        String URL = "http://www.lockservice.example/ilock/newlock/passList.do";

        Map paramMap = new HashMap();
        paramMap.put("uid", uid);
        paramMap.put("eid", deviceId);
        paramMap.put("passType", type+"");

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends the amount as the caller formatted it; the reply is whatever the payment endpoint
     * returns, unchecked here.
     */
    public String requestWechatPay(String ucode, String money, String eid) {
        final String URL = "http://www.lockservice.example/ilock/api/WeChat/getprepayid.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("ucode", ucode);
        paramMap.put("money", money);
        paramMap.put("eid", eid);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Combines binding fields with the three region fields that updateLockAddress also sends.
     */
    public String bindRoleWithRegion(String atype, String uid, String qrcode, String role, String sv, String province, String city, String district) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("qrcode", qrcode);
        paramMap.put("role", role);
        paramMap.put("sv", sv);
        paramMap.put("province", province);
        paramMap.put("city", city);
        paramMap.put("district", district);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Same four fields as requestData; atype picks the version query.
     */
    public String getLockVersion(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
    /**
     * Only atype, uid, title and sv go into the query; the message text is passed to
     * HttpClient.postWithContent as a separate argument.
     */
    public String sendFeedback(String atype, String uid, String title, String msg, String sv){
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("title", title);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.postWithContent(URL, buildQuery(paramMap), msg);
        return resultStr;
    }

    /**
     * curpage is an int selecting which page of alert messages to return.
     */
    public String getAlertMsgList(String atype, String uid, int curpage, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("curpage", curpage);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The new display name is form-encoded, so spaces and non-ASCII characters survive as escapes.
     */
    public String updateUserName(String atype, String uid, String uname, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("uname", uname);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The query carries only atype, uid and sv; the bitmap and uid are handed to
     * HttpClient.uploadBitmap along with it.
     */
    public String uploadHead(String atype, String uid, Bitmap bitmap, String sv) {
        final String URL = "http://www.lockservice.example/fileclient/api/cream/uploadpic.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.uploadBitmap(uid, URL, buildQuery(paramMap), bitmap);
        return resultStr;
    }

    /**
     * Sends the given url under "imageurl"; buildQuery percent-encodes its ':' and '/' characters.
     */
    public String updateHeadUrl(String uid, String url) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/upheadTwo.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", uid);
        paramMap.put("imageurl", url);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Sends both the old and new numbers plus the code under "vikey".
     */
    public String updatePhone(String atype, String uid, String oldPhone, String vikey, String phone, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("oldPhone", oldPhone);
        paramMap.put("phone", phone);
        paramMap.put("vikey", vikey);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Same fields as requestData; atype distinguishes the request.
     */
    public String requestBoxInfo(String atype, String uid, String eid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("eid", eid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Identifies the item to list by wid; ewid in addReplay is a different key name.
     */
    public String getReplayList(String atype, String uid, String wid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("wid", wid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * The wssid text is passed to postWithContent separately and does not appear in the query.
     */
    public String addReplay(String atype, String uid, String ewid, String wssid, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("ewid", ewid);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.postWithContent(URL, buildQuery(paramMap), wssid);
        return resultStr;
    }

    /**
     * Builds exactly the same fields as setAuthStatus; callers tell them apart only through atype.
     */
    public String updateNoticeSetting(String atype, String uid, String auth, int status, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("auth", auth);
        paramMap.put("status", status);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Same request shape as updateNoticeSetting; status is an int sent as decimal text.
     */
    public String setAuthStatus(String atype, String uid, String auth, int status, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/invoke.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("atype", atype);
        paramMap.put("uid", uid);
        paramMap.put("auth", auth);
        paramMap.put("status", status);
        paramMap.put("sv", sv);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Builds the query by hand without encodeValue, so values go out unencoded and in this fixed
     * order; grant_type is always authorization_code.
     */
    public String requestWeixinToken(String appid, String secret, String code) {
        final String URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

        String query = "appid=" + appid + "&secret=" + secret + "&code=" + code + "&grant_type=authorization_code";
        String resultStr = HttpClient.post(URL, query);
        return resultStr;
    }

    /**
     * Hand-built query with no URL encoding of the token or openid.
     */
    public String requestWeixinUserInfo(String access_token, String openid) {
        final String URL = "https://api.weixin.qq.com/sns/userinfo";

        String query = "access_token=" + access_token + "&openid=" + openid;
        String resultStr = HttpClient.post(URL, query);
        return resultStr;
    }

    /**
     * Same query shape as requestWeixinUserInfo, sent to the auth-check endpoint.
     */
    public String checkWeixinAuth(String access_token, String openid) {
        final String URL = "https://api.weixin.qq.com/sns/auth";

        String query = "access_token=" + access_token + "&openid=" + openid;
        String resultStr = HttpClient.post(URL, query);
        return resultStr;
    }

    /**
     * Takes grant_type from the caller rather than fixing it, and like the other WeChat calls
     * leaves every value unencoded.
     */
    public String refreshWeixinToken(String appid, String grant_type, String refresh_token) {
        final String URL = "https://api.weixin.qq.com/sns/auth";

        String query = "appid=" + appid + "&grant_type=" + grant_type + "&refresh_token=" + refresh_token;
        String resultStr = HttpClient.post(URL, query);
        return resultStr;
    }

    /**
     * Sends tdo with the login type and platform; no password is involved.
     */
    public String otherLogin(String tdo, String logintype, String platform){
        final String URL = "http://www.lockservice.example/ilock/api/phone/otherlogin.do";

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tdo", tdo);
        paramMap.put("logintype", logintype);
        paramMap.put("platform", platform);

        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }

    /**
     * Mirrors register with three extra fields; logintype is sent under the key "regtype", not
     * "logintype".
     */
    public String otherRegister(String phoneid, String platform, String phone, String loginpword, String idcard, String vikey, String uname, String logintype, String tdo, String sv) {
        final String URL = "http://www.lockservice.example/ilock/api/phone/otheregister.do";

        String encrypted;
        encrypted = PasswordHasher.hash(loginpword);
        String encryptId=null;
        try {
            // As in register, an exception leaves encryptId null and the request is still sent
            // with idcard=null.
            encryptId = AesUtils.encrypt("AES_KEY_16_CHARS", idcard);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phoneid", phoneid);
        paramMap.put("platform", platform);
        paramMap.put("phone", phone);
        paramMap.put("loginpword", encrypted);
        paramMap.put("idcard", encryptId);
        paramMap.put("vikey", vikey);
        paramMap.put("uname", uname);
        paramMap.put("regtype", logintype);
        paramMap.put("tdo", tdo);
        paramMap.put("sv", sv);
        String resultStr = HttpClient.post(URL, buildQuery(paramMap));
        return resultStr;
    }
}
