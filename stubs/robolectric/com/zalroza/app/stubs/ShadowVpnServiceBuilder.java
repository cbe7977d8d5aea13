package com.zalroza.app.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's VPN tunnel (registered in robolectric.properties): Robolectric's
 * VpnService.Builder can't parse addresses on the JVM and its establish() gives no descriptor.
 * This one checks the numeric addresses it is given, refuses a tunnel without an address as the
 * system does, keeps the last tunnel's addresses and routes, and establishes a descriptor on a
 * scratch file, so FsVPNService.connect() runs its real path.
 * Nothing is tunnelled.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** "address/prefix" of the last established tunnel. */
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();

    @RealObject private VpnService.Builder builder;
    private final List<String> pendingAddresses = new ArrayList<>();
    private final List<String> pendingRoutes = new ArrayList<>();

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        pendingAddresses.add(numeric(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        pendingRoutes.add(numeric(address, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        numeric(address, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (pendingAddresses.isEmpty()) throw new IllegalArgumentException("At least one address must be specified");
        addresses.clear();
        addresses.addAll(pendingAddresses);
        routes.clear();
        routes.addAll(pendingRoutes);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private static String numeric(String address, int prefixLength) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]+")) throw new IllegalArgumentException("Bad address: " + address);
        try {
            InetAddress parsed = InetAddress.getByName(address);
            if (prefixLength < 0 || prefixLength > parsed.getAddress().length * 8) throw new IllegalArgumentException("Bad prefix");
            return parsed.getHostAddress() + "/" + prefixLength;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }
}
