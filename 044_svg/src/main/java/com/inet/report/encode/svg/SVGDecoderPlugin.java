/*
 * Registers an SVG image decoder with the plugin manager, but only when the reporting plugin is
 * loaded. Each time the registered factory creates a decoder, it reads the compatibility level and
 * picks either the legacy or the current decoder. Init also sets a system property that turns off
 * Batik's warning output.
 */
package com.inet.report.encode.svg;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.AbstractDecoder;
import com.inet.report.encode.DecoderFactory;

/**
 * Plugin to import SVG files.
 */
@PluginInfo(id = "decoder.svg", packages = "com.inet.report.encode.svg;com.inet.report.encode.svg.api",
    optionalDependencies = "reporting",
    internal = "xml-apis-ext.jar;xmlgraphics-commons.jar;"
        + "batik-anim-inet_patched.jar;batik-awt-util-inet_patched.jar;batik-bridge-inet_patched.jar;"
        + "batik-codec-inet_patched.jar;batik-constants-inet_patched.jar;batik-css-inet_patched.jar;"
        + "batik-dom-inet_patched.jar;batik-ext-inet_patched.jar;batik-extension-inet_patched.jar;"
        + "batik-gui-util-inet_patched.jar;batik-gvt-inet_patched.jar;batik-i18n-inet_patched.jar;"
        + "batik-parser-inet_patched.jar;batik-script-inet_patched.jar;batik-slideshow-inet_patched.jar;"
        + "batik-svg-dom-inet_patched.jar;batik-svggen-inet_patched.jar;batik-svgpp-inet_patched.jar;"
        + "batik-swing-inet_patched.jar;batik-transcoder-inet_patched.jar;batik-ttf2svg-inet_patched.jar;"
        + "batik-util-inet_patched.jar;batik-xml-inet_patched.jar;jsvg.jar",
    group = "reporting",
    version = "25.10.587",
    flags = "designer",
    icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png")
public class SVGDecoderPlugin implements ServerPlugin {

    /**
     * Read anew on every create call, so a config change affects decoders created afterwards.
     */
    public static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Without the reporting plugin nothing is registered, and SVG data gets no decoder from
        // this plugin.
        if (spm.isPluginLoaded( "reporting" )) {
            // The factory is tied to image data and the "svg" type, and matches with two magic
            // conditions, one on "<" and one on "<svg" with the bounds 0 and 1024. For example, a
            // compatibility level of 23 yields a LegacySVGDecoder, while 24 or any higher level
            // yields an SVGDecoder.
            spm.register( DecoderFactory.class, new DecoderFactory( null, DecoderFactory.DataType.IMAGE, "svg",
                        new DecoderFactory.MagicCondition("<"),
                        new DecoderFactory.MagicCondition(0, 1024, "<svg") )
                {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException
                    {
                        // older compatibility levels keep the previous decoder
                        if( COMPATIBILITY_LEVEL.get() < 24 )
                            return new LegacySVGDecoder();
                        else
                            return new SVGDecoder();
                    }
                } );
        }
    }

    /**
     * There is no state to clear.
     */
    @Override
    public void reset() {
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // turn off Batik's warning output
        try {
            // Setting a system property can throw, for example a SecurityException, and ignoring
            // it lets plugin init finish.
            System.setProperty( "org.apache.batik.warn_destination", "false" );
        } catch (Throwable t) {
        }

    }

    /**
     * Nothing needs restarting.
     */
    @Override
    public void restart() {
    }

}
