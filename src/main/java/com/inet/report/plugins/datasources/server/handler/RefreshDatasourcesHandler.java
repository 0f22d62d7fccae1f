package com.inet.report.plugins.datasources.server.handler;

import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.util.ClassFinder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * This class is used to refresh loaded and discovered JDBC driver classes.
 *
 */
public class RefreshDatasourcesHandler extends BaseServiceMethod<Void, DatasourceValueHolder> {

    /**
     * Refreshes the installed driver classes and databases
     *
     * @param httpServletRequest request
     * @param httpServletResponse response
     * @param void_ void
     * @return ready-to-send object
     * @throws IOException casued by HttpServletResponse
     */
    public DatasourceValueHolder refreshHolder( @Nonnull HttpServletRequest httpServletRequest,
                                                @Nonnull HttpServletResponse httpServletResponse, Void void_ )
            throws IOException {
        // Refresh driver and database classes before building response
        ClassFinder classFinder = createClassFinder();
        // The finder runs asynchronously; the loop below blocks this request until its progress
        // value reaches the maximum.
        classFinder.start();

        // The monitor of this handler is held only to allow wait(); nothing notifies it, so each
        // pass simply sleeps up to 500 ms and rechecks progress.
        synchronized (this) {
            // wait in steps of half a second until the refresh is fully done
            while (classFinder.getValue() < classFinder.getMaximum()) {
                try {
                    // An interrupt is swallowed and the loop keeps waiting, so the request returns
                    // only after the refresh completes.
                    wait(500);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // The holder is built after the refresh so the DBMS type list reflects newly found
        // drivers.
        return createDefaultHolder(httpServletRequest.getLocale());
    }

    /**
     * Creates a default dbms Type File's value holder.
     *
     * @param locale Current locale
     * @return ready-to-send object
     */
    public DatasourceValueHolder createDefaultHolder( Locale locale ) {
        DriverStyleSheetFactory instance = DriverStyleSheetFactory.getInstance(locale);
        return createHolder(instance, instance.getDefaultDriverStyleSheet());
    }

    /**
     * Creates a DatasourceValueHolder based on the current stylesheet and factory.
     *
     * @param instance Instance of DriverStyleSheetFactory
     * @param styleSheet Current stylesheet
     * @return ready-to-send object
     */
    protected DatasourceValueHolder createHolder( DriverStyleSheetFactory instance, DriverStyleSheet styleSheet ) {
        return DatasourceValueHolder.dbmsTypeHolder(styleSheet, instance);
    }

    /**
     * Creates the ClassFinder.
     *
     * @return The ClassFinder.
     */
    protected ClassFinder createClassFinder() {
        // Overridable so the class search can be replaced, for example in tests.
        return ClassFinder.getClassFinderForDriverAndDatabaseClasses();
    }

    @Override
    public String getMethodName() {
        return "refresh-datasources";
    }

    @Override
    public DatasourceValueHolder invoke( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, Void void_ )
            throws IOException {
        return refreshHolder(httpServletRequest, httpServletResponse, void_);
    }
}
