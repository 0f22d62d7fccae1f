/*
 * Supplies the report-cache diagnostics widget. getWidgetDetails walks the keys of the global
 * Cache and records, for each key, its state, sizes, failure cause and a download state that
 * getDownloadState computes against the full key list. getWidgetShortDetails reports only the
 * totals and the number of entries. getServiceMethods exposes three delete actions: one key, one
 * report, or everything. The first two answer with rebuilt details so the view shows the cache
 * after the change. The reloadOnNewRequest setting steers the outcome of getDownloadState.
 */
package com.inet.report.diagnostics.widgets.reportcache;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.diagnostics.widgets.reportcache.model.ReportCacheDetails;
import com.inet.report.diagnostics.widgets.reportcache.model.ReportCacheShortDetails;
import com.inet.shared.diagnostics.shared.DiagnosticsUtils;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ReportCacheWidgetProvider implements DiagnosticsWidgetProvider
{

    /**
     * Read through get() on every getDownloadState call rather than copied into a field at
     * startup.
     */
    private static final ConfigValue<Boolean> reloadOnNewRequest = new ConfigValue<>(ConfigKey.RELOAD_ON_NEW_REQUEST);

    @Override
    public DiagnosticWidget getWidgetBean()
    {
        return new DiagnosticWidget("reportcache", "stat_cache");
    }

    @Override
    public DiagnosticWidgetDetails getWidgetDetails()
    {
        ReportCacheDetails details = new ReportCacheDetails();

        Cache rc = Cache.getCache();
        try
        {
            // This list is only the lookup set handed to getDownloadState; the loop below fetches
            // the keys again with a second getReports call.
            List<ReportCacheKey> reports = Arrays.asList( rc.getReports() );
            for (ReportCacheKey key : rc.getReports())
            {
                ReportCacheDetails.Entry entry = new ReportCacheDetails.Entry();
                entry.setFailed(rc.isFailedReport(key));
                entry.setFinished(rc.isFinished(key));
                entry.setFormat(key.getFormat());
                entry.setParameter(key.getParameter());
                entry.setReport(key.getReport());
                entry.setSizeInMemory(rc.getMemoryUsage(key));
                entry.setSizeOnDisk(rc.getSwapSize(key));
                entry.setFinishedWrittenToStore(rc.isFinishWrittenToStore(key));

                // The failure-cause lookup has its own try, so an exception for one key is logged
                // at info level and that entry and the rest are still listed.
                try
                {
                    Throwable throwable = rc.getFailureCause(key);
                    if (throwable != null)
                    {
                        entry.getFailureCause().add(throwable.getMessage());
                        StackTraceElement[] ste = throwable.getStackTrace();
                        // The message comes first, followed by at most the top eight stack frames,
                        // so failureCause holds no more than nine strings.
                        for (int i = 0; i < ste.length && i < 8; ++i)
                        {
                            entry.getFailureCause().add(ste[i].toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    DiagnosticsUtils.LOGGER.info(e);
                }

                entry.setDownloadIsSame(getDownloadState(key.getParameter(), reports));
                details.getEntries().add(entry);
            }
        }
        catch (ReportException e)
        {
            // A ReportException from getReports ends the listing, but the entries already added
            // are kept and the cache totals below are still filled in.
            DiagnosticsUtils.LOGGER.error(e);
        }

        details.setMemoryUsage(Cache.getCache().getMemoryUsage());
        details.setDiskUsage(Cache.getCache().getSwapSize());
        details.setCacheType(rc.getType());
        return details;
    }

    /**
     * Determines whether a request with the given parameters would be served from the cache.
     * Returns one of the ENTRY_* constants of ReportCacheDetails.
     */
    private int getDownloadState(String key, List<ReportCacheKey> cacheEntries)
    {
        // Splits a stored parameter string such as "report=a.rpt&format=pdf" into decoded
        // name/value pairs. Pairs with no '=', with '=' first (empty name) or with '=' last (empty
        // value) are dropped, so "report=x.rpt&init=&=y" keeps only report.
        Properties params = new Properties();
        String[] cacheKeyParameters = key.split("&");
        for (String parameter : cacheKeyParameters)
        {
            int eqpos = parameter.indexOf('=');
            if (eqpos > 0 && eqpos < parameter.length() - 1)
            {
                params.setProperty(EncodingFunctions.decodeUrlParameter(parameter.substring(0, eqpos)), EncodingFunctions.decodeUrlParameter(parameter.substring(eqpos + 1)));
            }
        }

        boolean reloadOnDifferentParam = reloadOnNewRequest.get();
        boolean needsRequestReExecution = false;
        String rptParam = params.getProperty("report");

        // && binds tighter than ||, so this reads as (report ends with ".rpt") or (a "reports"
        // parameter is present).
        if (rptParam != null && rptParam.endsWith(".rpt") || params.getProperty("reports") != null)
        {
            needsRequestReExecution = true;
        }

        boolean isCached = false;
        // The reduced parameter string is matched by exact string equality against each cached
        // key's parameter; the first hit sets isCached.
        String relParam = ReportKeyFactory.getRelevantParams(params);
        for (ReportCacheKey rck : cacheEntries)
        {
            if (rck.getParameter().equals(relParam))
            {
                isCached = true;
                break;
            }
        }
        // With reloading on, the cache lookup is ignored: ".rpt" or "reports" requests give
        // ENTRY_NOT_EXIST and others give ENTRY_NOT_EXECUTABLE. With reloading off, a match gives
        // ENTRY_EXIST, and otherwise the same split applies. For example, "report=sales.rpt" with
        // no match and reloading off yields ENTRY_NOT_EXIST (1).
        if (reloadOnDifferentParam)
        {
            if (needsRequestReExecution)
            {
                return ReportCacheDetails.ENTRY_NOT_EXIST;
            }
            else
            {
                return ReportCacheDetails.ENTRY_NOT_EXECUTABLE;
            }
        }
        else
        {
            if (needsRequestReExecution)
            {
                if (isCached)
                {
                    return ReportCacheDetails.ENTRY_EXIST;
                }
                else
                {
                    return ReportCacheDetails.ENTRY_NOT_EXIST;
                }
            }
            else
            {
                if (isCached)
                {
                    return ReportCacheDetails.ENTRY_EXIST;
                }
                else
                {
                    return ReportCacheDetails.ENTRY_NOT_EXECUTABLE;
                }
            }
        }
    }

    @Override
    public DiagnosticWidgetDetails getWidgetShortDetails()
    {
        ReportCacheShortDetails details = new ReportCacheShortDetails();
        details.setMemoryUsage(Cache.getCache().getMemoryUsage());
        details.setDiskUsage(Cache.getCache().getSwapSize());
        try
        {
            // If getReports throws, entryCount keeps its default of 0 while the memory and disk
            // totals are still set.
            details.setEntryCount(Cache.getCache().getReports().length);
        }
        catch (ReportException e)
        {
            DiagnosticsUtils.LOGGER.error(e);
        }
        return details;
    }

    @Override
    public List<ServiceMethod> getServiceMethods()
    {
        List<ServiceMethod> methods = new ArrayList<>();
        methods.add(new ServiceMethod<ReportCacheDetails.Entry, DiagnosticWidgetDetails>()
        {

            public String getMethodName()
            {
                return "deleteCacheEntry";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            @Override
            public DiagnosticWidgetDetails invoke(HttpServletRequest request, HttpServletResponse response, ReportCacheDetails.Entry object) throws IOException
            {
                try
                {
                    // The key is rebuilt from the entry's report, parameter and format, with 0L as
                    // the fourth argument. An existence check runs first, so an unknown key
                    // answers 404 with the current details instead of calling delete.
                    ReportCacheKey key = new ReportCacheKey(object.getReport(), object.getParameter(), object.getFormat(), 0L);
                    if (Cache.getCache().exists(key) == false)
                    {
                        DiagnosticsUtils.LOGGER.warn("Statistics->ReportCache: Tried to delete non-existing Cache-Key [[" + key + "]]");
                        response.setStatus(404);
                        return getWidgetDetails();
                    }
                    Cache.getCache().delete(key);
                    response.setStatus(200);
                }
                catch (ReportException e)
                {
                    DiagnosticsUtils.LOGGER.error(e);
                    response.setStatus(500);
                }
                // Both the success and the error path return freshly built details, so the client
                // receives the list after the deletion attempt.
                return getWidgetDetails();
            }

        });

        methods.add(new ServiceMethod<ReportCacheDetails.Entry, DiagnosticWidgetDetails>()
        {

            @Override
            public String getMethodName()
            {
                return "deleteCacheReport";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            @Override
            public DiagnosticWidgetDetails invoke(HttpServletRequest request, HttpServletResponse response, ReportCacheDetails.Entry object) throws IOException
            {
                try
                {
                    // This uses the delete overload that takes only the report string and skips
                    // the existence check; on success no status is set here.
                    Cache.getCache().delete(object.getReport());
                }
                catch (ReportException e)
                {
                    DiagnosticsUtils.LOGGER.error(e);
                    response.setStatus(500);
                }
                return getWidgetDetails();
            }

        });

        methods.add(new ServiceMethod<Void, Void>()
        {

            @Override
            public String getMethodName()
            {
                return "deleteCacheAll";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            @Override
            public Void invoke(HttpServletRequest request, HttpServletResponse response, Void object) throws IOException
            {
                try
                {
                    Cache rc = Cache.getCache();
                    // Keys are deleted one at a time from the array that getReports returned. A
                    // ReportException stops the loop, leaving later keys in place, and sets status
                    // 500. This action returns null rather than refreshed details.
                    for (ReportCacheKey key : rc.getReports())
                    {
                        rc.delete(key);
                    }
                }
                catch (ReportException e)
                {
                    DiagnosticsUtils.LOGGER.error(e);
                    response.setStatus(500);
                }
                return null;
            }

        });
        return methods;
    }

    @Override
    public URL[] getWidgetJSPath()
    {
        return new URL[]{getClass().getResource("resources/reportcache.js")};
    }

    @Override
    public URL[] getWidgetCSSPath()
    {
        return null;
    }

    @Override
    public URL getTemplateUrl()
    {
        return getClass().getResource("resources/reportcache.html");
    }

    @Override
    public URL getShortTemplateUrl()
    {
        // This template goes with the totals from getWidgetShortDetails; the connection-pool
        // widget has no counterpart.
        return getClass().getResource("resources/short.html");
    }

    @Override
    public int getSortPriority()
    {
        return 50;
    }

}
