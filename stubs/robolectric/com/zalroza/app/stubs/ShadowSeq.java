package com.zalroza.app.stubs;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of gomobile's go.Seq (registered in robolectric.properties): there is no
 * Go library here, so the bridge keeps its reference counts on the Java side.
 */
@Implements(value = go.Seq.class, isInAndroidSdk = false)
public class ShadowSeq {
    static final Map<Integer, Integer> goRefs = new HashMap<>();

    /** Replaces the static block, which loads libgojni. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static synchronized void incGoRef(int refnum, Object o) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    @Implementation
    protected static synchronized void trackGoRef(int refnum, Object o) {
        goRefs.putIfAbsent(refnum, 0);
    }
}
