/*
 * Registers the Cassandra data source with the plugin manager. registerExtension adds a
 * CassandraDataFactory as the DataFactory, plus a driver style sheet that lists the connection
 * properties a data source configuration offers; the other lifecycle methods do nothing.
 */
package com.inet.report.cassandra;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.database.DataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@link ServerPlugin} to connect to a Cassandra database server instance.
 *
 */
@PluginInfo(id = "datasource.cassandra", //
        dependencies = "reporting", //
        version = "26.4.321", //
        internal = "java-driver-core.jar;" //
                + "java-driver-shaded-guava.jar;" //
                + "native-protocol.jar;" //
                + "netty-buffer.jar;" //
                + "netty-codec.jar;" //
                + "netty-codec-base.jar;" //
                + "netty-codec-compression.jar;" //
                + "netty-common.jar;" //
                + "netty-handler.jar;" //
                + "netty-resolver.jar;" //
                + "netty-transport.jar;" //
                + "config.jar", //
        icon = "com/inet/report/cassandra/structure/cassandra_48.png", //
        flags = "designer", //
        group = "datasource;reporting")
public class CassandraServerPlugin implements ServerPlugin {

    /**
     * Shared message bundle. CassandraDriverProperty reads each property's display name and help
     * text from it, using the property name followed by .name or .help.
     */
    static final I18nMessages MESSAGES = new I18nMessages("com.inet.report.cassandra.i18n.Labels", CassandraServerPlugin.class);

    /**
     * Creates a new instance.
     */
    public CassandraServerPlugin() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        serverPluginManager.register(DataFactory.class, new CassandraDataFactory());
        List<DriverProperty> list = new ArrayList<>();
        // The property names hosts, port, datacenter and keyspace match the keys that
        // CassandraDataFactory.getSession reads, and the default port 9042 equals the value it
        // falls back to when the port cannot be parsed. databaseClassName carries the factory's
        // class name.
        list.add(new CassandraDriverProperty("databaseClassName", 9, CassandraDataFactory.class.getName()));
        list.add(new CassandraDriverProperty("hosts", 1, "127.0.0.1"));
        list.add(new CassandraDriverProperty("port", 2, "9042"));
        list.add(new CassandraDriverProperty("datacenter", 1, "datacenter1"));
        list.add(new CassandraDriverProperty("keyspace", 1, ""));
        list.add(new CassandraDriverProperty("user", 1, ""));
        list.add(new CassandraDriverProperty("password", 7, ""));
        // Anonymous style sheet whose display name and description come from MESSAGES under
        // driver.name and driver.description; its help text is empty.
        DriverStyleSheet styleSheet = new DriverStyleSheet(null, "DataStax, Inc.", null, list) {

            @Override
            public String getHelp() {
                return "";
            }

            @Override
            public String getDisplayName() {
                return MESSAGES.getMsg("driver.name");
            }

            @Override
            public String getDescription() {
                return MESSAGES.getMsg("driver.description");
            }
        };

        serverPluginManager.register(DriverStyleSheet.class, styleSheet);

    }
}
