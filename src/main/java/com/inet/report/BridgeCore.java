package com.inet.report;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Describes basic bridge functionality.
 */
public abstract class BridgeCore {

    /**
     * Builds "key=value" pairs joined by '&', with no URL encoding. The order follows the
     * Properties enumeration, not insertion order. Empty properties give an empty string. Every
     * key must be a String, or the cast throws ClassCastException.
     */
    static String toQueryString(Properties additionalInformation) {
        StringBuffer sb = new StringBuffer();
        // The array is sized before enumerating; index counts the keys actually copied, and only
        // those are written.
        Object[] keys = new Object[additionalInformation.size()];
        int index = 0;
        for (Enumeration e = additionalInformation.keys(); e.hasMoreElements();) {
            keys[index++] = e.nextElement();
        }
        for (int i = 0; i < index; i++) {
            if (i != 0) {
                sb.append("&");
            }
            sb.append(keys[i]).append("=").append(additionalInformation.getProperty((String)keys[i], ""));
        }
        return sb.toString();
    }

    /**
     * Returns the engine.
     *
     * @return a engine
     * @throws IOException
     * @throws ReportException
     */
    public abstract Engine getEngine() throws IOException, ReportException;

    /**
     * Connects the bridge.
     *
     * @throws ReportException
     * @throws IOException
     */
    public abstract void connect() throws IOException, ReportException;

    /**
     * Returns the data of the bridge.
     *
     * @return a byte array
     */
    public abstract byte[] getData();

    /**
     * Closes the bridge.
     *
     * @throws IOException
     */
    public abstract void close() throws IOException;

    /**
     * Called when a call to a server starts.
     *
     * @param server
     * @param method
     * @param parameter
     * @param callTime
     * @param parseTime
     */
    public void onCallStart(Object server, String method, Object[] parameter, long callTime, long parseTime) {
        // does nothing by default
    }

    /**
     * Called when the bridge executes a statement.
     *
     * @param sql
     * @param parameter
     * @param timeInNano
     * @param rowCount
     */
    public void onStatementStart(String sql, Object[] parameter, long timeInNano, long rowCount) {
        // does nothing by default
    }

    /**
     * Called when a call to a server ends.
     *
     * @param server
     * @param method
     * @param parameter
     * @param callTime
     * @param parseTime
     */
    public void onCallEnd(Object server, String method, Object[] parameter, long callTime, long parseTime) {
        // does nothing by default
    }

    /**
     * Calls the public method of the given object for the native host and sends the result to the host.
     *
     * @param target the object whose method is called
     * @param method the name of the method
     * @param args the arguments
     * @param obj the object id of the host that receives the result
     * @param id the call id of the host
     */
    public void invoke(Object target, String method, Object[] args, long obj, long id) {
        try {
            args = args == null ? new Object[0] : args;
            for (Method m : target.getClass().getMethods()) {
                Object[] converted;
                if (m.getName().equals(method) && (converted = convertArgs(m.getParameterTypes(), args)) != null) {
                    sendResult(m.invoke(target, converted), obj, id);
                    return;
                }
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + method);
        } catch (Throwable e) {
            sendError(e, obj, id);
        }
    }

    /**
     * Creates an object of the given class for the native host and sends it to the host.
     *
     * @param className the name of the class
     * @param args the arguments of the constructor
     * @param obj the object id of the host that receives the object
     * @param id the call id of the host
     */
    public void createObject(String className, Object[] args, long obj, long id) {
        try {
            args = args == null ? new Object[0] : args;
            for (Constructor<?> c : Class.forName(className).getConstructors()) {
                Object[] converted = convertArgs(c.getParameterTypes(), args);
                if (converted != null) {
                    sendResult(c.newInstance(converted), obj, id);
                    return;
                }
            }
            throw new NoSuchMethodException(className + ".<init>");
        } catch (Throwable e) {
            sendError(e, obj, id);
        }
    }

    /**
     * Reads (no argument) or writes (one argument) a property of the given object for the native host through its
     * getter, setter or public field and sends the result to the host.
     *
     * @param target the object
     * @param property the name of the property
     * @param args no argument to read, the new value to write
     * @param obj the object id of the host that receives the result
     * @param id the call id of the host
     */
    public void getSetProp(Object target, String property, Object[] args, long obj, long id) {
        args = args == null ? new Object[0] : args;
        String name = property.isEmpty() ? property : Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterCount() == args.length && (args.length == 1 ? m.getName().equals("set" + name)
                            : m.getName().equals("get" + name) || m.getName().equals("is" + name))) {
                invoke(target, m.getName(), args, obj, id);
                return;
            }
        }
        try {
            Field f = target.getClass().getField(property);
            if (args.length == 1) {
                Object[] converted = convertArgs(new Class<?>[] { f.getType() }, args);
                if (converted == null) {
                    throw new IllegalArgumentException(property);
                }
                f.set(target, converted[0]);
                sendResult(null, obj, id);
            } else {
                sendResult(f.get(target), obj, id);
            }
        } catch (Throwable e) {
            sendError(e, obj, id);
        }
    }

    /**
     * Converts the arguments of the host (Boolean, Long, Double, byte[] and objects) to the given parameter types.
     *
     * @param types the parameter types
     * @param args the arguments
     * @return the converted arguments, or null if they don't fit the types
     */
    static Object[] convertArgs(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return null;
        }
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = types[i];
            Object arg = args[i];
            if (arg instanceof Number && (type.isPrimitive() || Number.class.isAssignableFrom(type)) && type != boolean.class
                            && type != char.class) {
                Number n = (Number)arg;
                String t = type.getSimpleName().toLowerCase();
                result[i] = t.startsWith("int") ? (Object)n.intValue() : t.equals("long") ? (Object)n.longValue()
                                : t.equals("short") ? (Object)n.shortValue() : t.equals("byte") ? (Object)n.byteValue()
                                : t.equals("float") ? (Object)n.floatValue() : t.equals("double") ? (Object)n.doubleValue() : n;
                if (!type.isPrimitive() && !type.isInstance(result[i])) {
                    return null;
                }
            } else if (arg == null ? !type.isPrimitive() : type == boolean.class ? arg instanceof Boolean : type.isInstance(arg)) {
                result[i] = arg;
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Sends the result of a call to the native host in the form that fits its type.
     *
     * @param result the result, null for none
     * @param obj the object id of the host
     * @param id the call id of the host
     */
    static void sendResult(Object result, long obj, long id) {
        if (result == null) {
            ReportBridge.a(obj, id);
        } else if (result instanceof byte[]) {
            ReportBridge.a(obj, id, (byte[])result);
        } else if (result instanceof Boolean) {
            ReportBridge.a(obj, id, ((Boolean)result).booleanValue());
        } else if (result instanceof Double || result instanceof Float) {
            ReportBridge.a(obj, id, ((Number)result).doubleValue());
        } else if (result instanceof Number) {
            ReportBridge.a(obj, id, ((Number)result).longValue());
        } else {
            ReportBridge.a(obj, id, result);
        }
    }

    /**
     * Logs a failed call of the native host and sends it no value, so the host does not wait for one.
     *
     * @param e the failure
     * @param obj the object id of the host
     * @param id the call id of the host
     */
    private static void sendError(Throwable e, long obj, long id) {
        BaseUtils.error("ReportBridge: call of the host failed");
        BaseUtils.printStackTrace(e);
        ReportBridge.a(obj, id);
    }
}
