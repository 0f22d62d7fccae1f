/*
 * Abstract base for actions that receive an ExecutedTask; subclasses implement action and may
 * override getErrorMessages. isValid and toString are both derived from those messages, while
 * getType maps the exact runtime class name to one of the TYPE constants.
 */
package com.inet.report.schedule;

public abstract class ScheduleAction {
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_PRINT = 3;
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_CACHE = 4;
    public static final int TYPE_FTP = 5;

    protected ScheduleAction() {
    }

    public abstract void action(ExecutedTask executedTask);

    /**
     * Null and an empty array both count as no errors.
     */
    public final boolean isValid() {
        String[] errorMessages = getErrorMessages();
        return errorMessages == null || errorMessages.length == 0;
    }

    public String[] getErrorMessages() {
        return new String[0];
    }

    /**
     * Compares the exact runtime class name, so a subclass of EmailAction or of any other listed
     * class gets TYPE_CUSTOM (0); the returned literals match the TYPE constants above.
     */
    public final int getType() {
        if (getClass().getName().equals("com.inet.report.schedule.EmailAction")) {
            return 1;
        }
        if (getClass().getName().equals("com.inet.report.schedule.FileAction")) {
            return 2;
        }
        if (getClass().getName().equals("com.inet.report.schedule.PrintAction")) {
            return 3;
        }
        if (getClass().getName().equals("com.inet.report.schedule.CacheAction")) {
            return 4;
        }
        return getClass().getName().equals("com.inet.report.schedule.FtpAction") ? 5 : 0;
    }

    /**
     * Returns an empty string when valid; otherwise it numbers each message, e.g. {"x","y"} gives
     * "[1]x", a newline, then "[2]y".
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        if (!isValid()) {
            String[] errorMessages = getErrorMessages();
            for (int i = 0; i < errorMessages.length; i++) {
                if (i != 0) {
                    stringBuffer.append('\n');
                }
                stringBuffer.append('[');
                stringBuffer.append(i + 1);
                stringBuffer.append(']');
                stringBuffer.append(errorMessages[i]);
            }
        }
        return stringBuffer.toString();
    }
}
