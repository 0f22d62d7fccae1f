/*
 * Lazily creates one shared ModuleLoader whose getModules and findModule block callers until
 * setInitialized has been called.
 */
package com.inet.gwt.common.server;

import com.inet.report.BaseUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DevModeModuleLoader {

    private static boolean initialized = false;

    private static final Object initLock = new Object();

    private static ModuleLoader moduleLoader;

    /**
     * Synchronized on the class so that only one loader is created; the standalone-server flag is
     * set before the loader is built.
     */
    public static synchronized ModuleLoader getModuleLoader() {
        if (moduleLoader == null) {
            BaseUtils.IS_STANDALONE_SERVER = true;
            moduleLoader = new ModuleLoader(DevModeModuleLoader.class.getClassLoader(), null) {
                @Override
                public HashMap<String, IModule> getModules() {
                    awaitInitialization();
                    return super.getModules();
                }

                private void awaitInitialization() {
                    synchronized (initLock) {
                        // The loop re-checks the flag after each wake-up. An interrupt prints the
                        // stack trace and stops waiting, so the call then proceeds without
                        // initialization.
                        while (!initialized) {
                            try {
                                initLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                @Override
                public IModule findModule(HttpServletRequest request) {
                    awaitInitialization();
                    return super.findModule(request);
                }
            };
        }
        return moduleLoader;
    }

    public static void setInitialized() {
        // The flag is set before notifyAll, so woken waiters leave their loop and later callers do
        // not wait at all.
        initialized = true;
        synchronized (initLock) {
            initLock.notifyAll();
        }
    }

}
