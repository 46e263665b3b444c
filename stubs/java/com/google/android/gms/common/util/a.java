// Stand-in for a Play services internal (obfuscated name "a"): a small set, here a plain
// java.util.LinkedHashSet.
package com.google.android.gms.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class a<E> extends LinkedHashSet<E> {

    public a(int capacity) {
        super(capacity);
    }

    public a(Collection<? extends E> items) {
        super(items);
    }
}
