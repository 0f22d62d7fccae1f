package com.inet.lib.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * Small helper class to query if a debugger is attached.
 * In most case its enough to check only standard options.
 */
public class DebugUtils {

    /**
     * True if it is likely that the current application is debugged.
     * An own agent can evaluate much better, but its enough to know if no remote debugger is active.
     */
    public static final boolean DEBUG = isDebugOrMonitored();

    /**
     * This at the moment only works with the default jdwp agent and Java internal monitoring.
     */
    private static boolean isDebugOrMonitored() {
        // Computed once at class load into DEBUG, so arguments added later are never seen.
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        List<String> cmdLine = runtime.getInputArguments();
        for( String param : cmdLine ) {
            // Only the standard JDWP agent and remote JMX switches count; other agents or
            // debuggers started another way are not detected.
            if( param.startsWith( "-agentlib:jdwp=" ) || param.startsWith( "-Dcom.sun.management.jmxremote" ) ) {
                return true;
            }
        }
        return false;
    }
}
