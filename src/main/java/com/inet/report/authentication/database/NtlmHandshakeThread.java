/*
 * Runs a JDBC login on its own thread and relays NTLM handshake tokens between that login and the
 * caller, using wait and notify on this thread object. The caller starts the thread with message 1
 * and reads the server challenge from getMessage2 once the driver hands it to setMessage2. The
 * caller then passes its response to getConnection, where the driver picks it up through
 * getMessage3. The resulting connection or a user-friendly error text is left in fields for the
 * caller.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.tds.NtlmHandshake;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.annotation.Nullable;

public class NtlmHandshakeThread extends Thread implements NtlmHandshake {

    /**
     * The value is passed to DriverManager.setLoginTimeout, which takes seconds.
     */
    private static final ConfigValue<Integer> LOGIN_TIMEOUT = new ConfigValue<>(ConfigKey.LOGIN_TIMEOUT);

    private String loginUrl;
    private byte[] message1;
    private byte[] message2;
    private byte[] message3;

    private Connection connection;
    private String errorMsg;


    NtlmHandshakeThread(String loginUrl, byte[] message1) {
        super("Authentication Database Connection");
        this.loginUrl = loginUrl;
        this.message1 =  message1;
    }

    @Override
    public byte[] getMessage1() throws IOException
    {
        logMessage("Message 1: ", message1);
        return message1;
    }

    @Override
    public void setMessage2(byte[] msg2) throws IOException
    {
        message2 = msg2;

        synchronized(this) {
            notify();
        }

    }

    @Override
    public byte[] getMessage3() throws IOException, SQLException
    {
        synchronized(this) {
            if(message3 == null) {
                try {
                    // Waits at most 10 seconds; if no token arrives by then, null is logged and
                    // returned.
                    wait(10000);
                } catch(InterruptedException e) {
                    throw new SQLException("Windows authentication is failing,",
                                           "28000");
                }
            }
        }
        logMessage("Message 3: ", message3);
        return message3;
    }

    @Override
    public void run() {
        try {
            Properties info = new Properties();
            // This object is stored under the interface class as key, not a string, so the driver
            // can find the handshake in the connection properties.
            info.put(NtlmHandshake.class, this);
            DriverManager.setLoginTimeout(LOGIN_TIMEOUT.get());
            if(BasicLoginProcessor.LOGGER.isDebug()) {
                BasicLoginProcessor.LOGGER.debug(loginUrl+info);
            }
            connection = DriverManager.getConnection(loginUrl, info);
        } catch(SQLException e) {
            BasicLoginProcessor.LOGGER.debug(e);
            errorMsg = StringFunctions.getUserFriendlyErrorMessage(e);
        }

        // Wakes any waiting caller whether the login succeeded or failed.
        synchronized(this) {
            notify();
        }
    }

    byte[] getMessage2() {
        synchronized(this) {
            if(message2 == null) {
                try {
                    // Waits up to 10 seconds; the notify at the end of run also ends this wait, so
                    // null is returned when the login fails before a challenge arrives.
                    wait(10000);
                } catch(InterruptedException e) {
                    BasicLoginProcessor.LOGGER.debug(e);
                }
            }
        }

        logMessage("Message 2: ", message2);
        return message2;
    }
    
    @Nullable
    Connection getConnection(byte[] token) {
        // The token is stored before notify, so a woken getMessage3 finds it.
        this.message3 = token;
        synchronized (this) {
            notify();
            try {
                // If neither a connection nor an error has arrived, a second 5 second wait
                // follows, for up to 10 seconds in all.
                wait(5000);
                if (connection == null && errorMsg == null) {
                    wait(5000);
                }
            } catch (InterruptedException e) {
                BasicLoginProcessor.LOGGER.debug(e);
            }
        }
        return connection;
    }

    @Nullable
    String getErrorMsg() {
        return errorMsg;
    }

    private static void logMessage(String msg, @Nullable byte[] data) {
        if(BasicLoginProcessor.LOGGER.isDebug()) {
            BasicLoginProcessor.LOGGER.debug(msg + (data == null ? null :
                                    Base64.getEncoder().encodeToString(data)));
        }
    }
}
