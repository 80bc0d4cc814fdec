package com.zaltenex.panel;

import com.zaltenex.webserver.InternalWebServer;
import com.zaltenex.webserver.Preference;
import com.galvedor.ILog;
import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeType;

import java.awt.image.BufferedImage;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;

/** Builds the links by which other devices reach the internal web server of this computer. */
public final class CastLink {
    /** The shared prefix of all RunDev links. */
    public static final String LINK_PREFIX = "iizirundev://ca?";

    /** Discourage constructing. */
    private CastLink() {
    }

    /** Tells whether the address can be reached from different devices of the same network. */
    public static boolean isOfferedAddress(InetAddress addr) {
        // advertising a loopback, wildcard, multicast or link-local address is useless to another device
        return !(addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress() || addr.isLinkLocalAddress());
    }

    /** Finds all addresses that can be reached from different devices of the same network.
     *
     * @param interfaces the network interfaces of the computer
     * @param locals the addresses the web server is accessible at; empty if accessible everywhere */
    public static List<Address> offer(List<Interface> interfaces, Collection<InetAddress> locals) {
        // IPv4 addresses are listed before IPv6 ones; within each, the interface and address order
        // is kept.
        List<Address> offered = new ArrayList<>(); // IPv4
        List<Address> offeredIPv6 = new ArrayList<>();

        // A null or empty locals means the server accepts on every address, so it filters nothing
        // out.
        for (Interface ifc : interfaces)
            if (ifc.isOffered())
                for (InetAddress addr : ifc.getAddresses())
                    if (isOfferedAddress(addr) && (locals == null || locals.isEmpty() || containsAddress(addr, locals)))
                        (addr instanceof Inet4Address ? offered : offeredIPv6).add(new Address(ifc, addr));

        offered.addAll(offeredIPv6);
        return offered;
    }

    /** Tells whether the collection contains an address with the same octets as \e addr. */
    private static boolean containsAddress(InetAddress addr, Collection<InetAddress> locals) {
        // Matched by octets only, so an IPv4 and an IPv6 address never match, their arrays
        // differing in length.
        byte[] addrBytes = addr.getAddress();

        for (InetAddress local : locals)
            if (Arrays.equals(local.getAddress(), addrBytes))
                return true;

        return false;
    }

    /**
     * Returns the addresses the server is bound to, or an empty list meaning every address: for a
     * null or blank bind, or when any resolved address is the wildcard. An unresolvable bind
     * yields only the loopback address, which isOfferedAddress rejects, so nothing gets offered.
     */
    public static List<InetAddress> resolveBind(String bind) {
        if (bind != null && !(bind = bind.trim()).isEmpty())
            try {
                InetAddress[] resolved = InetAddress.getAllByName(bind);
                for (InetAddress local : resolved)
                    if (local.isAnyLocalAddress())
                        return Collections.emptyList();

                return List.of(resolved);

            } catch (Exception e) {
                ILog.WARNING(CastLink.class, "Cannot resolve the web server's bind address \"" + bind + "\": " + e);
                return List.of(InetAddress.getLoopbackAddress());
            }

        return Collections.emptyList();
    }

    public static List<Address> offerOfThisComputer() {
        Preference pref = Preference.getInstance();
        String addr = pref.getEffectiveBindAddress();
        return offer(enumerate(), resolveBind(addr));
    }

    /** An address of a network interface of this computer. */
    public static final class Address {
        private final Interface networkInterface;
        private final InetAddress inetAddress;

        private Address(Interface networkInterface, InetAddress inetAddress) {
            this.networkInterface = networkInterface;
            this.inetAddress = inetAddress;
        }

        public Interface getInterface() {
            return networkInterface;
        }

        public InetAddress getAddress() {
            return inetAddress;
        }

        /**
         * @return the host part of an {@linkplain CastLink RunDev link}. An {@linkplain Inet6Address IPv6} is
         *         resolved, for easier typing, into the zeros compressing form that eschews leading zeros of the
         *         individual segments. The scope ID is stripped. To wit,
         *            <br>{@code 2001:db8:0:0:0:0:0:2f} is resolved into {@code 2001:db8::2f},
         *            <br>while {@code 2001:db8::2f%eth0} into {@code 2001:db8::2f}.
         */
        public String getHost() {
            return hostOf(inetAddress);
        }

        /** @return a description of the address for the user. */
        public String getText() {
            return networkInterface.getDisplayName() + ": " + getHost();
        }

