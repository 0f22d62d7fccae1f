/*
 * Handles the default report page: createPage returns a new Report-type page that carries no data,
 * and fillEngine changes the engine only when the report state is empty. In that case every
 * Section in the engine gets a fixed height. A section whose type is 2 gets SECTION_HEIGHT_DETAIL
 * (400), and any other section gets SECTION_HEIGHT_NON_DETAIL (800).
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.List;

/**
 * Class to fill the data on the default page
 */
public class DefaultPageHandler implements PageHandler
{
   /**
    * Section height of non-detail sections
    */
   static final int SECTION_HEIGHT_NON_DETAIL = 800;
   /**
    * Section height of detail sections
    */
   static final int SECTION_HEIGHT_DETAIL = 400;

   /**
    * {@inheritDoc}
    */
   @Override
   public Page createPage( Engine engine, ReportState reportState )
   {
      return new Page( PageType.Report );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Engine fillEngine( Engine engine, VO VO, ReportState reportState, PageSettings settings )
   {
      // When the report is not empty the engine is returned untouched, so the existing section
      // heights stay as they are.
      if( reportState.isEmptyReport() )
      {
         // set section height
         try
         {
            @SuppressWarnings( "rawtypes" )
            List sections = engine.getSections();
            for( Object object : sections )
            {
               // The list is raw, so entries that are not Section objects are skipped rather than
               // cast.
               if( object instanceof Section )
               {
                  Section section = (Section)object;
                  if( section.getType() == 2 )
                  {
                     section.setHeight( SECTION_HEIGHT_DETAIL );
                  }
                  else
                  {
                     section.setHeight( SECTION_HEIGHT_NON_DETAIL );
                  }
               }
            }
         }
         catch( ReportException e )
         {
            // A ReportException is not rethrown. Sections that were already set keep their new
            // height, and the engine is still returned.
            if( BaseUtils.ht() )
            {
               BaseUtils.c( e );
            }
         }
      }
      return engine;
   }
}
