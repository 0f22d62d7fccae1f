/*
 * When the "reporting" plugin is loaded, registers a decoder factory that recognizes SVG image
 * data and creates a JSvgDecoder for it. The lifecycle methods are empty, so registerExtension
 * does all the work.
 */
package com.inet.report.encode.svg;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.AbstractDecoder;
import com.inet.report.encode.DecoderFactory;

/**
 * Registers the SVG decoder and its features.
 */
@PluginInfo( //
     id = "decoder.svg", //
     packages = "com.inet.report.encode.svg;com.inet.report.encode.svg.api", //
     optionalDependencies = "reporting", //
     internal = "jsvg.jar", //
     group = "reporting", //
     flags = "designer", //
     version = "26.4.216", //
     icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png")
public class SVGDecoderPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        //register SVG decoder
        if (spm.isPluginLoaded("reporting")) {
            // The factory is built from two magic conditions: a plain "<" and an "<svg" marker,
            // the latter given the bounds 0 and 1024.
            DecoderFactory image = new DecoderFactory(null, DecoderFactory.DataType.IMAGE, "svg", //
                    new DecoderFactory.MagicCondition[]{new DecoderFactory.MagicCondition("<"), new DecoderFactory.MagicCondition(0, 1024, "<svg")}) {
                        @Override
                        public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
                            // Each call returns a new decoder, because JSvgDecoder keeps its
                            // parsed document and loaded flag per instance.
                            return new JSvgDecoder();
                        }
                    };
            spm.register(DecoderFactory.class, image);
        }
    }
}
