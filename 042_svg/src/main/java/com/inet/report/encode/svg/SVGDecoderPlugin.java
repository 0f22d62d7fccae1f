/*
 * Makes SVG images available to reporting by registering a factory for SVGDecoder with the plugin
 * manager, while the annotation declares the plugin's dependency on the reporting plugin and the
 * bundled libraries the decoder needs. Only registerExtension does any work; the other lifecycle
 * hooks are empty because the plugin keeps no state.
 */
package com.inet.report.encode.svg;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.DecoderFactory;

/**
 * The plugin class for a {@link SVGDecoder}.
 *
 */
@PluginInfo(
    id = "decoder.svg",
    packages = {"com.inet.report.encode.svg"}, //
    dependencies = {"reporting"}, //
    internal = "js.jar;pdf-transcoder.jar;xalan-2.6.0.jar;xml-apis-ext.jar;batik-anim-inet_patched.jar;batik-awt-util-inet_patched.jar;batik-bridge-inet_patched.jar;batik-codec-inet_patched.jar;batik-css-inet_patched.jar;batik-dom-inet_patched.jar;batik-ext-inet_patched.jar;batik-extension-inet_patched.jar;batik-gui-util-inet_patched.jar;batik-gvt-inet_patched.jar;batik-inet_patched.jar;batik-parser-inet_patched.jar;batik-rasterizer-inet_patched.jar;batik-script-inet_patched.jar;batik-slideshow-inet_patched.jar;batik-squiggle-inet_patched.jar;batik-svg-dom-inet_patched.jar;batik-svggen-inet_patched.jar;batik-svgpp-inet_patched.jar;batik-swing-inet_patched.jar;batik-transcoder-inet_patched.jar;batik-ttf2svg-inet_patched.jar;batik-util-inet_patched.jar;batik-xml-inet_patched.jar", //
    description = "Decoder for the SVG file format",
    description_de = "Decoder f\u00fcr SVG-Dateien",
    group = "reporting",
    flags = "designer",
    version = "18.1",
    icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png"
)
public class SVGDecoderPlugin implements ServerPlugin
{

    // No setup is needed here, since the decoder class is only handed to the factory during
    // registerExtension.
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The factory binds SVGDecoder to the image data type and the "svg" extension, and gives
        // two magic conditions, a leading "<" and a "<svg" with the bounds 0 and 1024.
        spm.register( DecoderFactory.class,
                      new DecoderFactory( SVGDecoder.class, DecoderFactory.DataType.IMAGE, "svg",
                                          new DecoderFactory.MagicCondition[] { new DecoderFactory.MagicCondition( "<" ),
                                          new DecoderFactory.MagicCondition( 0, 1024, "<svg" ) } ) );
    }

    // The plugin has no fields, so there is nothing to clear.
    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

}
