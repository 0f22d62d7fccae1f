package com.inet.gwt.common.server;

import com.inet.gwt.common.shared.ModuleService;
import com.inet.gwt.common.shared.model.ModuleVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Service that provides the list of the available modules.
 */
public class RemoteRpcService extends GWTServiceServlet implements ModuleService {

    /**
     * Filled once in the constructor; getAllModules hands out this same list, not a copy.
     */
    private List<ModuleVO> modules = new ArrayList<ModuleVO>();

    /**
     * Create a new service that provides the available modules.
     */
    public RemoteRpcService() {
        this(DevModeModuleLoader.getModuleLoader());
    }

    /**
     * Create a new service that provides the available modules.
     * 
     * @param moduleLoader the current {@link ModuleLoader} implementation
     */
    public RemoteRpcService(ModuleLoader moduleLoader) {
        super(moduleLoader);
        populateModules(moduleLoader.getModules());
    }

    /**
     * One ModuleVO is created per loaded module, in the map's iteration order.
     */
    private void populateModules(Map<String, IModule> ilModules) {
        for (String key : ilModules.keySet()) {
            IModule impl = ilModules.get(key);
            ModuleVO module = new ModuleVO();
            module.setName(impl.getName());
            module.setDescription(impl.getDescription());
            module.setIcon(impl.getIcon());
            module.setPath(impl.getContext());
            modules.add(module);
        }
    }

    @Override
    public List<ModuleVO> getAllModules() {
        return modules;
    }

    @Override
    public boolean isConfigAvailable() {
        for (ModuleVO module : modules) {
            // Configuration is detected only by the exact, case-sensitive module name.
            if ("Configuration".equals(module.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRpcContext() {
        return "/moduleService";
    }

}
