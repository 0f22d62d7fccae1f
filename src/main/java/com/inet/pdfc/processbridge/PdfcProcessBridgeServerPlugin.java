/*
 * Registers the PDF comparison classes with the process bridge when the plugin manager asks for
 * extensions. registerExtension builds two DefaultProcessBridgeApi instances and registers each
 * under ProcessBridgeApi. One holds only AsynchronyApiHelper, and the other holds the comparer,
 * result model, ApiHelper, presenter and exception data classes. The lifecycle methods init, reset
 * and restart are empty, so all work happens in registerExtension. LOGGER is public and static,
 * and ApiHelper imports it statically for its warnings and errors.
 */
package com.inet.pdfc.processbridge;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFComparer;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.presenter.ExportPresenter;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.pdfc.presenter.ReportPDFPresenter;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.processbridge.api.ApiHelper;
import com.inet.pdfc.processbridge.api.AsynchronyApiHelper;
import com.inet.pdfc.results.ResultModel;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;

/**
 * Server plugin for process bridge.
 */
@PluginInfo(group = "interfaces;integration;comparisons", id = "processbridge.pdfc", dependencies = "processbridge;pdfc", version = "25.10.198", flags = "optional")
public class PdfcProcessBridgeServerPlugin implements ServerPlugin {
    public static final Logger LOGGER = LogManager.getLogger("processbridge");

    @Override
    public void init( ServerPluginManager spm )
    {

    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Only this instance gets the constructor flag true, and it holds only
        // AsynchronyApiHelper's comparison methods, apart from the helper and presenter classes
        // added below.
        DefaultProcessBridgeApi serviceAPI = new DefaultProcessBridgeApi(true);
        serviceAPI.add( AsynchronyApiHelper.class );
        // ProcessBridgeApi is registered twice in this method, once for each instance, so the
        // manager receives both.
        spm.register( ProcessBridgeApi.class, serviceAPI );

        DefaultProcessBridgeApi api = new DefaultProcessBridgeApi();

        api.add( PDFC.class );
        api.add( PDFComparer.class );

        api.add( ResultModel.class );

        api.add( ApiHelper.class );
        api.add( BasePresenter.class );
        api.add( ConsolePresenter.class );

        api.add( ExportPresenter.class );
        api.add( ExportFilePresenter.class );
        api.add( DifferencesPDFPresenter.class );
        api.add( DifferencesPrintPresenter.class );
        api.add( DifferencesPNGPresenter.class );
        api.add( ReportPresenter.class );
        api.add( ReportPDFPresenter.class );
        api.add( JsonPresenter.class );

        api.add( ExceptionData.class );
        api.add( PresenterExceptionData.class );

        // Registration comes after every add, so the instance is already filled when the manager
        // receives it.
        spm.register( ProcessBridgeApi.class, api );
    }

}
