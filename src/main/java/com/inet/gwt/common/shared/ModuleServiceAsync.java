package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.inet.gwt.common.shared.model.ModuleVO;

import java.util.List;

/**
 * The asynchronous interface for {@link ModuleService}.
 *
 */
public interface ModuleServiceAsync {

    /**
     * Get all modules, mostly used for navigation module handling.
     */
    void getAllModules( AsyncCallback<List<ModuleVO>> callback );

    /**
     * The callback receives a boxed Boolean, because GWT async results cannot be primitive types.
     */
    void isConfigAvailable( AsyncCallback<Boolean> callback );

}
