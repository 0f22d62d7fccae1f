package com.inet.report;

import com.inet.report.i18n.Msg;

/**
 * Creates ReportExceptions with the message bundle of the engine, or with the static bundle if no engine is given.
 */
public class EngineReportExceptionFactory {

    /**
     * @param engine the engine
     * @param key the key
     * @return the ReportException
     */
    public static ReportException createReportException( Engine engine, String key ) {
        if( engine != null ) {
            return ReportExceptions.createException( ( (ReportMessageBundle)engine.getMsg() ), key, null, null, null );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createException( ReportMessageBundle.getStaticInstance().getInstance(), key, null,
                                                     null, null );
        }
        return ReportExceptions.createException( ReportMessageBundle.getStaticInstance(), key, null, null, null );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg arg1
     * @return the ReportException
     */
    public static ReportException createReportException( Engine engine, String key, Object arg ) {
        if( engine != null ) {
            return ReportExceptions.createException( ( (ReportMessageBundle)engine.getMsg() ), key, arg, null, null );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createException( ReportMessageBundle.getStaticInstance().getInstance(), key, arg,
                                                     null, null );
        }
        return ReportExceptions.createException( ReportMessageBundle.getStaticInstance(), key, arg, null, null );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg1 arg1
     * @param arg2 arg2
     * @return the ReportException
     */
    public static ReportException createReportException( Engine engine, String key, Object arg1, Object arg2 ) {
        if( engine != null ) {
            return ReportExceptions.createException( ( (ReportMessageBundle)engine.getMsg() ), key, arg1, arg2, null );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createException( ReportMessageBundle.getStaticInstance().getInstance(), key, arg1,
                                                     arg2, null );
        }
        return ReportExceptions.createException( ReportMessageBundle.getStaticInstance(), key, arg1, arg2, null );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg1 arg1
     * @param arg2 arg2
     * @param arg3 arg3
     * @return the ReportException
     */
    public static ReportException createReportException( Engine engine, String key, Object arg1, Object arg2,
            Object arg3 ) {
        // Unlike the shorter overloads, this one also records the key on the engine as its error
        // key.
        Object[] values = new Object[] {
            arg1, arg2, arg3
        };
        if( engine != null ) {
            engine.errorKey = key;
            return ReportExceptions.createExceptionFromArgs( key, values, engine.getMsg() );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createExceptionFromArgs( key, values, ReportMessageBundle.getStaticInstance()
                    .getInstance() );
        }
        return ReportExceptions.createExceptionFromArgs( key, values, ReportMessageBundle.getStaticInstance() );
    }

    /**
     * @param key the key
     * @param values the values
     * @param msg the message bundle
     * @return the ReportException
     */
    public static ReportException createReportException( String key, Object[] values, Msg msg ) {
        return ReportExceptions.createExceptionFromArgs( key, values, msg );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param cause the cause
     * @return the ReportException
     */
    public static ReportException createReportExceptionCause( Engine engine, String key, Throwable cause ) {
        // The cause overloads build the exception first and attach the cause to the result of
        // setCause.
        if( engine != null ) {
            return ReportExceptions.createException( engine.getMsg(), key ).setCause( cause );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createException( ReportMessageBundle.getStaticInstance().getInstance(), key )
                    .setCause( cause );
        }
        return ReportExceptions.createException( ReportMessageBundle.getStaticInstance(), key ).setCause( cause );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg1 arg1
     * @param cause the cause
     * @return the ReportException
     */
    public static ReportException createReportExceptionCause( Engine engine, String key, Object arg1, Throwable cause ) {
        if( engine != null ) {
            return ReportExceptions.createExceptionWithArg( engine.getMsg(), key, arg1 )
                    .setCause( cause );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createExceptionWithArg( ReportMessageBundle.getStaticInstance().getInstance(), key,
                                                            arg1 ).setCause( cause );
        }
        return ReportExceptions.createExceptionWithArg( ReportMessageBundle.getStaticInstance(), key, arg1 )
                .setCause( cause );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg1 arg1
     * @param arg2 arg2
     * @param cause the cause
     * @return the ReportException
     */
    public static ReportException createReportExceptionCause( Engine engine, String key, Object arg1, Object arg2,
            Throwable cause ) {
        if( engine != null ) {
            return ReportExceptions.createExceptionWith2Args( engine.getMsg(), key, arg1, arg2 )
                    .setCause( cause );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createExceptionWith2Args( ReportMessageBundle.getStaticInstance().getInstance(),
                                                              key, arg1, arg2 ).setCause( cause );
        }
        return ReportExceptions.createExceptionWith2Args( ReportMessageBundle.getStaticInstance(), key, arg1, arg2 )
                .setCause( cause );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param arg1 arg1
     * @param arg2 arg2
     * @param arg3 arg3
     * @param cause the cause
     * @return the ReportException
     */
    public static ReportException createReportExceptionCause( Engine engine, String key, Object arg1, Object arg2,
            Object arg3, Throwable cause ) {
        if( engine != null ) {
            return ReportExceptions.createExceptionWith3Args( engine.getMsg(), key, arg1,
                                                              arg2, arg3 ).setCause( cause );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createExceptionWith3Args( ReportMessageBundle.getStaticInstance().getInstance(),
                                                              key, arg1, arg2, arg3 ).setCause( cause );
        }
        return ReportExceptions.createExceptionWith3Args( ReportMessageBundle.getStaticInstance(), key, arg1, arg2,
                                                          arg3 ).setCause( cause );
    }

    /**
     * @param engine the engine
     * @param key the key
     * @param e the old exception
     * @return the ReportException
     */
    public static ReportException createWrapException( Engine engine, String key, OutOfMemoryError e ) {
        // Out-of-memory errors get their own creation path instead of the general wrap used below.
        if( engine != null ) {
            return ReportExceptions.createOutOfMemoryException( engine.getMsg(), key, e );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.createOutOfMemoryException( ReportMessageBundle.getStaticInstance().getInstance(),
                                                                key, e );
        }
        return ReportExceptions.createOutOfMemoryException( ReportMessageBundle.getStaticInstance(), key, e );
    }

    /**
     * @param engine the engine
     * @param e the old exception
     * @return the ReportException
     */
    public static ReportException createWrapException( Engine engine, Throwable e ) {
        if( engine != null ) {
            return ReportExceptions.wrapException( engine.getMsg(), e );
        }
        if( ReportMessageBundle.getStaticInstance() != null ) {
            return ReportExceptions.wrapException( ReportMessageBundle.getStaticInstance().getInstance(), e );
        }
        return ReportExceptions.wrapException( ReportMessageBundle.getStaticInstance(), e );
    }

}
