/*
 * Registers an SVG image decoder with the plugin manager, but only when the reporting plugin is
 * loaded. The registered factory chooses between a legacy and a current decoder each time one is
 * created, based on the configured compatibility level. Initialization sets a Batik system
 * property before any decoding happens.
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
 * Reporting is only an optional dependency, so registerExtension has to check for it itself.
 */
@PluginInfo(
    id = "decoder.svg",
    packages = {
        "com.inet.report.encode.svg", "com.inet.report.encode.svg.api"
    },

    optionalDependencies = {"reporting"},
    internal = { "xml-apis-ext.jar", "xmlgraphics-commons.jar",
        "batik-anim-inet_patched.jar", "batik-awt-util-inet_patched.jar", "batik-bridge-inet_patched.jar", "batik-codec-inet_patched.jar", "batik-constants-inet_patched.jar",
        "batik-css-inet_patched.jar", "batik-dom-inet_patched.jar", "batik-ext-inet_patched.jar", "batik-extension-inet_patched.jar", "batik-gui-util-inet_patched.jar",
        "batik-gvt-inet_patched.jar", "batik-i18n-inet_patched.jar", "batik-parser-inet_patched.jar", "batik-script-inet_patched.jar", "batik-slideshow-inet_patched.jar",
        "batik-svg-dom-inet_patched.jar", "batik-svggen-inet_patched.jar", "batik-svgpp-inet_patched.jar", "batik-swing-inet_patched.jar", "batik-transcoder-inet_patched.jar",
        "batik-ttf2svg-inet_patched.jar", "batik-util-inet_patched.jar", "batik-xml-inet_patched.jar", "jsvg.jar"},
    group = "reporting",
    flags = {"designer"},
    version = "25.10.415",
    icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png"
)
public class SVGDecoderPlugin implements ServerPlugin {

    /**
     * the configured compatibility level
     */
    public static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<>(ConfigKey.COMPATIBILITY_LEVEL);

    @Override
    public void registerExtension(ServerPluginManager manager) {
        // Without this check the DecoderFactory type would be registered even when reporting is
        // not present.
        if (manager.isPluginLoaded("reporting")) {
            // The factory is registered for image data with the "svg" extension. It is recognized
            // by two magic conditions: a "<", and "<svg" within the range 0 to 1024.
            manager.register(DecoderFactory.class,
                    new DecoderFactory(null, DecoderFactory.DataType.IMAGE, "svg", new DecoderFactory.MagicCondition[] {new DecoderFactory.MagicCondition("<"), new DecoderFactory.MagicCondition(0, 1024, "<svg")}) {

                        // The level is read on every call, so a configuration change affects
                        // decoders created later without registering again. For example, level 23
                        // yields LegacySVGDecoder and level 24 yields SVGDecoder.
                        @Override
                        public AbstractDecoder create()
                                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
                            // use legacy decoder below compatibility level 24
                            if (COMPATIBILITY_LEVEL.get() < 24) {
                                return new LegacySVGDecoder();
                            }
                            return new SVGDecoder();
                        }
                    });
        }
    }

    /**
     * Initialize the plugin.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // System.setProperty can throw, for example a SecurityException, and catching it keeps
        // plugin initialization from failing.
        try {
            System.setProperty("org.apache.batik.warn_destination", "false");
        } catch (Throwable e) {
            // silently ignore and keep the default
        }
    }

    /**
     * Reset the plugin
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * Restart the plugin
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // not needed for this plugin
    }
}
