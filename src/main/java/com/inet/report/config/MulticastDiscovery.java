package com.inet.report.config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public final class MulticastDiscovery implements Runnable {

    /**
     * Creates a discovery helper for the given multicast port and group.
     *
     * @param multicastPort the port to send to and listen on.
     * @param multicastGroup the multicast group address.
     */
    public MulticastDiscovery(int multicastPort, String multicastGroup)  {
        this.port = multicastPort;
        this.multicastGroup = multicastGroup;
    }

    /**
     * Sends a discovery request to the multicast group and collects the answers.
     * A second thread closes the socket if not all answers arrived within about
     * two seconds.
     *
     * @return one row per expected server: host name, address and the reported values.
     * @throws IOException if the socket fails or the answers report different counts.
     */

    public final String[][] scan() throws IOException, UnknownHostException  {
        socket = new MulticastSocket(port);
        group = InetAddress.getByName(multicastGroup);

        socket.joinGroup(group);

        byte buffer[] = {
            105, 45, 110, 101, 116
        };

        request = new DatagramPacket(buffer, buffer.length, group, port);

        finished = false;
        cancelled = false;
        countMismatch = false;
        receivedCount = 0;
        runCount = 0;
        expectedCount = -1;
        results = new String[0][0];

        Thread t = new Thread(this);
        t.start();

        while (runCount == 0) {
           try {
              Thread.sleep(100);
           } catch (Throwable th) {
           }
        }

        t = new Thread(this);
        t.start();

        try {
           t.join();
        } catch (Throwable th) {
           com.inet.report.BaseUtils.printStackTrace(th);
        }

        if (countMismatch) {
           throw new IOException("Different count of connections!");
        }
        return results;
    }

    /**
     * The first call sends the request and records every 40 byte reply until
     * all expected replies arrived or a reply reports a different count.
     * Later calls wait up to two seconds for that and otherwise cancel by
     * closing the socket.
     */

    public final void run()  {
       if (runCount>0) {
          for(int i = 0; (!finished) && (i<20); i++) {
             try {
                 Thread.sleep(100);
             } catch (Throwable th) {
             }
          }
          if (!finished) {
             cancelled = true;
             try { socket.leaveGroup(group); } catch (Throwable th) {}
             try { socket.close(); } catch (Throwable th) {}
          }
          return;
       }

       runCount++;

       try {
          socket.send(request);

          byte inbuf[] = new byte[256];

          DatagramPacket msgPacket = new DatagramPacket(inbuf, inbuf.length);

          while(!finished && !countMismatch) {
             socket.receive(msgPacket);

             if(msgPacket.getLength() == 40) {
                handleReply(msgPacket.getData(), msgPacket.getAddress());
             }
          }
       } catch (Throwable th)
         {
           if (!cancelled) com.inet.report.BaseUtils.printStackTrace(th);
         } finally
           {
             finished = true;
             try { socket.leaveGroup(group); } catch (Throwable th) {}
             try { socket.close(); } catch (Throwable th) {}
           }
    }

    /**
     * Records the information contained in the supplied data buffer.
     * The count at offset 8 plus one gives the number of expected replies.
     *
     * @param buffer the message received from the servers.
     * @param address the address of the server that sent the message.
     */

    private void handleReply(byte[] buffer, InetAddress address) throws Exception {
       if (expectedCount==-1) {
          expectedCount = readInt(buffer, 8) + 1;
          results = new String[expectedCount][10];
          for (int i=0; i<expectedCount; i++) {
             results[i][0] = "no answer to bradcast";
             for (int j=1; j<10; j++) {
                 results[i][j] = "";
             }
          }
       } else {
          if (expectedCount!=readInt(buffer, 8)+1) {
             countMismatch = true;
             return;
          }
       }
       results[receivedCount][0] = address.getHostName();
       results[receivedCount][1] = address.getHostAddress();
       results[receivedCount][2] = String.valueOf(readLong(buffer, 0));
       results[receivedCount][3] = String.valueOf(readInt(buffer, 12));
       results[receivedCount][4] = String.valueOf(readInt(buffer, 16));
       results[receivedCount][5] = String.valueOf(readInt(buffer, 20));
       results[receivedCount][6] = String.valueOf(readInt(buffer, 24));
       results[receivedCount][7] = String.valueOf(readInt(buffer, 28));
       results[receivedCount][8] = String.valueOf(readInt(buffer, 32));
       results[receivedCount][9] = String.valueOf(readInt(buffer, 36));
       receivedCount++;
       if (receivedCount==expectedCount) {
          finished = true;
       }
    }

    // Reads a little-endian long at the given position.
    private static long readLong(byte[] buffer, int pos) {
        long retValue = ((long)(buffer[pos++] & 0xFF)) +
                ((long)(buffer[pos++] & 0xFF) << 8) +
                ((long)(buffer[pos++] & 0xFF) << 16) +
                ((long)(buffer[pos++] & 0xFF) << 24) +
                ((long)(buffer[pos++] & 0xFF) << 32) +
                ((long)(buffer[pos++] & 0xFF) << 40) +
                ((long)(buffer[pos++] & 0xFF) << 48) +
                ((long)(buffer[pos]) << 56);

        return retValue;
    }

    // Reads a little-endian int at the given position.
    private static int readInt(byte[] buffer, int pos) {
        int retValue = (buffer[pos++] & 0xFF) +
                ((buffer[pos++] & 0xFF) << 8) +
                ((buffer[pos++] & 0xFF) << 16) +
                ((buffer[pos]) << 24);

        return retValue;
    }

    private int port = 27893;
    String multicastGroup;
    MulticastSocket socket = null;
    InetAddress group = null;
    DatagramPacket request;
    private int receivedCount;
    private int runCount;
    private int expectedCount;
    boolean finished;
    boolean cancelled;
    boolean countMismatch;
    String results[][];
}