        /** @return the {@linkplain CastLink RunDev link} containing the host and \e port. */
        public String getLink(int port) {
            return buildLink(getHost(), port);
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /** A network interface. */
    public static final class Interface {
        private final String name;
        private final String displayName;
        private final String mediumType;

        private final boolean up;
        private final boolean loopback;
        private final boolean pointToPoint;
        private final boolean hardwareAddress;
        private final boolean virtualMachine;
        private final boolean defaultRoute;

        private final List<InetAddress> addresses;

        public Interface(String name, String displayName, String mediumType, boolean up, boolean loopback, boolean pointToPoint,
                boolean hardwareAddress, boolean virtualMachine, List<InetAddress> addresses) {
            this(name, displayName, mediumType, up, loopback, pointToPoint, hardwareAddress, virtualMachine, false, addresses);
        }

        public Interface(String name, String displayName, String mediumType, boolean up, boolean loopback, boolean pointToPoint,
                boolean hardwareAddress, boolean virtualMachine, boolean defaultRoute, List<InetAddress> addresses) {
            this.name = name;
            // A missing or blank display name falls back to the interface name.
            this.displayName = displayName == null || displayName.isBlank() ? name : displayName.trim();
            this.mediumType = mediumType;

            this.up = up;
            this.loopback = loopback;
            this.pointToPoint = pointToPoint;
            this.hardwareAddress = hardwareAddress;
            this.virtualMachine = virtualMachine;
            this.defaultRoute = defaultRoute;

            // The copy is unmodifiable; a null list or a null address throws NullPointerException.
            this.addresses = List.copyOf(addresses);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            // The medium is appended unless the name already mentions it, ignoring case: "LAN"
            // with "Ethernet" gives "LAN (Ethernet)", while "Ethernet 2" stays as it is.
            return mediumType == null || displayName.toLowerCase().contains(mediumType.toLowerCase()) ?
                    displayName : displayName + " (" + mediumType + ")";
        }

        public List<InetAddress> getAddresses() {
            return addresses;
        }

        /** @return \c true if the interface has the address that carries the default route. */
        public boolean isDefaultRoute() {
            return defaultRoute;
        }

        /** Tells whether the links of this interface are offered to the user. */
        public boolean isOffered() {
            // A virtual-machine interface is offered only when it carries the default route; an
            // interface without a hardware address never is.
            return up && !loopback && !pointToPoint && hardwareAddress && (!virtualMachine || defaultRoute);
        }

        @Override
        public String toString() {
            return name + " \"" + getDisplayName() +
                    "\" up=" + up + " loopback=" + loopback + " p2p=" + pointToPoint +
                    " hw=" + hardwareAddress + " vm=" + virtualMachine + " defaultRoute=" + defaultRoute + " " + addresses;
        }
    }

    public static List<Interface> enumerate() {
        Map<String, NetworkIF> hwIfs = new HashMap<>();

        try {
            // Throwable is caught so that a failing OSHI, even with an Error, only loses the
            // alias, medium and virtual-machine details; the JDK listing below still runs. Entries
            // are matched by interface name.
            for (NetworkIF hwIf : new SystemInfo().getHardware().getNetworkIFs(true))
                hwIfs.put(hwIf.getName(), hwIf);

        } catch (Throwable unusable) {
            ILog.WARNING(CastLink.class, "Cannot read the network interfaces through OSHI: " + unusable);
        }

        List<InetAddress> defaultRouteSources = getDefaultRouteSources();
        List<Interface> interfaces = new ArrayList<>();

        try {
            for (NetworkInterface ifc : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    byte[] mac = ifc.getHardwareAddress(); // null, if not hardware MAC

                    NetworkIF hwIf = hwIfs.get(ifc.getName());
                    String displayName = ifc.getDisplayName();
                    String mediumType = null;
                    boolean virtualMachine = false;
                    if (hwIf != null) {
                        String hwDisplayName = hwIf.getIfAlias();
                        if (hwDisplayName != null && !hwDisplayName.isBlank())
                            displayName = hwDisplayName; // prefer the interface alias
                        int mediumTypeIdx = hwIf.getNdisPhysicalMediumType();
                        mediumType = hwIf.getIfType() == 71 /* IEEE 802.11 */ || mediumTypeIdx == 9 /* native 802.11 */ ?
                                "Wi-Fi" : mediumTypeIdx == 14 /* 802.3 */ ? "Ethernet" : null;
                        virtualMachine = hwIf.isKnownVmMacAddr();
                    }

                    List<InetAddress> addresses = Collections.list(ifc.getInetAddresses());
                    boolean defaultRoute = false;
                    for (InetAddress addr : addresses)
                        if (containsAddress(addr, defaultRouteSources))
                            defaultRoute = true;

                    // An empty MAC counts as a missing one, so such an interface is not offered.
                    interfaces.add(new Interface(ifc.getName(), displayName, mediumType, ifc.isUp(), ifc.isLoopback(),
                            ifc.isPointToPoint(), mac != null && mac.length > 0, virtualMachine, defaultRoute, addresses));

                } catch (SocketException unusable) {
                    // An unreadable interface is skipped while the others are still listed.
                    ILog.WARNING(CastLink.class, "Cannot read the network interface " + ifc.getName() + ": " + unusable);
                }
            }

            return interfaces;

        } catch (SocketException unusable) {
            ILog.WARNING(CastLink.class, "Cannot list the network interfaces: " + unusable);
        }

        // Reached only when the listing itself fails, so the list is empty.
        return interfaces;
    }

