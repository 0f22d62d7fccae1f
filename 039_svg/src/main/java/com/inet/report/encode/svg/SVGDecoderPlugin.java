/*
 * Registers an image decoder factory for SVG data, but only when the "reporting" plugin is loaded;
 * otherwise the plugin adds no decoder at all. The factory's magic conditions look for "<" and for
 * "<svg", and each create() call reads the compatibility level at that moment to choose the Batik
 * or the jsvg decoder. So a changed level affects only decoders created afterwards. init switches
 * off Batik's console warnings through a system property, while reset and restart do nothing.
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
 * Decoder for SVG files.
 */
@PluginInfo(id = "decoder.svg", packages = "com.inet.report.encode.svg;com.inet.report.encode.svg.api", optionalDependencies = "reporting",
        internal = "xml-apis-ext.jar;xmlgraphics-commons.jar;batik-anim-inet_patched.jar;batik-awt-util-inet_patched.jar;batik-bridge-inet_patched.jar;batik-codec-inet_patched.jar;" +
                "batik-constants-inet_patched.jar;batik-css-inet_patched.jar;batik-dom-inet_patched.jar;" +
                "batik-ext-inet_patched.jar;batik-extension-inet_patched.jar;batik-gui-util-inet_patched.jar;" +
                "batik-gvt-inet_patched.jar;batik-i18n-inet_patched.jar;batik-parser-inet_patched.jar;" +
                "batik-script-inet_patched.jar;batik-slideshow-inet_patched.jar;batik-svg-dom-inet_patched.jar;" +
                "batik-svggen-inet_patched.jar;batik-svgpp-inet_patched.jar;batik-swing-inet_patched.jar;" +
                "batik-transcoder-inet_patched.jar;batik-ttf2svg-inet_patched.jar;batik-util-inet_patched.jar;" +
                "batik-xml-inet_patched.jar;jsvg.jar",
        group = "reporting",
        flags = "designer",
        version = "25.10.314",
        icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png")
public class SVGDecoderPlugin implements ServerPlugin {

    /**
     * Read on every create() call rather than once at registration, so the decoder choice follows
     * the current configuration.
     */
    public static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<>(ConfigKey.COMPATIBILITY_LEVEL);


    @Override
    public void registerExtension(ServerPluginManager spm) {
        // "reporting" is declared only as an optional dependency, so this check is what keeps the
        // DecoderFactory registration from running without it.
        if (spm.isPluginLoaded("reporting")) {

            spm.register(DecoderFactory.class,//
                         new DecoderFactory(null, DecoderFactory.DataType.IMAGE, "svg", new DecoderFactory.MagicCondition[] { new DecoderFactory.MagicCondition("<"), new DecoderFactory.MagicCondition(0, 1024, "<svg") })
                         {
                             // The cut-off is strict: a level of 23 or lower yields a
                             // BatikDecoder, while 24 and above yields a JsvgDecoder.
                             @Override
                             public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException
                             {
                                 // older compatibility levels keep the Batik based rendering
                                 if (COMPATIBILITY_LEVEL.get() < 24)
                                 {
                                     return new BatikDecoder();
                                 }
                                 return new JsvgDecoder();
                             }
                         });
        }
    }

    @Override
    public void init(ServerPluginManager spm) {
        // System.setProperty can throw a SecurityException when a security manager forbids it.
        // Catching Throwable lets init finish in that case, and Batik then simply keeps writing
        // its warnings.
        try {
            // tells batik to not write warnings to the console
            System.setProperty("org.apache.batik.warn_destination", "false");
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void restart() {
        // no special restart
    }

}
