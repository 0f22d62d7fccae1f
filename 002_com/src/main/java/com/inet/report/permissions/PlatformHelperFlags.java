/*
 * Checks once, when the class is first initialized, which platform login helper can be
 * constructed: a WindowsLoginHelper on Windows, otherwise a PamAuthenticator. At most one flag
 * becomes true. Any Throwable during construction leaves both flags false, and it is logged only
 * in debug mode.
 */
package com.inet.report.permissions;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;

/**
 * Try to load system specific modules
 */
class PlatformHelperFlags
{

    /** Windows specific helper */
    static final boolean windowsHelperAvailable;

    /** Unix specific helper */
    static final boolean unixHelperAvailable;

    static
    {
        boolean helperAvailable = false;
        boolean helper2Available = false;
        try
        {
            if( OS.isWindows() )
            {
                new WindowsLoginHelper();
                helperAvailable = true;
            }
            else
            {
                new PamAuthenticator();
                helper2Available = true;
            }
        }
        catch( Throwable ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
        }
        // Locals are used because each static final field must be assigned exactly once, even when
        // the try fails.
        windowsHelperAvailable = helperAvailable;
        unixHelperAvailable = helper2Available;
    }

}
