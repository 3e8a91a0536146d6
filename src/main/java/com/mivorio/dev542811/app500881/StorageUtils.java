/*
 * Answers two questions asked before a download: whether external storage is mounted, and whether
 * a Wi-Fi or Ethernet interface is up. Both checks are static and keep no state, and
 * canDownloadNow reads the live interface list on every call.
 */
package com.mivorio.dev542811.app500881;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Device checks made before downloading: external storage (where downloads go) and the network.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        // Only the MEDIA_MOUNTED state counts, so read-only or unmounted storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start only over Wi-Fi or Ethernet, never over mobile data: true when such
     * an interface is up.
     */
    public static boolean canDownloadNow() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                String name = ni.getName();
                // Interfaces are told apart only by the start of their name: an "eth0" or "wlan0"
                // that is up and not loopback passes, and any other name fails whatever kind of
                // interface it is.
                if (ni.isUp() && !ni.isLoopback() && (name.startsWith("wlan") || name.startsWith("eth"))) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface list: no network.
        }
        return false;
    }
}
