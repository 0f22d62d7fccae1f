/*
 * Makes Word documents available to reporting as a decoder plugin. The only real work happens in
 * registerExtension, which registers a DocxDecoderFactory with the plugin manager under the
 * DecoderFactory type. The lifecycle hooks init, reset and restart and the help registration have
 * empty bodies, so the plugin keeps no state of its own. The annotation declares the bundled
 * libraries and the designer flag, and MSG gives access to the plugin's message bundle.
 */
package com.inet.report.encode.docx;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.DecoderFactory;

/**
 * Decoder for Word 2007 and later.
 */
@PluginInfo( id = "decoder.docx",
             version = "22.10.584",
             group = "reporting",
             dependencies = "reporting",
             packages = "com.inet.report.encode.docx",
             internal = "EmfParser.jar;DocxParser.jar;poi.jar;poi-ooxml.jar;poi-ooxml-full.jar;poi-scratchpad.jar;ooxml-schemas.jar;xmlbeans.jar;commons-codec.jar;"
                 + "commons-collections4.jar;curvesapi.jar;commons-compress.jar;commons-math3.jar;log4j-api.jar;commons-io.jar;SparseBitSet.jar;",
             icon = "com/inet/report/encode/docx/structure/plugindocx_48.png",
             flags = "designer" )
public class DOCXDecoderPlugin implements ServerPlugin
{

    /**
     * The messages of the plugin.
     */
    public static final I18nMessages MSG = new I18nMessages( " com.inet.report.encode.docx.structure.i18n.ConfigStructure", DOCXDecoderPlugin.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // A fresh factory instance is handed to the manager under the DecoderFactory type, so the
        // manager can offer it wherever DecoderFactory extensions are looked up.
        manager.register( DecoderFactory.class, new DocxDecoderFactory() );
    }
}
