package com.inet.lib.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * General debug functions. Should only be used to change the behaviour but nothing more.
 * The Debug code should not cause any risc of security holes.
 */
public class DebugUtils {

    /**
     * If this is true, then a debugger agent or JMX remote is enabled for this JVM
     */
    public static final boolean DEBUG = detectDebugger();

    /**
     * Only the JDWP agent option and the jmxremote system properties are recognized. The result is
     * computed once when the class loads.
     */
    private static boolean detectDebugger() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String>  arguments     = runtimeMxBean.getInputArguments();
        for( String argument : arguments ) {
            if( argument.startsWith( "-agentlib:jdwp=" ) || argument.startsWith( "-Dcom.sun.management.jmxremote" ) ) {
                return true;
            }
        }
        return false;
    }
}
