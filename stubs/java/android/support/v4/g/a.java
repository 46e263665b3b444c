// Stand-in for the support library's ArrayMap (obfuscated name "android.support.v4.g.a"): here a
// plain java.util.LinkedHashMap.
package android.support.v4.g;

import java.util.LinkedHashMap;

public class a<K, V> extends LinkedHashMap<K, V> {

    public a(int capacity) {
        super(capacity);
    }
}
