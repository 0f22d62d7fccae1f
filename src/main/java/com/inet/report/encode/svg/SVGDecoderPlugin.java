/*
 * Provides SVG support to the reporting plugin system in two ways: a decoder factory that creates
 * a JSvgDecoder for data matched as "svg", and an SVG reader added to the global ImageIO registry.
 * The factory is registered only when the "reporting" plugin is loaded. The ImageIO registration
 * happens during init and does not depend on that check.
 */
package com.inet.report.encode.svg;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.AbstractDecoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.svg.jsvg.SvgImageReaderSpi;

import java.util.concurrent.ForkJoinPool;

import javax.imageio.spi.IIORegistry;

@PluginInfo( id = "decoder.svg", group = "reporting", //
               packages = "com.inet.report.encode.svg;com.inet.report.encode.svg.api", //
               optionalDependencies = "reporting", version = "26.10.216", //
               icon = "com/inet/report/encode/svg/structure/pluginsvg_48.png", internal = "jsvg.jar", flags = "designer" )
public class SVGDecoderPlugin implements ServerPlugin
{

   @Override
   public void registerExtension( ServerPluginManager spm )
   {
      // Without the "reporting" plugin the DecoderFactory type is not registered, so the factory
      // registration is skipped; the ImageIO reader is still added in init.
      if( spm.isPluginLoaded( "reporting" ) )
      {
         // The factory carries two magic conditions, the literal "<" and "<svg" with the bounds 0
         // and 1024.
         spm.register( DecoderFactory.class, new DecoderFactory( null, DecoderFactory.DataType.IMAGE, "svg", new DecoderFactory.MagicCondition[]{
               new DecoderFactory.MagicCondition( "<" ),
               new DecoderFactory.MagicCondition( 0, 1024, "<svg" )
         } )
         {
            @Override
            public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException
            {
               return new JSvgDecoder();
            }
         } );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void init( ServerPluginManager spm )
   {
      // Registration runs on the common ForkJoinPool, so init returns without waiting; ImageIO
      // lookups made right after init may not find the SVG reader yet.
      ForkJoinPool.commonPool().execute( () -> IIORegistry.getDefaultInstance().registerServiceProvider( new SvgImageReaderSpi() ) );
   }

   //CHECKSTYLE:OFF
   @Override
   public void reset()
   {
   }

   @Override
   public void restart()
   {
   }
   //CHECKSTYLE:ON
}
