/*
 * Talks to a report server over a plain socket with length-prefixed replies. Each request starts
 * with a one-byte command followed by the parameters as a newline-terminated query string. The
 * expected order is open, which connects, then getEngine, which fetches and caches an engine over
 * that connection. Next comes connect(), which sends the cached engine and closes the socket, then
 * getData, which reconnects, asks for the result and closes again, and finally close. All these
 * steps share the socket and stream fields, which closeSocket resets.
 */
package com.inet.report;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

public final class SessionBridgeFactory extends BridgeCore {
    int port;
    /**
     * A null host makes connect use the local host.
     */
    String host;
    /**
     * Request parameters sent as the query string; connect() and getData also write into it (cmd,
     * page, content).
     */
    Properties parameters;
    Engine engine;
    Socket socket;
    InputStream input;
    OutputStream output;

    /**
     * Connection failures are only printed; the factory is still returned, just without an open
     * socket.
     */
    public static BridgeCore open(Properties parameters, int port) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) new StringBuffer().append("ReportBridge: opening socket connection to local port ").append(port).toString());
        }
        SessionBridgeFactory factory = new SessionBridgeFactory();
        factory.parameters = parameters;
        factory.port = port;
        factory.host = null;
        try {
            factory.connect(factory.host);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        return factory;
    }

    public static BridgeCore open(Properties parameters, String host, int port) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) new StringBuffer().append("ReportBridge: opening socket connection to host:port ").append(host).append(":").append(port).toString());
        }
        SessionBridgeFactory factory = new SessionBridgeFactory();
        factory.parameters = parameters;
        factory.port = port;
        factory.host = host;
        try {
            factory.connect(factory.host);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        return factory;
    }

    private void closeSocket() throws IOException {
        if (this.output != null) {
            this.output.close();
        }
        if (this.input != null) {
            this.input.close();
        }
        if (this.socket != null) {
            this.socket.close();
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    private void connect(String host) throws IOException {
        // Any previous socket is closed first, so each connect replaces the connection instead of
        // adding a second one.
        closeSocket();
        InetAddress inetAddress = null;
        if (host == null) {
            inetAddress = InetAddress.getLocalHost();
        } else {
            inetAddress = InetAddress.getByName(host);
        }
        this.socket = new Socket(inetAddress, this.port);
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
    }

    public final Engine getEngine() throws IOException, ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) "ReportBridge: getEngine called");
        }
        // The engine is fetched once per bridge; close clears it, so a later call asks the server
        // again.
        if (this.engine != null) {
            return this.engine;
        }
        // Command byte 1 is not used here; command byte 2 asks for the engine, and the reply is a
        // length read by readInt followed by that many bytes of the stored engine.
        this.output.write(2);
        this.output.write(new StringBuffer().append(BridgeCore.toQueryString(this.parameters)).append("\n").toString().getBytes());
        this.output.flush();
        int dataSize = RemoteInterface.readInt(this.input);
        // A zero length means the server already has a cached entry. Null is returned and nothing
        // is cached here, so the next call sends the request again.
        if (dataSize == 0) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "ReportBridge: getEngine finished, cache entry exists, returning NULL");
            }
            return null;
        }
        byte[] engineBytes = RemoteInterface.readBytes(this.input, dataSize);
        // The engine's location is the "report" parameter turned into a file URL; if that
        // parameter is missing, new File throws.
        this.engine = RDC.loadEngine(new File(this.parameters.getProperty("report")).toURI().toURL(), new ByteArrayInputStream(engineBytes), null, this.parameters);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) new StringBuffer().append("ReportBridge: getEngine received engine ").append(this.engine).toString());
        }
        return this.engine;
    }

    @Override
    public final void connect() throws IOException, ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) "ReportBridge: execute called");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The cached engine is saved to bytes and sent with its length in front. The server is
            // expected to answer 0, and any other value is only logged, not raised.
            RDC.saveEngine(buffer, this.engine);
            byte[] engineBytes = buffer.toByteArray();
            RemoteInterface.writeInt(this.output, engineBytes.length);
            this.output.write(engineBytes);
            this.output.flush();
            if (RemoteInterface.readInt(this.input) != 0) {
                BaseUtils.error("ReportBridge: Protocol violation error");
            }
            // After a refresh command the next getData must fetch a page, so cmd is switched to
            // get_pg, with page 1 unless a page was already given.
            if (this.parameters.getProperty("cmd", "").equals("rfsh")) {
                this.parameters.put("cmd", "get_pg");
                if (this.parameters.getProperty("page", "").length() == 0) {
                    this.parameters.put("page", "1");
                }
            }
        } finally {
            // The socket is closed even on failure, which is why getData opens a new connection
            // before it sends its request.
            closeSocket();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "ReportBridge: execute ended, finished closing down socket");
            }
        }
    }

    @Override
    public final byte[] getData() {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) "ReportBridge: getResponseData started, about to open socket");
        }
        byte[] obj = null;
        try {
            connect(this.host);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) "ReportBridge: opened socket");
            }
            // Command byte 1 asks for the result. The reply holds two length-prefixed blocks:
            // first the content type, stored under "content" in the parameters, then the data
            // itself.
            this.output.write(1);
            String query = new StringBuffer().append(BridgeCore.toQueryString(this.parameters)).append("\n").toString();
            this.output.write(query.getBytes());
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) new StringBuffer().append("ReportBridge: finished sending request URL to server ").append(query).toString());
            }
            this.output.flush();
            int contentLength = RemoteInterface.readInt(this.input);
            // new String(byte[]) decodes with the platform default charset.
            String content = new String(RemoteInterface.readBytes(this.input, contentLength));
            this.parameters.put("content", content);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) new StringBuffer().append("ReportBridge: received content type: ").append(content).toString());
            }
            int contentLength2 = RemoteInterface.readInt(this.input);
            obj = RemoteInterface.readBytes(this.input, contentLength2);
            try {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "ReportBridge: about to close socket");
                }
                closeSocket();
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "ReportBridge: getResponseData ended");
                }
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }
        } catch (Throwable t2) {
            // Any failure is printed and the socket is closed. The method then returns null, or
            // the data if it was already read before a failure while closing.
            BaseUtils.printStackTrace(t2);
            try {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "ReportBridge: about to close socket");
                }
                closeSocket();
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) "ReportBridge: getResponseData ended");
                }
            } catch (Throwable t3) {
                BaseUtils.printStackTrace(t3);
            }
        }
        return obj;
    }

    @Override
    public final void close() throws IOException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug((Object) "ReportBridge: dispose called");
        }
        closeSocket();
        // Dropping the engine makes the next getEngine ask the server for a fresh one.
        this.engine = null;
    }
}
