package com.inet.gwt.common.server;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches requests to the MiscHttpServlets registered by the modules.
 *
 */
public class MiscellaneousHandler {

    private Map<IModule, List<MiscHttpServlet>> servicesByModule;

    private final ModuleLoader moduleLoader;

    private boolean initialized = false;

    /**
     * @param moduleLoader the loader providing the modules and their services
     */
    public MiscellaneousHandler(ModuleLoader moduleLoader) {
        servicesByModule = new HashMap<IModule, List<MiscHttpServlet>>();
        this.moduleLoader = moduleLoader;
    }

    private void registerServices() {
        // Set before registering, so a failing registration is not repeated on the next call.
        initialized = true;
        for (Map.Entry<String, IModule> entry : moduleLoader.getModules().entrySet()) {
            IModule module = entry.getValue();
            // Collects only services that are MiscHttpServlet instances, grouped by module in the
            // order the loader returns them.
            ArrayList<?> services = moduleLoader.getServices(module, getClass());
            if (services != null) {
                for (Object servicesObject : services) {
                    try {
                        if (servicesObject instanceof MiscHttpServlet) {
                            MiscHttpServlet servlet = (MiscHttpServlet)servicesObject;
                            List<MiscHttpServlet> services1 = servicesByModule.get(module);
                            if (services1 == null) {
                                services1 = new ArrayList<MiscHttpServlet>();
                            }
                            services1.add(servlet);
                            servicesByModule.put(module, services1);
                        }
                    } catch (Throwable t) {
                        // An error in one service is logged and does not stop the others from
                        // registering.
                        if (BaseUtils.isError()) {
                            BaseUtils.error("Could not load service '" + servicesObject + "'!");
                            BaseUtils.error(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param req the request
     * @param res the response
     * @return true if request is served
     */
    public boolean serve(HttpServletRequest req, HttpServletResponse res) {
        if (!initialized) {
            registerServices();
        }
        try {
            IModule module = moduleLoader.findModule(req);
            // A request matching no module, or a module without services, is not served.
            if (servicesByModule.containsKey(module)) {
                List<MiscHttpServlet> services = servicesByModule.get(module);
                for (MiscHttpServlet service : services) {
                    // The first responsible servlet in registration order handles the request. The
                    // others are not asked.
                    if (service.isResponsible(req)) {
                        service.service(req, res);
                        return true;
                    }
                }
            }
        } catch (IOException ex) {
            // IO and servlet errors are logged only at debug level, and the method then reports
            // the request as not served.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
        } catch (ServletException ex) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
        }
        return false;
    }

    /**
     * Calls {@link MiscHttpServlet#init()} of all servlets to allow a delayed init if it can not be done in the constructor.
     *
     * @throws ServletException
     */
    public void init() throws ServletException {
        if (!initialized) {
            registerServices();
        }
        for (List<MiscHttpServlet> list : servicesByModule.values()) {
            for (MiscHttpServlet servlet : list) {
                servlet.init();
            }
        }
    }

    /**
     * Calls {@link MiscHttpServlet#init(ServletConfig)} of all servlets to allow a delayed init if it can not be done in the
     * constructor.
     *
     * @param servletConfig the servlet config
     * @throws ServletException
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        if (!initialized) {
            registerServices();
        }
        for (List<MiscHttpServlet> list : servicesByModule.values()) {
            for (MiscHttpServlet servlet : list) {
                servlet.init(servletConfig);
            }
        }
    }
}
