/*
 * Serves report requests over a raw socket instead of a servlet container. The public constructor
 * reloads the configuration, installs a shared thread pool as pool manager and registers the
 * socket as an endpoint with the SocketEndPointManager singleton, and execute then hands that
 * endpoint to the manager. writeHtmlPage works on the instance's own properties and output stream:
 * it either writes the report itself or, after the global properties checker has passed the
 * properties, writes an HTML viewer page.
 */
package com.inet.report;

import com.inet.report.pool.ThreadPool;
import com.inet.report.statistic.StatisticsCollector;
import com.inet.report.util.PropertiesNormalizer;
import com.inet.report.util.ReportResponseWriter;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.mortbay.io.bio.SocketEndPoint;

public class ReportSocket {
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Static, so every socket shares one pool, and each constructor call sets it again as the pool
     * manager.
     */
    private static ThreadPool threadPool = new ThreadPool("ReportThreadPool");
    private Properties props = null;
    private SocketEndPoint endPoint;
    private SocketEndPointManager connectionManager;

    public ReportSocket(Socket socket) {
        this.props = new Properties();
        ReportSettings.reloadConfiguration();
        ReportSettings.setPoolManager(threadPool);
        this.connectionManager = SocketEndPointManager.getInstance();
        this.endPoint = this.connectionManager.createEndPoint(socket);
        try {
            // The output is buffered in 3000-byte blocks; callers rely on the buffered stream to
            // send data in chunks.
            this.outputStream = new BufferedOutputStream(socket.getOutputStream(), 3000);
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
            // An error page can only be sent when the output stream was already opened, that is
            // when getInputStream failed.
            if (this.outputStream != null) {
                BaseUtils.printStackTrace(e);
                ReportResponseWriter.sendEngineErrorPage(null, null, e, this.outputStream, this.props);
            }
        }
    }

    /**
     * Leaves endpoint and connection manager null, so the setters only change the local streams
     * and execute has no endpoint to hand over.
     */
    ReportSocket(Properties properties) {
        this.props = properties;
        ReportSettings.reloadConfiguration();
    }

    public void execute() {
        this.connectionManager.handle(this.endPoint);
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        if (this.endPoint != null) {
            this.endPoint.setInputStream(this.inputStream);
        }
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        if (this.endPoint != null) {
            this.endPoint.setOutputStream(this.outputStream);
        }
    }

    public void setPropertiesChecker(PropertiesChecker propertiesChecker) {
        // Sets the global checker, which the whole process uses, not just this socket.
        ReportSettings.propertiesChecker = propertiesChecker;
        if (this.connectionManager != null) {
            this.connectionManager.setPropertiesChecker(propertiesChecker);
        }
    }

    void writeHtmlPage(String context) throws Exception {
        StatisticsCollector.record();
        PropertiesNormalizer.normalize(this.props);
        // True means the report is written directly; false builds an HTML viewer page.
        boolean resolveContentType = ReportSettings.resolveContentType(this.props);
        String property = this.props.getProperty("password", null);
        if (resolveContentType) {
            ReportSettings.resolveReportUrl(this.props);
            ReportResponseWriter.writeReport(null, null, this.outputStream, this.props, ReportSettings.propertiesChecker, null);
        } else if (this.outputStream == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("writeHtmlPage cancled (out is null)");
            }
        } else {
            if (property != null) {
                this.props.put("password", RDC.encrypt(property));
            }
            this.props.put("queryStr", ReportSettings.getRelevantParams(this.props));
            String property2 = this.props.getProperty("http_server_port");
            // The report URL is http_server_port plus the context argument, "?" and the query
            // string built above.
            this.props.put("report", property2 + context + "?" + this.props.getProperty("queryStr"));
            this.props.put("content", "text/html; charset=UTF-8");
            try {
                if (ReportSettings.propertiesChecker != null) {
                    ReportSettings.propertiesChecker.checkHtmlPageProperties(this.props);
                }
            } catch (Throwable th) {
                BaseUtils.warning("Could not execute checkHTMLPageProperties");
                BaseUtils.printStackTrace(th);
                // Checked exceptions and errors are rethrown unchanged; any other Throwable is
                // wrapped in an Exception.
                if (th instanceof Exception) {
                    throw (Exception) th;
                }
                if (th instanceof Error) {
                    throw (Error) th;
                }
                throw new Exception(th);
            }
            // log the properties without the password
            Properties loggedProps = (Properties) this.props.clone();
            loggedProps.remove("password");
            BaseUtils.info(loggedProps);
            BaseUtils.info("End of props after checkHtmlPageProperties and before writeHtmlPage");
            ReportResponseWriter.writeHtmlPage(null, null, this.outputStream, this.props);
        }
    }
}
