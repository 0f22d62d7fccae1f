/*
 * Stand-in for com.inet.tds.NtlmHandshake of the vendor's own SQL Server JDBC driver, which no Maven artifact serves:
 * the callback through which that driver runs an NTLM login with messages supplied by the caller. An object of it is
 * put into the connection properties under its class as key.
 */
package com.inet.tds;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Supplies the messages of an NTLM handshake to the driver while it logs in.
 */
public interface NtlmHandshake {

    /**
     * The negotiate message (type 1) that the client sent.
     *
     * @return the message bytes
     * @throws IOException if the message is not available
     */
    byte[] getMessage1() throws IOException;

    /**
     * Hands over the challenge message (type 2) of the database server, to be passed on to the client.
     *
     * @param msg the message bytes
     * @throws IOException if the message can't be passed on
     */
    void setMessage2( byte[] msg ) throws IOException;

    /**
     * The authenticate message (type 3) that the client sent as answer to the challenge.
     *
     * @return the message bytes
     * @throws IOException if the message is not available
     * @throws SQLException if the client does not answer
     */
    byte[] getMessage3() throws IOException, SQLException;
}
