/*
 * Builds the data behind the connection-pool diagnostics widget. getWidgetDetails takes the
 * default pool from PoolManager and casts it to InternalConnectionPool. It then turns each data
 * source and its list of pool entries into one PoolDetails.Entry with the driver, the URL, a
 * property string with the password masked, the entry count and the in-use count. The other
 * methods point the widget at its script and template resources, or return null where the widget
 * offers no short view, stylesheet or service methods.
 */
package com.inet.report.diagnostics.widgets.connectionpool;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.diagnostics.widgets.connectionpool.model.PoolDetails;
import com.inet.report.pool.InternalConnectionPool;
import com.inet.report.pool.PoolManager;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class ConnectionPoolWidgetProvider implements DiagnosticsWidgetProvider
{

    @Override
    public DiagnosticWidget getWidgetBean()
    {
        return new DiagnosticWidget("connectionpool", "stat_connectionPool");
    }

    @Override
    public DiagnosticWidgetDetails getWidgetDetails()
    {
        PoolDetails poolDetails = new PoolDetails();

        // The cast throws ClassCastException if PoolManager.getDefault returns a pool of any other
        // type, and the whole details call then fails.
        InternalConnectionPool pool = (InternalConnectionPool)PoolManager.getDefault();
        Map<InternalConnectionPool.DataSource, ? extends List<InternalConnectionPool.PoolEntry>> poolDS = pool.getPoolDS();
        for (Map.Entry<InternalConnectionPool.DataSource, ? extends List<InternalConnectionPool.PoolEntry>> entry : poolDS.entrySet())
        {
            PoolDetails.Entry poEntry = new PoolDetails.Entry();

            poEntry.setDriverName(entry.getKey().getDriver());
            poEntry.setJdbcUrl(entry.getKey().getUrl());
            // Properties are joined as "key=value" pairs separated by ", ", for example "user=sa,
            // password=*****".
            Enumeration<?> en = entry.getKey().getProperties().propertyNames();
            StringBuilder props = new StringBuilder();

            while (en.hasMoreElements())
            {
                // The separator is written only before the second and later pairs, so the string
                // has no leading comma and is empty when there are no properties.
                if (props.length() != 0)
                {
                    props.append(", ");
                }
                String key = (String)en.nextElement();
                // Only the exact, case-sensitive key "password" is masked; every other property
                // value is shown as stored.
                if (key.equals("password"))
                {
                    props.append(key).append("=").append("*****");
                }
                else
                {
                    props.append(key).append("=").append(entry.getKey().getProperties().getProperty(key));
                }
            }
            poEntry.setProperties(props.toString());
            // The count is the list size, so null slots in the list are included here but never
            // counted as used below; used therefore never exceeds this count.
            poEntry.setConnectionCount(entry.getValue().size());
            int used = 0;
            for (InternalConnectionPool.PoolEntry pe : entry.getValue())
            {
                if (pe != null && pe.isUsing())
                {
                    used++;
                }
            }
            poEntry.setConnectionsUsed(used);

            poolDetails.getData().add(poEntry);
        }

        return poolDetails;
    }

    @Override
    public DiagnosticWidgetDetails getWidgetShortDetails()
    {
        return null;
    }

    @Override
    public URL[] getWidgetJSPath()
    {
        final URL url = getClass().getResource("resources/connectionPool.js");
        return new URL[]{url};
    }

    @Override
    public URL[] getWidgetCSSPath()
    {
        return null;
    }

    @Override
    public URL getTemplateUrl()
    {
        return getClass().getResource("resources/connectionPool.html");
    }

    @Override
    public URL getShortTemplateUrl()
    {
        return null;
    }

    @Override
    public List<ServiceMethod> getServiceMethods()
    {
        return null;
    }

    @Override
    public int getSortPriority()
    {
        return 100;
    }
}
