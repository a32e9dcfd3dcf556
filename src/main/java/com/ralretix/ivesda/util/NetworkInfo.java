/*
 * Finds, once at construction, the interface whose hardware address matches the MAC that
 * WifiManager reports, and keeps its first IPv4 interface address. The getters then format that
 * single snapshot as an address string and a dotted subnet mask. If no match is found, or a
 * SocketException occurs while listing interfaces, the snapshot is null and both getters return
 * null.
 */
package com.ralretix.ivesda.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class NetworkInfo {
    /**
     * Set only in the constructor and never refreshed, so later network changes are not seen by
     * this instance.
     */
    private InterfaceAddress m_address;

    private static final String TAG = "NetworkInfo";

    public NetworkInfo(Context ctx) {
        m_address = getInterfaceAddress(ctx);
    }

    public String getIpAddress() {
        String s = null;
        if (m_address != null) {
            String addr = m_address.getAddress().toString();
            s = addr.substring(addr.indexOf('/') + 1);
        }
        return s;
    }

    public String getSubnetMask() {
        String s = null;
        if (m_address != null) {
            // Builds the mask by shifting ones left past the host bits: prefix 24 gives -1 << 8,
            // which is 0xFFFFFF00, printed as 255.255.255.0.
            int shift = (-1) << (32 - m_address.getNetworkPrefixLength());

            s = intToIp(shift);
        }
        return s;
    }

    /*
    * Converts an int to address string.
    */
    private String intToIp(int i) {

        // Reads the int big-endian, one octet per shift, so 0xC0A80105 gives 192.168.1.5.
        return (i >> 24 & 0xFF) + "." + (i >> 16 & 0xFF) + "." + (i >> 8 & 0xFF) + "." + (i & 0xFF);
    }

    /*
    * Gets interface address of wireless interface.
    */
    private InterfaceAddress getInterfaceAddress(Context ctx) {
        InterfaceAddress result = null;

        try {
            WifiManager wifiman = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiman != null) {
                WifiInfo wifi = wifiman.getConnectionInfo();
                String strMAC = wifi.getMacAddress();
                // Parses the colon-separated MAC by taking two hex digits every three characters:
                // "aa:bb:cc:dd:ee:ff" fills the six bytes at c = 0, 3, 6, 9, 12 and 15.
                if (!strMAC.isEmpty()) {
                    byte[] WifiMAC = new byte[6];
                    int c = 0;
                    int writepos = 0;
                    while (c < strMAC.length()) {
                        String octet = strMAC.substring(c, c + 2);
                        WifiMAC[writepos] = Integer.decode("0x" + octet).byteValue();
                        c = c + 3;
                        ++writepos;
                    }

                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        // Loopback, down, virtual and point-to-point interfaces are skipped before
                        // their hardware addresses are compared.
                        if (intf.isLoopback() || !intf.isUp()
                                || intf.isVirtual() || intf.isPointToPoint()) {
                            continue;
                        }
                        byte[] ThisMAC = intf.getHardwareAddress();
                        if (ThisMAC != null) {
                            if (Arrays.equals(ThisMAC, WifiMAC)) {
                                List<InterfaceAddress> addrs = intf.getInterfaceAddresses();

                                for (InterfaceAddress addr : addrs) {
                                    if (isValidIp4Address(addr
                                            .getAddress().getHostAddress())) {
                                        result = addr;
                                        // This break ends only the address loop. The interface
                                        // scan continues, so if more than one interface matched,
                                        // the last match's address is kept.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Exception getting IP, check your WiFi connection");
        }

        return result;
    }

    /**
     * Parses a numeric host string: an IPv6 literal yields an Inet6Address and so false, and a
     * name that cannot be resolved also gives false.
     */
    public boolean isValidIp4Address(String hostName) {
        boolean result = false;
        try {
            InetAddress addr = Inet4Address.getByName(hostName);
            if (addr instanceof Inet4Address) {
                result = true;
            }
        } catch (UnknownHostException e) {
            result = false;
        }
        return result;
    }
}
