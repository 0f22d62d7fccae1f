package com.inet.lib.util;

import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A small NTP client ping to fetch the current time from a NTP server.
 */
public class TimeServer {

    /**
     * Offset of 1 Jan 1900 from the Unix epoch in milliseconds; adding it turns NTP-era
     * milliseconds into Java time, subtracting it does the reverse.
     */
    private static final long JAN1900 = -2208988800000L;

    /**
     * @return current system time or if available a NTP server time in milliseconds
     */
    public static long currentTimeMillis() {
        long time = System.currentTimeMillis();
        try {
            // The privileged block lets the network access run even when callers lack socket
            // permissions; any failure falls through to the local time.
            return AccessController.doPrivileged((PrivilegedExceptionAction<Long>)() -> TimeServer.queryNtpTime(time));
        } catch (PrivilegedActionException e) {
            // PrivilegedActionException only wraps the checked cause, so the cause is logged
            // instead of the wrapper.
            LogManager.getConfigLogger().debug(e.getCause().toString());
        } catch (Throwable e) {
            LogManager.getConfigLogger().debug(e);
        }
        return time;
    }

    /**
     * Tries each pool host in turn and returns the first answer; throws the last IOException only
     * if every host failed.
     */
    static long queryNtpTime(long time) throws IOException {
        final byte[] data = new byte[48];
        data[0] = 0x1b;// 0x1b == 00-011-011 meaning leap indicator 0, version 3, mode 3 (client)
        // transmit timestamp: number of seconds counted from 01.01.1900, starting at index 40
        writeBigEndianInt((time - JAN1900) / 1000, data, 40);
        final DatagramSocket socket = new DatagramSocket();
        // With 150 ms per host and five hosts, a total outage costs about 750 ms plus name
        // lookups.
        socket.setSoTimeout(150);
        // All name lookups happen up front, so an unknown host aborts before any packet is sent.
        final DatagramPacket[] toQuery = new DatagramPacket[]{
            new DatagramPacket(data, data.length, InetAddress.getByName("3.pool.ntp.org"), 123),
            new DatagramPacket(data, data.length, InetAddress.getByName("2.pool.ntp.org"), 123),
            new DatagramPacket(data, data.length, InetAddress.getByName("1.pool.ntp.org"), 123),
            new DatagramPacket(data, data.length, InetAddress.getByName("0.pool.ntp.org"), 123),
            new DatagramPacket(data, data.length, InetAddress.getByName("pool.ntp.org"), 123)};
        final byte[] buffer = new byte[48];
        DatagramPacket received = null;
        IOException lastEx = null;
        for (int i = 0; i < toQuery.length; i++) {
            try {
                socket.send(toQuery[i]);
                received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                // Clears earlier failures so a later success is not reported as an error.
                lastEx = null;
                break;
            } catch (IOException ex) {
                lastEx = ex;
            }
        }
        socket.close();
        if (lastEx != null) {
            throw lastEx;
        }
        // timestamp received
        long ntpSeconds = readUnsignedInt(buffer, 40);
        // NTP seconds wrap every 2^32 s; a value without the top bit is treated as era 1 by adding
        // 2^32.
        if ((ntpSeconds & 0x80000000L) == 0) { // if the highest bit is not set, the seconds belong to the next era
            ntpSeconds |= 0x100000000L;
        }
        // fraction of a second starting at index 44, converted to milliseconds
        long fractionAsMillis = readUnsignedInt(buffer, 44) * 500 / 0x7fffffff;
        return ntpSeconds * 1000 + JAN1900 + fractionAsMillis;
    }

    /**
     * Writes the low 32 bits of v, most significant byte first; higher bits are dropped.
     */
    private static void writeBigEndianInt(long v, byte[] b, int off) {
        b[off++] = (byte)((v) >> 24);
        b[off++] = (byte)((v) >> 16);
        b[off++] = (byte)((v) >> 8);
        b[off++] = (byte)((v) >> 0);
    }

    /**
     * Reads four bytes big endian and masks each one so the sign bit does not spread; the result
     * is 0 to 2^32-1.
     */
    static long readUnsignedInt(byte[] b, int off) {
        return (long)((b[off++] & 0xff)) << 24 | (long)((b[off++] & 0xff)) << 16 | (long)((b[off++] & 0xff)) << 8
                | (long)((b[off++] & 0xff)) << 0;
    }
}
