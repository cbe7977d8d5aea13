package go;

/**
 * Stand-in for gomobile's go.Seq, the Java side of the Go bridge that the fsvpn binding is
 * built on. Loading it loads the Go library (libgojni), as the real class does; there is no such
 * library here, so tests replace the natives through the Robolectric shadow in stubs/robolectric.
 */
public final class Seq {
    static {
        System.loadLibrary("gojni");
        init();
    }

    private Seq() {}

    /** Implemented by every Java handle of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Does nothing but force the static block above to run. */
    public static void touch() {}

    private static native void init();

    public static native void incGoRef(int refnum, Object o);

    public static native void trackGoRef(int refnum, Object o);
}
