/*
 * Connects the SLF4J Logger interface to BaseUtils output. Every public logging method, with or
 * without a Marker, passes its message and arguments to one of five private level helpers. Each
 * helper tests a BaseUtils flag and only then builds the text through getMessage and hands it to
 * BaseUtils.paranoid or BaseUtils.debug. The isXxxEnabled queries read BaseUtils flags directly,
 * and the flag a query reads is not always the one its matching helper tests. The class has no
 * fields, so every call depends only on its arguments and the BaseUtils flags.
 */
package org.slf4j.impl;

import com.inet.report.BaseUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

public class CRLogger implements Logger
{
    /**
     * Debug messages go out only while BaseUtils.isParanoid() is true, and testing the flag first
     * means getMessage never formats a message that would be dropped.
     */
    private void logDebug(String msg, Object...arg)
    {
        if (BaseUtils.isParanoid())
        {
            BaseUtils.paranoid(getMessage(msg, arg));
        }
    }

    /**
     * Error messages take the same path as info, gated by isDebug and written through
     * BaseUtils.debug, while isErrorEnabled reads BaseUtils.isError.
     */
    private void logError(String msg, Object...arg)
    {
        if (BaseUtils.isDebug())
        {
            BaseUtils.debug(getMessage(msg, arg));
        }
    }

    /**
     * Info messages share the isDebug gate and the BaseUtils.debug output with logError.
     */
    private void logInfo(String msg, Object...arg)
    {
        if (BaseUtils.isDebug())
        {
            BaseUtils.debug(getMessage(msg, arg));
        }
    }

    /**
     * Trace messages use the paranoid gate and output, while isTraceEnabled reports
     * BaseUtils.isDebug, so the two can differ.
     */
    private void logTrace(String msg, Object...arg)
    {
        if (BaseUtils.isParanoid())
        {
            BaseUtils.paranoid(getMessage(msg, arg));
        }
    }

    /**
     * Warnings also use the paranoid gate and output, while isWarnEnabled reads
     * BaseUtils.isWarning instead.
     */
    private void logWarn(String msg, Object...arg)
    {
        if (BaseUtils.isParanoid())
        {
            BaseUtils.paranoid(getMessage(msg, arg));
        }
    }

    /**
     * Formats with java.text.MessageFormat; a pattern that it rejects, such as SLF4J "{}"
     * placeholders, is formatted with SLF4J's MessageFormatter. Example: "Rows {0} of {1}" or
     * "Rows {} of {}" with 3 and 7 gives "Rows 3 of 7".
     */
    private String getMessage(String msg, Object... arg)
    {
        // A null pattern becomes the text "null", so the result is never null and the formatters
        // never receive a null pattern.
        String result = "null";
        if (msg != null)
        {
            result = msg;
        }
        // With no arguments, or with a null array as in debug(msg, (Object[]) null), the pattern
        // is returned as given, so any braces in it stay literal.
        if (arg != null && arg.length > 0)
        {
            try
            {
                // MessageFormat expects a numbered index, so "{}" makes it throw
                // IllegalArgumentException, which sends the pattern to the fallback; arguments
                // beyond the highest index used are ignored.
                result = MessageFormat.format(result, arg);
            }
            catch (Exception e)
            {
                // a pattern MessageFormat rejects is formatted in the SLF4J "{}" style
                result = MessageFormatter.arrayFormat(result, arg).getMessage();
            }
        }

        return result;
    }

    @Override
    public void debug(String msg)
    {
        // With no arguments the varargs array is empty, so getMessage returns msg unformatted.
        logDebug(msg);
    }

    @Override
    public void debug(String msg, Object arg)
    {
       logDebug(msg, arg);
    }

    @Override
    public void debug(String msg, Object[] argArray)
    {
        // The caller's array is passed on as the varargs array itself, not wrapped, so its first
        // element fills {0}, the next {1}, and so on.
        logDebug(msg, argArray);
    }

    @Override
    public void debug(String msg, Throwable t)
    {
        // The Throwable is passed as an ordinary format argument, so with a pattern like "failed:
        // {0}" the text shows t.toString().
        logDebug(msg, t);
    }

