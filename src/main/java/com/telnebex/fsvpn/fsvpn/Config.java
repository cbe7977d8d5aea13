/*
 * Java proxy for a configuration object held on the native Go side. Each instance carries only a
 * reference number, and every getter and setter is a native call that reads or writes the field on
 * that Go object. The public constructor creates a new Go object through __New and registers this
 * proxy with Seq, which tracks the Go reference while the proxy lives. equals, hashCode and
 * toString fetch all ten fields through the native getters, so they work on current Go-side
 * values.
 */
package com.telnebex.fsvpn.fsvpn;

import go.Seq;

import java.util.Arrays;

public final class Config implements Seq.Proxy {
    /**
     * Handle for the Go-side object and the only state kept in Java, so two proxies with different
     * refnums are still equal when their fields match.
     */
    private final int refnum;

    static { Fsvpn.touch(); }
    
    /**
     * Seq calls this when the proxy is handed to native code; it raises the Go reference count and
     * returns the same refnum.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go object, such as one returned from native code, instead of allocating a
     * new one.
     */
    Config(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Config() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getLocalAddr();
    public final native void setLocalAddr(String v);
    
    public final native String getPrivateKey();
    public final native void setPrivateKey(String v);
    
    public final native long getTcpPort();
    public final native void setTcpPort(long v);
    
    public final native String getPeers();
    public final native void setPeers(String v);
    
    public final native String getRelays();
    public final native void setRelays(String v);
    
    public final native String getStunServers();
    public final native void setStunServers(String v);
    
    public final native long getTunFileDescriptor();
    public final native void setTunFileDescriptor(long v);
    
    public final native boolean getLokiEnable();
    public final native void setLokiEnable(boolean v);
    
    public final native String getLogLevel();
    public final native void setLogLevel(String v);
    
    public final native String getPProfAddr();
    public final native void setPProfAddr(String v);
    
    /**
     * Compares fields in declaration order and returns false at the first mismatch; string fields
     * count two nulls as equal, while numeric and boolean fields use ==.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        String thisLocalAddr = this.getLocalAddr();
        String thatLocalAddr = that.getLocalAddr();
        if (thisLocalAddr == null) {
            if (thatLocalAddr != null)
                return false;
        } else if (!thisLocalAddr.equals(thatLocalAddr))
            return false;
        String thisPrivateKey = this.getPrivateKey();
        String thatPrivateKey = that.getPrivateKey();
        if (thisPrivateKey == null) {
            if (thatPrivateKey != null)
                return false;
        } else if (!thisPrivateKey.equals(thatPrivateKey))
            return false;
        if (this.getTcpPort() != that.getTcpPort())
            return false;
        String thisPeers = this.getPeers();
        String thatPeers = that.getPeers();
        if (thisPeers == null) {
            if (thatPeers != null)
                return false;
        } else if (!thisPeers.equals(thatPeers))
            return false;
        String thisRelays = this.getRelays();
        String thatRelays = that.getRelays();
        if (thisRelays == null) {
            if (thatRelays != null)
                return false;
        } else if (!thisRelays.equals(thatRelays))
            return false;
        String thisStunServers = this.getStunServers();
        String thatStunServers = that.getStunServers();
        if (thisStunServers == null) {
            if (thatStunServers != null)
                return false;
        } else if (!thisStunServers.equals(thatStunServers))
            return false;
        if (this.getTunFileDescriptor() != that.getTunFileDescriptor())
            return false;
        if (this.getLokiEnable() != that.getLokiEnable())
            return false;
        String thisLogLevel = this.getLogLevel();
        String thatLogLevel = that.getLogLevel();
        if (thisLogLevel == null) {
            if (thatLogLevel != null)
                return false;
        } else if (!thisLogLevel.equals(thatLogLevel))
            return false;
        String thisPProfAddr = this.getPProfAddr();
        String thatPProfAddr = that.getPProfAddr();
        if (thisPProfAddr == null) {
            if (thatPProfAddr != null)
                return false;
        } else if (!thisPProfAddr.equals(thatPProfAddr))
            return false;
        return true;
    }
    
    /**
     * Hashes the same ten values that equals compares, with the primitives boxed, so equal configs
     * hash alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getLocalAddr(), getPrivateKey(), getTcpPort(), getPeers(), getRelays(), getStunServers(), getTunFileDescriptor(), getLokiEnable(), getLogLevel(), getPProfAddr()});
    }
    
    /**
     * Writes each field as Name:value followed by a comma, including the last one; a null
     * PProfAddr, for example, ends the text with "PProfAddr:null,}".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("TcpPort:").append(getTcpPort()).append(",");
        b.append("Peers:").append(getPeers()).append(",");
        b.append("Relays:").append(getRelays()).append(",");
        b.append("StunServers:").append(getStunServers()).append(",");
        b.append("TunFileDescriptor:").append(getTunFileDescriptor()).append(",");
        b.append("LokiEnable:").append(getLokiEnable()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("PProfAddr:").append(getPProfAddr()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Allocates a fresh Go-side Config and returns its refnum; only the public constructor calls
     * it.
     */
    private static native int __New();
    
}
