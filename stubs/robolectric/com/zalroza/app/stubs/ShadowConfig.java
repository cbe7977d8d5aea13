package com.zalroza.app.stubs;

import com.telnebex.fsvpn.fsvpn.Config;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Go side of the fsvpn binding's Config: each handle keeps the fields its caller
 * sets, so equals, hashCode and toString of the real class work on them.
 */
@Implements(value = Config.class, isInAndroidSdk = false)
public class ShadowConfig {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);

    private String localAddr;
    private String privateKey;
    private long tcpPort;
    private String peers;
    private String relays;
    private String stunServers;
    private long tunFileDescriptor;
    private boolean lokiEnable;
    private String logLevel;
    private String pProfAddr;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static int __New() {
        return nextRefnum.getAndIncrement();
    }

    @Implementation protected String getLocalAddr() { return localAddr; }
    @Implementation protected void setLocalAddr(String v) { localAddr = v; }
    @Implementation protected String getPrivateKey() { return privateKey; }
    @Implementation protected void setPrivateKey(String v) { privateKey = v; }
    @Implementation protected long getTcpPort() { return tcpPort; }
    @Implementation protected void setTcpPort(long v) { tcpPort = v; }
    @Implementation protected String getPeers() { return peers; }
    @Implementation protected void setPeers(String v) { peers = v; }
    @Implementation protected String getRelays() { return relays; }
    @Implementation protected void setRelays(String v) { relays = v; }
    @Implementation protected String getStunServers() { return stunServers; }
    @Implementation protected void setStunServers(String v) { stunServers = v; }
    @Implementation protected long getTunFileDescriptor() { return tunFileDescriptor; }
    @Implementation protected void setTunFileDescriptor(long v) { tunFileDescriptor = v; }
    @Implementation protected boolean getLokiEnable() { return lokiEnable; }
    @Implementation protected void setLokiEnable(boolean v) { lokiEnable = v; }
    @Implementation protected String getLogLevel() { return logLevel; }
    @Implementation protected void setLogLevel(String v) { logLevel = v; }
    @Implementation protected String getPProfAddr() { return pProfAddr; }
    @Implementation protected void setPProfAddr(String v) { pProfAddr = v; }
}
