/*
 * Checks the order that PluginOrder.sort gives to plugin descriptions. Test plugins declare
 * dependencies, optional dependencies and initAfter links in their PluginInfo annotations; the
 * sort helper turns them into descriptions and returns the sorted ids, which are compared with a
 * fixed expected order, once for a chain of links and once for a cycle.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the load order of plugins.
 */
public class PluginOrderTest
{

    /**
     * A plugin that does nothing.
     */
    abstract static class TestPlugin implements ServerPlugin
    {
        @Override
        public void registerExtension( ServerPluginManager spm )
        {
            // nothing
        }

        @Override
        public void init( ServerPluginManager spm )
        {
            // nothing
        }

        @Override
        public void reset()
        {
            // nothing
        }

        @Override
        public void restart()
        {
            // nothing
        }
    }

    @PluginInfo( id = "app", version = "1", group = "test" )
    static class App extends TestPlugin
    {
    }

    /**
     * The test expects both b and app ahead of a.
     */
    @PluginInfo( id = "a", version = "1", group = "test", dependencies = "b;app" )
    static class A extends TestPlugin
    {
    }

    /**
     * No plugin with the id missing takes part in the sort, yet c still comes before b.
     */
    @PluginInfo( id = "b", version = "1", group = "test", optionalDependencies = "c missing" )
    static class B extends TestPlugin
    {
    }

    @PluginInfo( id = "c", version = "1", group = "test", initAfter = "d" )
    static class C extends TestPlugin
    {
    }

    @PluginInfo( id = "d", version = "1", group = "test" )
    static class D extends TestPlugin
    {
    }

    /**
     * x and y each wait for the other, which forms the cycle of the cycle test.
     */
    @PluginInfo( id = "x", version = "1", group = "test", initAfter = "y" )
    static class X extends TestPlugin
    {
    }

    @PluginInfo( id = "y", version = "1", group = "test", initAfter = "x" )
    static class Y extends TestPlugin
    {
    }

    private static List<String> sort( ServerPluginDescription core, ServerPlugin... plugins )
    {
        List<ServerPluginDescription> list = new ArrayList<>();
        for( ServerPlugin plugin : plugins )
        {
            // For the plugin of the core's class the given core description itself is added, not a
            // second one built from the new instance.
            list.add( plugin.getClass() == core.getServerPlugin().getClass() ? core : ServerPluginDescription.create( plugin, null ) );
        }
        List<String> ids = new ArrayList<>();
        for( ServerPluginDescription desc : PluginOrder.sort( list, core ) )
        {
            ids.add( desc.getId() );
        }
        return ids;
    }

    /**
     * Dependencies, optional dependencies and initAfter come first; the core plugins lead where they can.
     */
    @Test
    public void dependencyOrder()
    {
        ServerPluginDescription app = ServerPluginDescription.create( new App(), null );
        // Trace: inetcore and app lead, then d before c by initAfter, c before b by the optional
        // dependency, and b before a by its dependency.
        assertEquals( Arrays.asList( "inetcore", "app", "d", "c", "b", "a" ),
                      sort( app, new A(), new B(), new C(), new D(), new App(), new InetcoreServerPlugin() ) );
    }

    /**
     * A cycle does not lose plugins.
     */
    @Test
    public void cycle()
    {
        ServerPluginDescription app = ServerPluginDescription.create( new App(), null );
        // No plugin is lost: app leads, and x stays ahead of y as in the argument order.
        assertEquals( Arrays.asList( "app", "x", "y" ), sort( app, new X(), new Y(), new App() ) );
    }
}
