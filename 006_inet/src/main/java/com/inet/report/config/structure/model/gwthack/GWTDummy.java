package com.inet.report.config.structure.model.gwthack;

import com.inet.report.config.structure.model.action.ActionResult;
import com.inet.report.config.structure.model.action.ConfigAction;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;

/**
 * UNUSED DUMMY CLASS to stop GWT Hack
 */
public final class GWTDummy implements ConfigAction<String>
{

    /**
     * @see com.inet.report.config.structure.model.action.ConfigAction#run(com.inet.report.config.structure.model.properties.ConfigProperty)
     */
    @Override
    public ActionResult run( ConfigProperty<String> prop )
    {
        // Never meant to be invoked; it returns no result.
        return null;
    }

    // only referenced so that the type is known to GWT
    private LicenseProperty dummy1;

}
