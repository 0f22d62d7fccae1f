/*
 * Plugs an SVG image decoder into the reporting decoder registry; all work happens in
 * registerExtension, and the other lifecycle hooks do nothing.
 */
package com.inet.report.encode.svg;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.AbstractDecoder;
import com.inet.report.encode.DecoderFactory;

@PluginInfo(id = "decoder.svg",
packages = "com.inet.report.encode.svg;com.inet.report.encode.svg.api",
optionalDependencies = "reporting",
internal = "jsvg.jar",
group = "reporting",
flags = "designer",
version = "26.4.321",
icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png")
public class SVGDecoderPlugin implements ServerPlugin {

   /**
    *
    * {@inheritDoc}
    */
   @Override
   public void registerExtension(ServerPluginManager spm) {
      // Reporting is only an optional dependency, so the factory is registered only when that
      // plugin is loaded; otherwise nothing is registered.
      if (spm.isPluginLoaded("reporting")) {
         // Two magic conditions describe SVG data: a "<" and a "<svg" searched between offsets 0
         // and 1024.
         spm.register(DecoderFactory.class, new DecoderFactory(null, DecoderFactory.DataType.IMAGE, "svg",
                 new DecoderFactory.MagicCondition[]{new DecoderFactory.MagicCondition("<"), new DecoderFactory.MagicCondition(0, 1024, "<svg")}) {

                    @Override
                    public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
                       // Each call returns a new decoder instead of sharing one.
                       return new SVGDecoder();
                    }
                 });
      }
   }

   /**
    * Nothing to prepare here, since registration needs no earlier setup.
    */
   @Override
   public void init(ServerPluginManager spm) {

   }


   @Override
   public void reset() {


   }

   @Override
   public void restart() {


   }
}