    @Override
    public void debug(Marker marker, String msg)
    {
        // The marker is not used, so this call produces the same output as debug(msg).
        logDebug(msg);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2)
    {
        // The two arguments become a two-element array and fill {0} and {1} in that order.
        logDebug(msg, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg)
    {
        logDebug(msg, arg);
    }

    @Override
    public void debug(Marker marker, String msg, Object[] argArray)
    {
        logDebug(msg, argArray);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t)
    {
        logDebug(msg, t);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg1, Object arg2)
    {
        logDebug(msg, arg1, arg2);
    }

    @Override
    public void error(String msg)
    {
        // The error overloads mirror the debug ones but end in logError, so they print through
        // BaseUtils.debug, and markers are dropped here too.
        logError(msg);
    }

    @Override
    public void error(String msg, Object arg)
    {
        logError(msg, arg);
    }

    @Override
    public void error(String msg, Object[] argArray)
    {
        logError(msg, argArray);
    }

    @Override
    public void error(String msg, Throwable t)
    {
        logError(msg, t);
    }

    @Override
    public void error(Marker marker, String msg)
    {
        logError(msg);
    }

    @Override
    public void error(String msg, Object arg1, Object arg2)
    {
        logError(msg, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String msg, Object arg)
    {
        logError(msg, arg);
    }

    @Override
    public void error(Marker marker, String msg, Object[] argArray)
    {
        logError(msg, argArray);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t)
    {
        logError(msg, t);
    }

    @Override
    public void error(Marker marker, String msg, Object arg1, Object arg2)
    {
        logError(msg, arg1, arg2);
    }

    @Override
    public String getName()
    {
        // The class name is returned whatever name the logger was requested under, because the
        // factory hands out one shared instance for every name.
        return CRLogger.class.getName();
    }

    @Override
    public void info(String msg)
    {
        logInfo(msg);
    }

    @Override
    public void info(String msg, Object arg)
    {
        logInfo(msg, arg);
    }

    @Override
    public void info(String msg, Object[] argArray)
    {
        logInfo(msg, argArray);
    }

    @Override
    public void info(String msg, Throwable t)
    {
        logInfo(msg, t);
    }

    @Override
    public void info(Marker marker, String msg)
    {
        logInfo(msg);
    }

    @Override
    public void info(String msg, Object arg1, Object arg2)
    {
        logInfo(msg, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String msg, Object arg)
    {
        logInfo(msg, arg);
    }

    @Override
    public void info(Marker marker, String msg, Object[] argArray)
    {
        logInfo(msg, argArray);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t)
    {
        logInfo(msg, t);
    }

    @Override
    public void info(Marker marker, String msg, Object arg1, Object arg2)
    {
        logInfo(msg, arg1, arg2);
    }

    @Override
    public boolean isDebugEnabled()
    {
        return BaseUtils.isDebug();
    }

    @Override
    public boolean isDebugEnabled(Marker marker)
    {
        return BaseUtils.isDebug();
    }

    @Override
    public boolean isErrorEnabled()
    {
        // Reports BaseUtils.isError, a flag that logError itself does not test.
        return BaseUtils.isError();
    }

    @Override
    public boolean isErrorEnabled(Marker marker)
    {
        return BaseUtils.isError();
    }

    @Override
    public boolean isInfoEnabled()
    {
        return BaseUtils.isInfo();
    }

    @Override
    public boolean isInfoEnabled(Marker marker)
    {
        return BaseUtils.isInfo();
    }

    @Override
    public boolean isTraceEnabled()
    {
        // Reports the debug flag, while logTrace gates on isParanoid.
        return BaseUtils.isDebug();
    }

    @Override
    public boolean isTraceEnabled(Marker marker)
    {
        return BaseUtils.isDebug();
    }

    @Override
    public boolean isWarnEnabled()
    {
        return BaseUtils.isWarning();
    }

    @Override
    public boolean isWarnEnabled(Marker marker)
    {
        return BaseUtils.isWarning();
    }

    @Override
    public void trace(String msg)
    {
        // The trace overloads mirror the debug ones: arguments are repacked into the varargs array
        // and markers are ignored.
        logTrace(msg);
    }

    @Override
    public void trace(String msg, Object arg)
    {
        logTrace(msg, arg);
    }

    @Override
    public void trace(String msg, Object[] argArray)
    {
        logTrace(msg, argArray);
    }

    @Override
    public void trace(String msg, Throwable t)
    {
        logTrace(msg, t);
    }

    @Override
    public void trace(Marker marker, String msg)
    {
        logTrace(msg);
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2)
    {
        logTrace(msg, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg)
    {
        logTrace(msg, arg);
    }

    @Override
    public void trace(Marker marker, String msg, Object[] argArray)
    {
        logTrace(msg, argArray);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t)
    {
        logTrace(msg, t);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1, Object arg2)
    {
        logTrace(msg, arg1, arg2);
    }

    @Override
    public void warn(String msg)
    {
        // The warn overloads follow the same pattern and end in logWarn, which is gated by
        // isParanoid.
        logWarn(msg);
    }

    @Override
    public void warn(String msg, Object arg)
    {
        logWarn(msg, arg);

    }

    @Override
    public void warn(String msg, Object[] argArray)
    {
        logWarn(msg, argArray);
    }

    @Override
    public void warn(String msg, Throwable t)
    {
        // Here too the Throwable becomes a format argument rather than being handled separately.
        logWarn(msg, t);

    }

    @Override
    public void warn(Marker marker, String msg)
    {
        logWarn(msg);

    }

    @Override
    public void warn(String msg, Object arg1, Object arg2)
    {
        logWarn(msg, arg1, arg2);

    }

    @Override
    public void warn(Marker marker, String msg, Object arg)
    {
        logWarn(msg, arg);

    }

    @Override
    public void warn(Marker marker, String msg, Object[] argArray)
    {
        logWarn(msg, argArray);

    }

    @Override
    public void warn(Marker marker, String msg, Throwable t)
    {
        logWarn(msg, t);

    }


    @Override
    public void warn(Marker marker, String msg, Object arg1, Object arg2)
    {
        // As in the other marker overloads, the marker is ignored and both arguments go to
        // logWarn.
        logWarn(msg, arg1, arg2);

    }

}
