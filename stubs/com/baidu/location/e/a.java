// Stand-in for an internal class of the Baidu location SDK (com.baidu.location.e.a), with the two
// members that the given com/baidu/location/e/c.java calls: access$3400 keeps a list under a key,
// b(boolean) gives back what is kept (and, when true, clears it).
package com.baidu.location.e;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a {
    private final Map<String, List> kept = new LinkedHashMap<String, List>();

    static void access$3400(a owner, String key, List list) {
        synchronized (owner.kept) {
            owner.kept.put(key, list);
        }
    }

    public String b(boolean clear) {
        synchronized (kept) {
            String all = kept.toString();
            if (clear) {
                kept.clear();
            }
            return all;
        }
    }
}