    /** The local source addresses that the system picks for the default route. */
    public static List<InetAddress> getDefaultRouteSources() {
        List<InetAddress> sources = new ArrayList<>();

        // connect/2 on an unbound UDP socket sends nothing, but makes the kernel pick the
        // outgoing interface and source address for the destination:
        for (String dst : new String[] { "192.0.2.1", "2001:db8::1" }) // both non-routable, TEST-NET-1/doc.
            try (DatagramSocket socket = new DatagramSocket()) {
                // Nothing is sent, so the port merely completes the destination. A family without
                // a route throws and is skipped, so the list holds zero to two sources.
                socket.connect(InetAddress.getByName(dst), 9);
                InetAddress addr = socket.getLocalAddress();
                if (addr != null && !addr.isAnyLocalAddress())
                    sources.add(addr);

            } catch (Exception unusable) {
                /* no route/af of that "dst" */
            }

        return sources;
    }

    /** @return the port the web server listens on, or 0 if it is not running. */
    public static int getServerPort() {
        InternalWebServer server = InternalWebServer.getInstance();
        return server != null ? server.getWebServerPort() : 0;
    }

    /** @return the host part of an address in a RunDev link. @see {@link Address#getHost()}. */
    public static String hostOf(InetAddress addr) {
        if (!(addr instanceof Inet6Address))
            return addr.getHostAddress();

        byte[] octets = addr.getAddress();
        int[] words = new int[8];
        for (int i = 0; i < 8; i++)
            words[i] = (octets[2 * i] & 0xff) << 8 | (octets[2 * i + 1] & 0xff);

        // compress the first longest run of two or more zero words:
        int bestWord = -1;
        // Starting at 1 lets only runs of two or more zero words qualify, and the strict
        // comparison keeps the first of equally long runs: 2001:db8:0:0:1:0:0:1 becomes
        // 2001:db8::1:0:0:1.
        int bestLength = 1;
        for (int i = 0; i < 8;) {
            if (words[i] != 0) {
                i++;
                continue;
            }

            int runWord = i;
            while (i < 8 && words[i] == 0)
                i++;
            if (i - runWord > bestLength) {
                bestWord = runWord;
                bestLength = i - runWord;
            }
        }

        StringBuilder ip6 = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            if (i == bestWord) {
                ip6.append("::");
                // Skips the rest of the run; the loop's increment then lands just after it. An
                // all-zero address thus gives "::", and the loopback "::1".
                i += bestLength - 1;
                continue;
            } else if (ip6.length() > 0 && ip6.charAt(ip6.length() - 1) != ':')
                ip6.append(':');

            // After "::" no extra colon is added, the last character already being ':'. Words
            // print in lower-case hex without leading zeros, e.g. 0x0db8 as db8.
            ip6.append(Integer.toHexString(words[i]));
        }

        return ip6.toString();
    }

    /** Constructs a {@linkplain CastLink RunDev link} containing \e host and the port the server listens on. */
    public static String buildLink(String host, int port) {
        return LINK_PREFIX + "addr=" + encodeComponent(host) + "&port=" + port;
    }

    /** @return the string percent-encoded in \c UTF-8, leaving letters, digits and -_.!~*'() as they are. */
    public static String encodeComponent(String text) {
        StringBuilder component = new StringBuilder();

        for (byte octet : text.getBytes(StandardCharsets.UTF_8)) {
            int chr = octet & 0xff; // octet is signed

            // Each non-ASCII octet fails these tests and is escaped on its own, so é (UTF-8 C3 A9)
            // becomes %C3%A9; forDigit yields lower case, hence the upper-casing.
            if (chr >= 'a' && chr <= 'z' || chr >= 'A' && chr <= 'Z' || chr >= '0' && chr <= '9' ||
                    "-_.!~*'()".indexOf(chr) >= 0)

                component.append((char)chr);

            else
                component.append('%').
                        append(Character.toUpperCase(Character.forDigit(chr >> 4, 16))).
                        append(Character.toUpperCase(Character.forDigit(chr & 0xf, 16)));
        }

        return component.toString();
    }

    /** @return a QR code image of the link in the given size. */
    public static BufferedImage createQRImage(String link, int wh) throws BarcodeException {
        return BarcodeType.QR_CODE.createBuilder().text(link).size(wh).asBufferedImage();
    }
}
