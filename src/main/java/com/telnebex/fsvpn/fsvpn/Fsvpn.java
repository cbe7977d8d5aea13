/*
 * Static entry points into the native Go library: each method passes its arguments to native code,
 * and those declared with throws Exception raise native errors as Java exceptions. When the class
 * loads, its static block touches Seq and runs _init once. Config's static block calls touch() so
 * that this setup happens before Config uses its own natives. start takes a Config proxy, and the
 * Go side reads its fields.
 */
package com.telnebex.fsvpn.fsvpn;

import go.Seq;

public abstract class Fsvpn {
    private Fsvpn() {} // uninstantiable

    static { Seq.touch(); _init(); }
    
    /**
     * Has no body; calling it only forces this class to load and so runs the static setup.
     */
    public static void touch() {}
    
    private static native void _init();
    
    public static native void close() throws Exception;
    
    public static native void deleteTask(String filename, String visitorNodeID) throws Exception;
    
    public static native String discoverMDNSServices(String serviceType, long timeout) throws Exception;
    
    public static native String generatePrivateKey() throws Exception;
    
    public static native String getLocalTasks(String filename) throws Exception;
    
    public static native long getLocalTasksCount();
    
    public static native String localID();
    
    public static native void newClient(String peerID) throws Exception;
    
    public static native void pauseDirectoryUpload(String path) throws Exception;
    
    public static native void pauseLocalTask(String path);
    
    public static native String peerState(String peerID) throws Exception;
    
    public static native long pingPeer(String peerID, long payloadSize) throws Exception;
    
    public static native void resumeLocalTask(String path, String visitorNodeID) throws Exception;
    
    public static native void start(Config config) throws Exception;
    
    public static native void startServer(String peerID, long port, String username, String password) throws Exception;
    
    public static native void uploadFile(String path, String visitorNodeID) throws Exception;
    
}
