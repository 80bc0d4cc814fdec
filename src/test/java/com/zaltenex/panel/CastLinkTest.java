/*
 * Drives the address selection and link building of CastLink with hand-built interfaces instead of
 * the machine's own. ifc creates an Interface with flags for up, loopback, point-to-point, MAC,
 * virtual machine and default route. offer filters the interfaces by those flags and by the
 * server's bind addresses. The link helpers format hosts and percent-encode the query.
 */
package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltenex.panel.CastLink.Address;
import com.zaltenex.panel.CastLink.Interface;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The addresses the QR-code window of "Cast to Device" offers, and the link of its QR code. */
class CastLinkTest
{
	/**
	 * getByName parses an IP literal without a name lookup.
	 */
	private static InetAddress ip(String text) throws Exception
	{
		return InetAddress.getByName(text);
	}

	private static Interface ifc(String name, boolean up, boolean loopback, boolean p2p, boolean mac, boolean vm, boolean defaultRoute,
			String... addresses) throws Exception
	{
		InetAddress[] a = new InetAddress[addresses.length];
		for (int i = 0; i < a.length; i++)
			a[i] = ip(addresses[i]);
		return new Interface(name, null, null, up, loopback, p2p, mac, vm, defaultRoute, List.of(a));
	}

	private static List<String> texts(List<Address> offered)
	{
		return offered.stream().map(Address::getText).toList();
	}

	@Test
	void offersReachableAddressesOfUsableInterfacesIPv4FirstAndOnlyThoseTheServerIsBoundTo() throws Exception
	{
		List<Interface> interfaces = List.of(ifc("eth0", true, false, false, true, false, false, "2001:db8::5", "fe80::1", "192.168.1.10"),
				ifc("down", false, false, false, true, false, false, "10.0.0.1"), ifc("lo", true, true, false, false, false, false, "127.0.0.1"),
				ifc("ppp0", true, false, true, true, false, false, "10.0.0.2"), ifc("tun0", true, false, false, false, false, false, "10.0.0.3"),
				ifc("vbox", true, false, false, true, true, false, "10.0.0.4"), ifc("vmnat", true, false, false, true, true, true, "10.0.0.5"));
		// Traced: fe80::1 is link-local and dropped, and down, lo, ppp0 and tun0 (no MAC) are
		// skipped. vbox is a VM interface without the default route and is skipped, while vmnat
		// has the default route and stays. IPv4 addresses come before eth0's IPv6 one, and an
		// empty bind list sets no limit.
		assertEquals(List.of("eth0: 192.168.1.10", "vmnat: 10.0.0.5", "eth0: 2001:db8::5"), texts(CastLink.offer(interfaces, List.of())));
		assertEquals(List.of("vmnat: 10.0.0.5"), texts(CastLink.offer(interfaces, List.of(ip("10.0.0.5"), ip("10.0.0.4")))));
		// Wildcard and blank bind texts resolve to an empty list, which sets no limit. Binding to
		// loopback leaves nothing, since lo is not offered.
		assertEquals(List.of(), CastLink.resolveBind("0.0.0.0"));
		assertEquals(List.of(), CastLink.resolveBind(" "));
		assertEquals(List.of(), texts(CastLink.offer(interfaces, CastLink.resolveBind("127.0.0.1"))));
	}

	@Test
	void linksCarryTheHostWithIPv6CompressedAndEncoded() throws Exception
	{
		// IPv6 hosts are compressed: the first longest run of zeros becomes ::, and a scope such
		// as %1 is dropped.
		assertEquals("::", CastLink.hostOf(ip("0:0:0:0:0:0:0:0")));
		assertEquals("::1", CastLink.hostOf(ip("0:0:0:0:0:0:0:1")));
		assertEquals("2001:db8::1:0:0:1", CastLink.hostOf(ip("2001:db8:0:0:1:0:0:1")));
		assertEquals("fe80::1", CastLink.hostOf(ip("fe80:0:0:0:0:0:0:1%1")));
		// The host is percent-encoded in the addr parameter, so each colon becomes %3A.
		assertEquals("iizirundev://ca?addr=2001%3Adb8%3A%3A2f&port=8080", CastLink.buildLink("2001:db8::2f", 8080));
		// Non-ASCII text is encoded as UTF-8 bytes and a space as %20, while - _ . ! ~ * ' ( ) are
		// left as they are.
		assertEquals("%C3%A9%20a-_.!~*'()", CastLink.encodeComponent("é a-_.!~*'()"));
	}
}
