package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.inet.gwt.common.shared.model.ModuleVO;
import com.inet.report.SkipDotNetCapitalizing;

import java.util.List;

/**
 * A service to get alL modules, mostly used for navigation module handling.
 */
@SkipDotNetCapitalizing
@RemoteServiceRelativePath("moduleService")
public interface ModuleService extends RemoteService {

    /**
     * @return the list of all modules with type, name, name and display name
     */
    List<ModuleVO> getAllModules();

    /**
     * @return true if the config file of the module exist
     */
    boolean isConfigAvailable();

}
