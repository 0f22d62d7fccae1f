/*
 * Runs a RenderData method named in the request properties and returns its result in those same
 * properties. The method name and arguments come from KEY_VIEWER_* entries. Each argument's XML
 * wrapper type fixes both its Java value and the parameter type used to find the method by
 * reflection. Render data instances are kept by numeric id, so getCopy can add one under a new id,
 * and a request for an unknown id resets the cache to the default instance. Errors become
 * ErrorResponse objects, with missing files and message keys mapped to localized error codes.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.lib.util.DotNetUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The <code>RenderDataMethodHandler</code> invokes the requested method of
 * a {@link RenderData} and returns its result.
 */

public class RenderDataMethodHandler implements RequestHandler2 {

    /** The default render data */
    private final RenderData renderData;

    /**
     * Render data by id. Entries other than the one mapped to the default instance come only from
     * getCopy calls.
     */
    private final Map<Integer, RenderData> renderDataCache = new HashMap<Integer, RenderData>();

    /**
     * Locale for the localized error responses; replaced through setLocale.
     */
    private Locale locale = Locale.getDefault();

    /**
     * @param renderData the renderData
     */
    public RenderDataMethodHandler(RenderData renderData) {
        this.renderData = renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest(IRequest req) {

        final Map<String, XMLSerializable> props = req.getProperties();

        final XMLSerializable xmlId = props.get("KEY_VIEWER_RENDERDATA_ID");
        final int id;
        if (xmlId != null) {
            // A request without an id uses id 0.
            id = ((XMLSerializableInteger)xmlId).getValue();
        } else {
            id = 0;
        }

        RenderData renderDataById = renderDataCache.get(id);
        // An unknown id drops every cached copy and binds that id to the default render data. For
        // example, after a miss on id 3 the cache holds only 3 mapped to the default.
        if (renderDataById == null) {
            renderDataCache.clear();
            renderDataById = renderData;
            renderDataCache.put(id, renderData);
        }
        // extract method name and args from props
        String methodName = null;
        final List<String> keys = Arrays.asList(props.keySet().toArray(new String[0]));
        // Sorting the keys fixes the argument order: parameters are passed in the string order of
        // their KEY_VIEWER_METHOD_PARAM key names.
        Collections.sort(keys);
        final List<XMLSerializable> methodParams = new ArrayList<XMLSerializable>();
        for (final String key : keys) {

            // extract method name
            if (key.equals("KEY_VIEWER_METHOD_NAME")) {
                methodName = ((XMLSerializableString)props.get(key)).getValue();
                continue;
            }

            // extract method params
            if (key.startsWith("KEY_VIEWER_METHOD_PARAM")) {
                methodParams.add(props.get(key));
            }
        }
        // Both arrays are built from the same list in the same order, so paramTypes[i] describes
        // args[i]. Both conversions run before the try block below.
        final Class<?>[] paramTypes = toParamTypes(methodParams);
        final Object[] args = toArgs(methodParams);

        try {

            // .NET method names start with an upper case letter
            if (DotNetUtils.isDotNet() && methodName != null) {
                // For example, "refresh" becomes "Refresh".
                methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
            }

            // invoke method
            Object result;
            // Compared ignoring case, so the check still holds after the .NET capitalization
            // above.
            if ("getCopy".equalsIgnoreCase(methodName)) {
                // create a renderdata copy to support multi tab on one adhoc session
                final Method method = renderDataById.getClass().getMethod(methodName);
                final RenderData copyRenderData = (RenderData)method.invoke(renderDataById);
                // The first argument is the id under which the copy is stored. Later requests
                // carrying that KEY_VIEWER_RENDERDATA_ID reach the copy instead of the default.
                renderDataCache.put((Integer)args[0], copyRenderData);
                // ignore the result copy
                result = null;
            } else {
                // The method is looked up on the RenderData type with the exact parameter types.
                // Because integers and booleans map to int and boolean, only methods declared with
                // those primitive types are found.
                final Method method = RenderData.class.getMethod(methodName, paramTypes);
                if (args.length > 0) {
                    result = method.invoke(renderDataById, args);
                } else {
                    result = method.invoke(renderDataById);
                }

                // create result data
                final XMLSerializable resultData = toXMLSerializable(method.getReturnType(), result);
                if (resultData != null) {
                    // The return value is added to the request's own property map, which is sent
                    // back whole, so the response also repeats the method name and parameters.
                    props.put("KEY_VIEWER_METHOD_RETURN_VALUE", resultData);
                }
            }

            // create the response
            return new Response(null, null, null, props);

        } catch (final Exception e) {

            String msg = e.getMessage();
            Throwable cause = e.getCause();
            // For reflective calls, the exception thrown by the invoked method sits inside the
            // InvocationTargetException.
            if (cause == null && e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)e).getTargetException();
            }

            if (cause instanceof ViewerException) {
                ViewerException viewerException = (ViewerException)cause;
                if (viewerException.isNeedPrompts()) {
                    /*
                     * We need prompts, so we return the exception to the client to perform the prompting, and reschedule
                     * the request with the prompts
                     */
                    return new ErrorResponse(req, cause);
                }
            }

            // Exceptions that ask for prompts were already returned above and are not logged.
            if (BaseUtils.isWarn()) {
                BaseUtils.warning2(e);
            }

            // Walks down the cause chain, keeping the message of each deeper cause, and stops at
            // the first ReportException or at the last cause.
            while (cause != null && cause.getCause() != null && !(cause instanceof ReportException)) {
                cause = cause.getCause();
                msg = cause.getMessage();
            }
            if (cause instanceof ReportException) {
                // For a ReportException the whole toString text is used as the message.
                msg = cause.toString();
            }

            if (cause instanceof FileNotFoundException) {
                // A missing file whose message mentions ".dataview" is reported as a removed
                // database view; any other missing file is reported as a removed layout.
                if (cause.getMessage().toLowerCase().contains(".dataview")) {
                    return new ErrorResponse(req, e, ErrorCodes.dbViewRemoved, locale);
                }

                return new ErrorResponse(req, e, ErrorCodes.layoutRemoved, locale);
            }
            // An IllegalStateException whose message looks like a dotted key, such as
            // "error.noData", is translated through Msg for the locale. A message like "no data"
            // does not match and falls through.
            if ((cause instanceof IllegalStateException) && (msg != null) && qualifiedNamePattern.matcher(msg).matches()) {
                return new ErrorResponse(req, e, Msg.getMsg(locale, msg));
            }
            // Anything else reaches the client with the innermost cause found, or null when the
            // exception had no cause.
            return new ErrorResponse(req, cause);
        }
    }

    /**
     * Wraps a reflective result by its declared type; String, int, boolean, byte[] and Properties
     * are supported. Any other non-null type throws IllegalStateException, which handleRequest's
     * catch reports as an error.
     */
    private XMLSerializable toXMLSerializable(final Class<?> type, final Object value) {

        if (value == null) {
            return null;
        }

        if (type == String.class) {
            return new XMLSerializableString((String)value);
        }

        if (type == int.class) {
            return new XMLSerializableInteger("" + ((Integer)value).intValue());
        }

        if (type == boolean.class) {
            return new XMLSerializableBoolean("" + ((Boolean)value).booleanValue());
        }

        if (type == byte[].class) {
            return new XMLSerializableByteArray((byte[])value);
        }

        if (type == Properties.class) {
            return new XMLSerializableProperties((Properties)value);
        }
        if (type == Void.class) {
            return null;
        }

        throw new IllegalStateException("unknown parameter type " + type);
    }

    /**
     * Unwraps each argument in list order, so the result lines up with toParamTypes.
     */
    private Object[] toArgs(final List<XMLSerializable> params) {
        final List<Object> args = new ArrayList<Object>();
        for (final XMLSerializable arg : params) {
            args.add(unwrapValue(arg));
        }
        return args.toArray(new Object[0]);
    }

    /**
     * Integer and boolean wrappers become boxed values, which Method.invoke unboxes for the int
     * and boolean parameters chosen by paramTypeOf. For example, an XMLSerializableInteger holding
     * 5 gives Integer 5 for an int parameter.
     */
    private Object unwrapValue(final XMLSerializable xml) {

        if (xml instanceof XMLSerializableString) {
            return ((XMLSerializableString)xml).getValue();
        }

        if (xml instanceof XMLSerializableInteger) {
            return Integer.valueOf(((XMLSerializableInteger)xml).getValue());
        }

        if (xml instanceof XMLSerializableBoolean) {
            return Boolean.valueOf(((XMLSerializableBoolean)xml).getValue());
        }

        if (xml instanceof XMLSerializableByteArray) {
            return ((XMLSerializableByteArray)xml).getValue();
        }
        if (xml instanceof XMLSerializableProperties) {
            return ((XMLSerializableProperties)xml).getValue();
        }
        throw new IllegalStateException("unknown parameter type " + xml.getClass());
    }

    private Class<?>[] toParamTypes(final List<XMLSerializable> params) {
        final List<Class<?>> types = new ArrayList<Class<?>>();
        for (final XMLSerializable param : params) {
            types.add(paramTypeOf(param));
        }
        return types.toArray(new Class[0]);
    }

    /**
     * Covers the same wrapper types as unwrapValue, so every argument that unwraps also has a
     * parameter type.
     */
    private Class<?> paramTypeOf(final XMLSerializable xml) {

        if (xml instanceof XMLSerializableString) {
            return String.class;
        }

        if (xml instanceof XMLSerializableInteger) {
            return int.class;
        }

        if (xml instanceof XMLSerializableBoolean) {
            return boolean.class;
        }

        if (xml instanceof XMLSerializableByteArray) {
            return byte[].class;
        }

        if (xml instanceof XMLSerializableProperties) {
            return Properties.class;
        }

        throw new IllegalStateException("unknown parameter type " + xml.getClass());
    }

    /**
     * @param locale the new locale
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * At least one dot is required: "a.b" matches, "ab" does not.
     */
    private static final Pattern qualifiedNamePattern = Pattern.compile("(\\w+\\.)+\\w+");
}
