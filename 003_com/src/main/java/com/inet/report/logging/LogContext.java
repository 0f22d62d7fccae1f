package com.inet.report.logging;

/**
 * This class handles the ID of a Thread.
 */
public class LogContext {

    private static final ThreadLocal<ContextToken> current = new ThreadLocal<ContextToken>();

    private static transient int counter;
	
	public static String getID() {
        ContextToken c = current.get();
        if (c == null) {
            return createId("#", ++counter).id;
        }
        return c.id;
	}

    public static ContextToken createId(String pattern, int id) {
        StringBuilder sb = new StringBuilder();
        sb.append(pattern);
        sb.append(id);
        int padding = 6 - sb.length();
        if (padding >= 0) {
            sb.insert(pattern.length(), paddingChars, 0, padding);
        } else {
            sb.delete(pattern.length(), pattern.length() - padding);
        }
        String ctxId = sb.toString();
        ContextToken token = new ContextToken(ctxId);
        current.set(token);
        return token;
    }

    /**
     * A token that define a context.
     */
    public static class ContextToken {
        private final String id;
        private boolean retained;

        /**
         * Create a new {@link ContextToken} with the given id.
         * 
         * @param id the id of the context.
         */
        public ContextToken(String id) {
            this.id = id;
        }
    }

    public static void setID(String prefix) {
        current.set(new ContextToken(prefix));
    }

    /**
     * remove current token, if its not retained. Also mark retained tokens as unretained.
     */
    public static void reset() {
        ContextToken c = current.get();
        if (c != null) {
            if (c.retained) {
                c.retained = false;
            } else {
                current.set(null);
            }
        }
    }

    /**
     * Mark the token as retained. Then calling {@link #reset()} will not uncurrent the token.
     */
    public static void retain() {
        ContextToken c = current.get();
        if(c == null) {
            c = createId("#", ++counter);
        }
        c.retained = true;
    }
    private static final char[] paddingChars = new char[]{ '0', '0', '0', '0', '0', '0' };
    
}
