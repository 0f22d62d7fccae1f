package com.inet.report;

import com.inet.annotations.InternalApi;

/**
 * How the process was started. The server starters ({@link ReportServerLauncher}, {@link WebServerStarter}) mark it
 * before they initialize the plugins, so the web server plugin listens; an engine in any other program leaves it
 * unmarked and opens no port. The standalone Listener is marked by {@link BaseUtils#IS_STANDALONE_SERVER} instead.
 */
@InternalApi
public class StartMode
{
    private static volatile boolean deprecatedStarter;

    /**
     * Records that a server starter started the process.
     */
    public static void markDeprecatedStarter()
    {
        deprecatedStarter = true;
    }

    /**
     * @return true if a server starter started the process
     */
    public static boolean isDeprecatedStarter()
    {
        return deprecatedStarter;
    }
}
