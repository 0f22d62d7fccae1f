package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.ParserContext;
import com.inet.report.parser.XMLTag;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A container for the different kinds of elements of a section of the report.
 */
class SectionContainer extends SectionElementList implements ElementContainer, Serializable
{
   /**
    * Creates a new container of elements.
    *
    * @param report A ReportContext - The renderer responsible for the elements.
    * @param section A Section - The section in which the actual elements will reside.
    */
   SectionContainer( ReportContext report, Section section )
   {
      // The section is passed both as the owning component and as the section of the elements.
      super( report, section, section );
   }

   /**
    * Enlarges the height of the component to the given value if it is smaller.
    */
   @Override
   protected void onElementAdded( ReportComponent lastParent, int maxY )
   {
      // The component only grows and never shrinks. A height of 200 with maxY 350 becomes 350;
      // with maxY 150 it stays 200.
      if( lastParent.height < maxY )
      {
         lastParent.height = maxY;
      }
   }

   /**
    * Returns one more than the highest subreport id among all elements of all sections. Ids 1 and
    * 3 give 4. A report without subreports gives 1.
    */
   private int nextSubreportIndex( ReportContext report )
   {
      int result = 0;
      ArrayList<?> sections = report.getSections();
      for( int i = 0; i < sections.size(); i++ )
      {
         Section section = (Section)sections.get( i );
         if( section != null && section.getElementList() != null )
         {
            for( int j = 0; j < section.getElementList().size(); j++ )
            {
               Element element = (Element)section.getElementList().get( j );
               if( element instanceof Subreport )
               {
                  if( ( (Subreport)element ).subreportId > result )
                  {
                     result = ( (Subreport)element ).subreportId;
                  }
               }
            }
         }
      }
      result++;
      return result;
   }

   private Subreport createSubreport( int x, int y, int width, int height, ReportContext main )
   {
      ReportContext rc = getReport();
      // Only a renderer without a main renderer may host subreports, so nesting is refused here.
      if( rc.getMainRenderer() != null )
      {
         throw new IllegalStateException( "can not add subreport to a subreport - subreports may only be added to the main report." );
      }
      Subreport sr = new Subreport( rc, (Section)getComponent(), true );
      setBounds( sr, x, y, width, height );
      attachElement( sr );
      onElementAdded( getComponent(), y + height );
      sr.subreportLinks = new SubreportLink[0];
      // The id is taken after attaching, but the new element starts at id 0 in the scan, so it
      // cannot raise the result.
      sr.subreportId = nextSubreportIndex( main );
      return sr;
   }

   private void moveAreasToSections( ReportContext r ) throws ReportException
   {
      // The group at index 0 is dropped and the rest are kept in order. Three entries become two,
      // starting from index 1. The array must hold at least one entry, or the new array size is
      // negative.
      Group[] g = new Group[r.getGroupsArray().length - 1];
      System.arraycopy( r.getGroupsArray(), 1, g, 0, g.length );
      r.setGroups( g );
      Area a = r.pageHeaderArea;
      if( a != null )
      {
         // Each page header section is appended to the report header as a copy. Line elements in
         // group areas that ended in the source now end in the copy.
         for( int i = 0; i < a.sections.length; i++ )
         {
            Section s = r.reportHeaderArea.addSection();
            Section src = a.sections[i];
            s.setHeight( src.getHeight() );
            s.copyContent( src );
            replaceLineEndSections( g, src, s );
         }
         r.pageHeaderArea = null;
      }
      a = r.pageFooterArea;
      if( a != null )
      {
         // Page footer sections are appended to the report footer in the same way. Afterwards the
         // page areas are set to null, so they are not rendered twice.
         for( int i = 0; i < a.sections.length; i++ )
         {
            Section s = r.reportFooterArea.addSection();
            Section src = a.sections[i];
            s.setHeight( a.sections[i].getHeight() );
            s.copyContent( a.sections[i] );
            replaceLineEndSections( g, src, s );
         }
         r.pageFooterArea = null;
      }
   }

   private void replaceLineEndSections( Group[] g, Section src, Section trg )
   {
      for( Group group : g )
      {
         replaceLineEndSection( group.header, src, trg );
         replaceLineEndSection( group.footer, src, trg );
      }
   }

