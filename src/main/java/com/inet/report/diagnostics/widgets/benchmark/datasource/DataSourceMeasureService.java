package com.inet.report.diagnostics.widgets.benchmark.datasource;

import com.inet.lib.list.IntList;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.report.ReportException;
import com.inet.report.diagnostics.CRDiagnosticsPlugin;
import com.inet.report.diagnostics.widgets.benchmark.datasource.server.DataSourceConnections;
import com.inet.shared.diagnostics.shared.DiagnosticsUtils;
import com.inet.shared.diagnostics.widgets.benchmark.model.ArrayMeasurement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Benchmark service measuring the throughput of a data source connection.
 */
public class DataSourceMeasureService extends ServiceMethod<StringWrapped, ArrayMeasurement> {

    /**
     * Measures the throughput of the data source with the given name.
     *
     * @param req the request
     * @param res the response
     * @param dataSourceNameHolder holds the name of the data source
     * @return the measured values or an error message
     * @throws IOException never thrown here
     */
    public ArrayMeasurement measure(HttpServletRequest req, HttpServletResponse res, StringWrapped dataSourceNameHolder) throws IOException {
        // An empty or missing name yields a single -1 value with a message, not an exception.
        String dataSourceName = dataSourceNameHolder.getData();
        if (dataSourceName == null || dataSourceName.isEmpty()) {
            return new ArrayMeasurement(new int[] { -1 },
                    CRDiagnosticsPlugin.MSG.getMsg("benchmark.no_datasource_available"));
        }

        Connection connection = null;
        try {
            // Null means the source is not JDBC based, so nothing can be measured.
            connection = DataSourceConnections.openConnection(dataSourceName);
            if (connection == null) {
                // data source is not JDBC based
                return new ArrayMeasurement(new int[] { -1 },
                        CRDiagnosticsPlugin.MSG.getMsg("benchmark.no_conn_for_not_jdbc_data"));
            }
            return measureThroughput(connection);
        } catch (ReportException e) {
            DiagnosticsUtils.LOGGER.error(e);
            return new ArrayMeasurement(new int[] { -1 },
                    CRDiagnosticsPlugin.MSG.getMsg("benchmark.no_conn_created") + e.getMessage());
        } finally {
            // The connection is closed on every path, including the early returns; a close failure
            // is only logged.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    DiagnosticsUtils.LOGGER.error(e);
                }
            }
        }
    }

    /**
     * Measures throughput by sending and receiving packets using a prepared
     * statement for at most 10 seconds.
     *
     * @param connection for the measurement
     * @return the measured throughput values
     */
    private ArrayMeasurement measureThroughput(Connection connection) {
        // Payload starts at 1024 KB and is halved when the database rejects a packet as too large.
        int kbytes = 1024;
        byte[] data = new byte[kbytes * 1024];
        IntList throughputs = new IntList();
        long globalStart = System.currentTimeMillis();
        Throwable error = null;
        // At most 40 rounds, and the loop also ends once 10 seconds have passed overall.
        for (int i = 0; i < 40; i++) {
            try {
                long currentStart = System.currentTimeMillis();
                long count = 0;
                int timePassed;
                // Repeat until at least one millisecond has elapsed so the division below never
                // divides by zero.
                do {
                    sendPayload(connection, data);
                    count++;
                    timePassed = (int) (System.currentTimeMillis() - currentStart);
                } while (timePassed == 0);
                // Bits per millisecond counting both directions, since the value is sent and read
                // back: 1 MB sent once in 8 ms gives 1048576*8*2/8 = 2097152.
                int throughput = (int) (kbytes * 1024 * count * 8 * 2 / timePassed);
                // The long result is cast to int; a negative value after the cast is capped at
                // Integer.MAX_VALUE.
                if (throughput < 0) {
                    // on very short times the value overflows the int range
                    throughput = Integer.MAX_VALUE;
                }
                throughputs.addElement(throughput);
            } catch (Throwable t) {
                if (t.getMessage() != null && t.getMessage().contains("Packet for query is too large")) {
                    DiagnosticsUtils.LOGGER.warn(String.format("Now using half of the current load (%d KBytes), because faced error: %s", kbytes, t.getMessage()));
                    // Halving and continuing uses up a round without a result; halving down to 0
                    // KB leaves an empty payload.
                    kbytes = kbytes / 2;
                    data = new byte[kbytes * 1024];
                    continue;
                } else {
                    // each iteration will fail for this data source for another reason
                    // we won't get any further data
                    DiagnosticsUtils.LOGGER.error(t);
                    // Any other failure ends the measurement, since later rounds would fail the
                    // same way.
                    error = t;
                    break;
                }
            }
            if (System.currentTimeMillis() - globalStart >= 10000) {
                break;
            }
        }

        // create message
        String errorMsg = "";
        if (error != null) {
            // Without results the answer is a single -1 with the error; with results the values
            // are kept and the error is added to the message.
            if (throughputs.isEmpty()) {
                // finished with error and has no results
                return new ArrayMeasurement(new int[] { -1 }, CRDiagnosticsPlugin.MSG.getMsg("benchmark.no_data_collected_for_selected_source") + error.getMessage());
            }
            errorMsg = CRDiagnosticsPlugin.MSG.getMsg("benchmark.collected_data_but_was_error") + error.getMessage();
        }

        return new ArrayMeasurement(throughputs.toArray(), errorMsg);
    }

    /**
     * Sends packet to the database.
     *
     * @param connection to use for the sending
     * @param data to send
     * @throws SQLException in case of send/receive error
     */
    private void sendPayload(Connection connection, byte[] data) throws SQLException {
        // Oracle needs FROM dual and a BLOB parameter; other databases get the bytes as a binary
        // stream.
        boolean isOracle = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");
        String sql = "SELECT ?";
        if (isOracle) {
            sql += " FROM dual";
        }
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            if (isOracle) {
                stmt.setBlob(1, new ByteArrayInputStream(data), data.length);
            } else {
                stmt.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
            }
            try (ResultSet executeQuery = stmt.executeQuery()) {
                // read the returned value so the payload is transferred back
                executeQuery.next();
                // Reading the value forces the payload to come back from the server.
                executeQuery.getObject(1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "dataSource";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        // Method type code as passed to the service framework.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayMeasurement invoke(HttpServletRequest req, HttpServletResponse res, StringWrapped model) throws IOException {
        return measure(req, res, model);
    }
}