   private void replaceLineEndSection( Area a, Section src, Section trg )
   {
      // A group without a header or footer area has nothing to repoint.
      if( a == null )
      {
         return;
      }
      for( int i = 0; i < a.getSectionCount(); i++ )
      {
         for( Element element : a.getSection( i ).getElements() )
         {
            if( element instanceof AbstractLineElement )
            {
               AbstractLineElement l = (AbstractLineElement)element;
               if( l.getEndSection() == src )
               {
                  l.setEndSection( trg );
               }
            }
         }
      }
   }

   private void removeTemporaryElements( ReportContext rc )
   {
      // The subreport list is reset, so subreports loaded with the file are not kept.
      rc.subReports = new ArrayList<>();
      Object summary = null;
      Object ifile = null;

      ArrayList<?> array = rc.getSections();
      for( int i = 0; i < array.size(); i++ )
      {
         Section sec = (Section)array.get( i );
         for( int j = sec.getElementList().size() - 1; j >= 0; j-- )
         {
            Element e = (Element)sec.getElementList().get( j );
            if( e.type == 39 )
            {
               sec.remove( e );
            }
         }
      }
   }

   /**
    * Creates an engine for subreport.
    *
    * @param rc the report context of the host container which may also be a subreport.
    * @param sr the new subreport that which should host the new element.
    * @return the new renderer hosting the subreports document.
    */
   private ReportContext createSubreportEngine( ReportContext rc, Subreport sr )
   {
      ReportContext nr = rc.createChildRenderer();
      // The element and the child renderer are linked both ways through the id and subreportHost.
      sr.subreportHost = nr;
      if( rc.subReports == null )
      {
         rc.subReports = new ArrayList<>();
      }
      nr.id = sr.subreportId;
      rc.subReports.add( nr );
      return nr;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void moveElement( Element elem, SimpleElementContainer dest ) throws ReportException
   {
      if( elem == null )
      {
         throw new IllegalArgumentException( "Argument element is null." );
      }
      if( dest == null )
      {
         throw new IllegalArgumentException( "Argument destination section is null." );
      }
      // An element that is not in this container is ignored without an error.
      if( getElementsV().contains( elem ) )
      {
         if( dest instanceof SectionElementList )
         {
            SectionElementList list = (SectionElementList)dest;
            if( elem.renderer == list.getReport() )
            {
               getElementList().remove( elem );
               list.attachElement( elem );
               list.onElementAdded( ( (SectionElementList)dest ).getComponent(), elem.y + elem.height );
            }
            else
            {
               throw new IllegalArgumentException( "Engine of source and destination are different." );
            }
         }
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public Element pasteElement( Object copy ) throws ReportException
   {
      Section sec = (Section)getComponent();
      // Counts are taken before parsing so that everything the parse appends can be detected and
      // rolled back.
      int elemCount = getElementsV().size();
      int subCount = getReport().subReports == null ? 0 : getReport().subReports.size();
      try
      {
         ParserContext fh = new ParserContext();
         byte[] coded = (byte[])copy;
         // Parsing appends the element to this section, so the last list entry is taken as the
         // pasted one.
         fh.parseReport( sec, XMLTag.Element, coded );

         if( elemCount == getElementsV().size() )
         {
            throw new ReportException( "The copy does not include an Element.", 0 );
         }
         Element elem = (Element)getElementList().get( getElementList().size() - 1 );
         if( elem instanceof Subreport )
         {
            // A pasted subreport must also have added a child renderer.
            if( getReport().subReports == null || subCount == getReport().subReports.size() )
            {
               throw new ReportException( "The copy does not include a Subreport.", 0 );
            }
         }
         else if( ( elem instanceof ExtraReportObject ) || ( elem instanceof Chart2 ) )
         {
            switch( sec.type )
            {
               case 25:
               case 26:
               case 34:
                  throw ReportExceptionFactory.createReportException( ErrorCode.pasteChartNotAllowed, new Object[0] );
               default:
                  break;
            }
         }
         else if( elem instanceof CrossTab )
         {
            switch( sec.type )
            {
               case 25:
               case 26:
               case 34:
                  throw ReportExceptionFactory.createReportException( ErrorCode.pasteCrosstabNotAllowed, new Object[0] );
               default:
                  break;
            }
         }
         // The references are rebuilt from scratch so that the copy does not keep the counts of
         // the source element.
         elem.resetReferences();
         elem.setReferences();
         return elem;
      }
      catch( Throwable t )
      {
         // Any failure, including the ReportExceptions thrown above, removes the elements and
         // renderers appended since the counts were taken. The failure is then rethrown wrapped.
         if( elemCount < getReportElementsCount() )
         {
            List<?> list = getElementList();
            for( int i = list.size() - 1; i >= elemCount; i-- )
            {
               list.remove( i );
            }
         }

         if( getReport().subReports != null && subCount < getReport().subReports.size() )
         {
            while( getReport().subReports.size() > subCount )
            {
               getReport().subReports.remove( getReport().subReports.size() - 1 );
            }
         }
         BaseUtils.printStackTrace( t );
         throw ReportExceptionFactory.createReportExceptionWithCause( t );
      }
   }

   /**
    * Adds a new Box to the section.
    *
    * @param x An internet-WORD - The upper left X coordinate of the new box.
    * @param y An internet-WORD - The upper left Y coordinate of the new box.
    * @param objWidth An internet-WORD - The width of the new box.
    * @param objHeight An internet-WORD - The height of the new box.
    * @param y2 An internet-WORD - The y position of the closing of the new box.
    * @param end A Section - The section in which the box ends.
    * @return A Box - The newly created box.
    * @see Box
    */
   @Override
   public Box addBox( int x, int y, int objWidth, int objHeight, int y2, Section end )
   {
      Box box = new Box( getReport(), (Section)getComponent() );
      setBounds( box, x, y, objWidth, objHeight );
      // The right edge is derived from the width, so x 100 with width 50 gives x2 150. The bottom
      // is y2 in the end section.
      box.setX2( x + objWidth );
      box.setY2( y2 );
      box.setEndSection( end );

      attachElement( box );
      return box;
   }

   @Override
   public Chart2 addChart2( ChartStyle style, int left, int top, int width, int height ) throws IllegalArgumentException
   {
      checkBounds( left, top, width, height );
      Chart2 chart = new Chart2( style, (Section)getComponent(), getReport().getEngine() );
      setBounds( chart, left, top, width, height );
      attachElement( chart );
      onElementAdded( getComponent(), top + height );
      // The fields are refreshed after attaching, so field lists include the new chart.
      Fields.refreshFields( getReport(), null, 3 );
      return chart;
   }

   @Override
   public CrossTab addCrossTab( int left, int top, SummaryField field ) throws IllegalArgumentException
   {
      // Only the position can be checked, since the size is not known before the crosstab is
      // built.
      checkBounds( left, top, 0, 0 );
      CrossTab crossTab = new CrossTab( getReport(), (Section)getComponent(), left, top, field );
      attachElement( crossTab );
      // The height is read from the crosstab just built, because no height is passed in.
      onElementAdded( getComponent(), top + crossTab.height );
      Fields.refreshFields( getReport(), null, 3 );
      return crossTab;
   }

   @Override
   public SignatureForm addSignatureForm( int left, int top, int width, int height ) throws IllegalArgumentException
   {
      checkBounds( left, top, width, height );
      SignatureForm signatureForm = new SignatureForm( getReport().getEngine(), (Section)getComponent() );
      setBounds( signatureForm, left, top, width, height );
      attachElement( signatureForm );
      onElementAdded( getComponent(), top + height );
      return signatureForm;
   }

   /**
    * Adds a new embedded subreport with its own child renderer.
    *
    * @param x An internet-WORD - The upper left X coordinate of the new subreport.
    * @param y An internet-WORD - The upper left Y coordinate of the new subreport.
    * @param objWidth An internet-WORD - The width of the new subreport.
    * @param objHeight An internet-WORD - The height of the new subreport.
    * @return A Subreport - The newly created embedded subreport element.
    * @exception IllegalArgumentException if the bounds of the new element are invalid.
    */
   @Override
   public Subreport addSubreport( int x, int y, int objWidth, int objHeight ) throws IllegalArgumentException, IllegalStateException
   {
      checkBounds( x, y, objWidth, objHeight );
      Subreport sr = createSubreport( x, y, objWidth, objHeight, getReport() );
      ReportContext nr = createSubreportEngine( getReport(), sr );
      // The report defaults are applied to the child engine after it is registered with the
      // parent.
      RDC.applyDefaults( nr.getEngine(), getReport() );
      return sr;
   }

   /**
    * Adds a new embedded subreport using a seperate Report definition file.<br>
    * If the file can't be loaded, the new subreport element is removed again.<br>
    *
    * @param x An internet-WORD - The upper left X coordinate of the new subreport.
    * @param y An internet-WORD - The upper left X coordinate of the new subreport.
    * @param objWidth An internet-WORD - The width of the new subreport.
    * @param objHeight An internet-WORD - The height of the new subreport.
    * @param url A String - URL of the subreports RPT file.
    * @return A Subreport - The newly created embedded subreport element.
    */
   @Override
   public Subreport addSubreport( int x, int y, int objWidth, int objHeight, String url ) throws ReportException, MalformedURLException, FileNotFoundException, IllegalStateException
   {
      // The element is created before the file is read, so a failure must remove it again.
      Subreport sr = createSubreport( x, y, objWidth, objHeight, getReport() );
      ReportContext nr = getReport().createChildRenderer();
      nr.baseUrl = null;
      if( getReport().subReports == null )
      {
         getReport().subReports = new ArrayList<>();
      }
      try
      {
         // A ReportException removes the element and is rethrown. The renderer is added to
         // subReports only after the file has loaded.
         nr.getEngine().setReportFile( url );
      }
      catch( ReportException ex )
      {
         // remove the subreport element from the target if it can't be parsed.
         remove( sr );
         throw ex;
      }
      getReport().subReports.add( nr );
      sr.subreportHost = nr;
      nr.id = sr.subreportId;

      /*
       * The page header and footer areas are moved into the report header and footer.
       */
      moveAreasToSections( nr );
      removeTemporaryElements( nr );
      nr.id = sr.subreportId;
      return sr;
   }

   @Override
   public FormFieldElement addFormField( int x, int y, int objWidth, int objHeight )
   {
      checkBounds( x, y, objWidth, objHeight );
      FormFieldElement fe = new FormFieldElement( getReport(), (Section)getComponent() );
      setBounds( fe, x, y, objWidth, objHeight );
      attachElement( fe );
      return fe;
   }

   @Override
   public InteractiveSorting addInteractiveSorting( Field field, int x, int y, int objWidth, int objHeight )
   {
      checkBounds( x, y, objWidth, objHeight );
      InteractiveSorting is = new InteractiveSorting( getReport(), (Section)getComponent() );
      is.setField( field );
      setBounds( is, x, y, objWidth, objHeight );
      attachElement( is );
      return is;
   }

   @Override
   public Line addVerticalLine( int x, int y, int y2, Section end )
   {
      Line line = new Line( getReport(), (Section)getComponent() );
      // The bounds are zero, and x2 equals x, so the line is vertical from y down to y2 in the end
      // section.
      setBounds( line, x, y, 0, 0 );
      line.setX2( x );
      line.setY2( y2 );
      line.setEndSection( end );
      line.leftLineStyle = 0;
      line.topLineStyle = 0;

      attachElement( line );
      return line;
   }

   @Override
   public void copyContent( SimpleElementContainer source )
   {
      Element[] elements = source.getElements();
      for( int i = 0; i < elements.length; i++ )
      {
         Element sourceElem = elements[i];

         Element element = sourceElem;
         try
         {
            // Each element is copied by pasting into this section. If pasting fails, the source
            // element itself is attached here and so moves from its source.
            if( getComponent() instanceof Section )
            {
               Object cc = sourceElem.copy();
               element = ( (Section)getComponent() ).pasteElement( cc );
            }
         }
         catch( ReportException e )
         {
            // keep the original element if it can't be pasted
         }

         if( element instanceof AbstractLineElement )
         {
            AbstractLineElement line = (AbstractLineElement)element;
            // Lines that ended in the source section now end in this section.
            if( line.getEndSection() == source )
            {
               line.setEndSection( (Section)getComponent() );
            }
         }
         // A pasted element is already attached by the parse, so it is attached only when it still
         // belongs elsewhere.
         if( element.getParent() != getComponent() )
         {
            attachElement( element );
         }
      }
      ReportComponent parent = getComponent();
      if( source instanceof SectionElementList )
      {
         // copy properties
         ReportComponent comp = ( (SectionElementList)source ).getComponent();
         if( comp instanceof Section )
         {
            ( (Section)parent ).copyProperties( (Section)comp );
         }
         else
         {
            // This is thrown only after all elements have been copied, so they stay in this
            // section.
            throw new IllegalArgumentException( "only section can be used here" );
         }
      }
   }
}
