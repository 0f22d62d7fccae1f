/*
 * Manages the ordered sections of one report area, a Region whose sections array is replaced by a
 * new array on every add, remove and move. indexOf and getGroup locate the area by scanning the
 * report's group array for the group whose header or footer is this object. Removing and merging
 * sections also walk every group header and footer area, so line elements ending in a dropped
 * section are deleted or retargeted. When XML is read, sections are matched in order through a
 * counter stored per report id in the parse context, and writeArea emits the area tag, its
 * properties and then each section in array order.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class Area
   extends Region {

   /**
    * Ordered sections of this area; null until the first addSection, and an element's position
    * here is the level index given to that section.
    */
   Section[] sections;

   private static final PropertyMap sharedListPool = new PropertyMap();

   Area( int typeofregion, EngineContext ereport ) {
      super( typeofregion, ereport );
   }

   /** Returns the parent of this area, the group that owns it, or null if no group owns it.
    *
    * @return the parent of this area
    */
   public Object getParent() {
      // Found by scanning the report's group array, so a null result means no group has this
      // object as header or footer.
      return getGroup();
   }

   /** Returns the position index of this area.
    *
    * @return the index of this area
    */
   @Override
   public int indexOf() {
      // Area types below 5 are their own index; group areas are numbered from 5 in header/footer
      // pairs. For example, if the first group is not skipped, scanning starts at group 1, so its
      // header gets 5 and its footer 6, and the header of group 2 gets 7.
      if( report != null ) {
         int type = getType();
         if( type < 5 ) {
            return type;
         }
         int i;
         int index = 5;
         // The start index is 2 when the report skips its first group, so that group's header and
         // footer receive no number here.
         for( i = report.isFirstGroupSkipped() ? 2 : 1; i < report.getGroupArray().length; i++ ) {
            if( report.getGroupArray()[i].header == this ) {
               return index;
            }
            index++;
            if( report.getGroupArray()[i].footer == this ) {
               return index;
            }
            index++;
         }
      } else {
         throw new IllegalStateException( "Parent engine of area not found." );
      }
      // Reached when no scanned group holds this object as header or footer, including a type of 5
      // or more with no matching group.
      throw new IllegalStateException( "Area not found in parent engine." );
   }

   /**
    * Areas report no background color (-1), and the setters below ignore their input.
    */
   @Override
   public int getBackColor() {
      return -1;
   }

   @Override
   public FormulaField getBackColorFormula() {
      return null;
   }

   @Override
   public void setBackColor( int rgb ) {
      // Do nothing
   }

   @Override
   public void setBackColorFormula( FormulaField field ) {
      // Do nothing
   }

   @Override
   public String paramString() {
      StringBuffer paramstring = new StringBuffer();
      // Builds a debug string with type, sections and index.
      paramstring.append( "Area type:" ).append( getTypeAsString() ).append( '(' ).append( type );
      paramstring.append( ") sections=(" );
      if( sections != null ) {
         boolean first = true;
         for( int i = 0; i < sections.length; i++ ) {
            if( first ) {
               first = false;
            } else {
               paramstring.append( ", " );
            }
            paramstring.append( sections[i] );
         }
      } else {
         paramstring.append( "null" );
      }
      paramstring.append( ")" );
      paramstring.append( "[index=" );
      // indexOf throws IllegalStateException when the area has no report or is not found, so this
      // string can only be built for an attached area.
      paramstring.append( indexOf() );
      paramstring.append( "]" );
      return paramstring.toString();
   }

   /** Sets the keep together value of the parent group of this area, if there is one.
    */
   public void setKeepGroupTogether( boolean value ) {
      Group group = getGroup();
      // The group stores keep-together as an int: true becomes -1 and false becomes 0; without a
      // parent group the call has no effect.
      int iValue = value ? -1 : 0;
      if( group != null ) {
         group.setKeepTogether( iValue );
      }
   }

   /** Returns the parent group object of this area.
    */
   Group getGroup() {
      // Compares by identity and returns the first group whose header or footer is this object;
      // needs a non-null report.
      for( int i = 0; i < report.getGroupArray().length; i++ ) {
         Group group = report.getGroupArray()[i];
         if( ( group.header == this ) || ( group.footer == this ) ) {
            return group;
         }
      }
      return null;
   }

   /** Returns the section index  
    */
   int indexOfSection( Section section ) throws ReportException {
      // Identity search over the array; a section not held here raises a sectionNotFound
      // ReportException.
      for( int i = 0; i < sections.length; i++ ) {
         if( sections[i] == section ) {
            return i;
         }
      }
      throw ReportExceptionFactory.createReportException(
            ErrorCode.sectionNotFound, new Object[0] );
   }

   public Section getSection( int index ) throws IndexOutOfBoundsException {
      // A null array counts as zero sections, so every index is rejected with
      // IndexOutOfBoundsException.
      int count = ( sections == null ) ? 0 : sections.length;

      if( ( index < 0 ) || ( index >= count ) ) {
         throw new IndexOutOfBoundsException( "Section index: " + index
               + ", Secion count: " + count );
      } else {
         return sections[index];
      }
   }

   /** Returns the section count 
    */
   public int getSectionCount() {
      if( sections != null ) {
         return sections.length;
      } else {
         return 0;
      }
   }

   /** Adds a new section. 
    */
   public Section addSection() {
      // The new section takes this area's type, a width of the paper width minus the left and
      // right margins, and a fixed height of 375.
      Section newsection = new Section( type, report );
      newsection.width = report.getReportProperties().getPaperWidth()
            - report.getReportProperties().getMarginRight()
            - report.getReportProperties().getMarginLeft();
      newsection.height = 375;

      // create new sections array and copy old
      if( ( sections == null ) || ( sections.length == 0 ) ) {
         // The array grows by exactly one slot and the new section always lands at the end.
         sections = new Section[1];
         sections[0] = newsection;
      } else {
         int length = sections.length;
         Section[] newSections = new Section[length + 1];
         int i = 0;
         for( i = 0; i < length; i++ ) {
            newSections[i] = sections[i];
         }
         newSections[i] = newsection;
         sections = newSections;
      }

      try {
         // The level index is the new position, which equals the previous section count; a failure
         // is only logged.
         newsection.setLevelIndex( indexOfSection( newsection ) );
      } catch( ReportException e ) {
         BaseUtils.error( e );
      }

      // clear caches
      report.clearCaches();

      // Caches were cleared above because the section structure changed.
      return newsection;
   }

   /** Removes the specified section.
    */
   public Section removeSection( int index ) throws ReportException, IndexOutOfBoundsException {
      // An area with sections always keeps at least one: a null array or a single section raises a
      // ReportException before anything changes.
      Section removesection = null;
      if( sections == null ) {
         throw ReportExceptionFactory.createReportException(
               ErrorCode.emptySectionSet, new Object[0] );
      } else if( sections.length == 1 ) {
         throw ReportExceptionFactory.createReportException(
               ErrorCode.lastSectionNotRemoveable, new Object[0] );
      }

      // Validates the index before the array is rebuilt, so a bad index leaves the sections
      // untouched.
      removesection = getSection( index );

      // delete section
      Section[] newSections = new Section[sections.length - 1];
      // Copies the sections before index and shifts the later ones down by one, e.g. removing 1
      // from A B C yields A C.
      for( int i = 0; i < index; i++ ) {
         newSections[i] = sections[i];
      }
      for( int i = index; i < newSections.length; i++ ) {
         newSections[i] = sections[i + 1];
      }
      sections = newSections;

      // remove all elements in this section
      removesection.removeElementsFromAreas();
      // remove all linelements which ends at this section
      for( int i = 0; i < report.getGroupArray().length; i++ ) {
         Area headerArea = report.getGroupArray()[i].header;
         if( headerArea != null ) {
            headerArea.removeLineElementsEndingAt( removesection );
         }
         Area footerArea = report.getGroupArray()[i].footer;
         if( footerArea != null ) {
            footerArea.removeLineElementsEndingAt( removesection );
         }
      }

      // clear caches
      report.clearCaches();

      // References are reset only after the section is detached and caches cleared.
      removesection.resetReferences();

      return removesection;
   }

   /** Removes line elements which points to a specified section.
    *
    * @param removesection the removed section
    */
   private void removeLineElementsEndingAt( Section removesection ) {
      // Visits every section of this area and deletes each line element whose end section is the
      // given one.
      for( int i = 0; i < sections.length; i++ ) {
         if( sections[i].getElementList() != null ) {
            for( int j = 0; j < sections[i].getElementList().size(); j++ ) {
               Element element = sections[i].getElementList().getElement( j );
               if( element instanceof AbstractLineElement ) {
                  AbstractLineElement lineelement = (AbstractLineElement) element;
                  if( removesection == lineelement.getEndSection() ) {
                     sections[i].remove( lineelement );
                     // Stepping back one is needed because removal shifts the following elements
                     // left; without it the element after a removed line would be skipped.
                     j--;
                  }
               }
            }
         }
      }
   }

   /** Retargets line elements which points to a specified section 'removesection' to another section. 
    */
   private void retargetLineEnds( Section returntosection, Section removesection ) {
      // Line elements ending in removesection are given returntosection as end section instead.
      for( int i = 0; i < sections.length; i++ ) {
         if( sections[i].getElementList() != null ) {
            for( int j = 0; j < sections[i].getElementList().size(); j++ ) {
               Element element = sections[i].getElementList().getElement( j );
               if( element instanceof AbstractLineElement ) {
                  AbstractLineElement lineelement = (AbstractLineElement) element;
                  if( removesection == lineelement.getEndSection() ) {
                     lineelement.setEndSection( null );
                     // Y2 grows by the height of returntosection because the removed section's
                     // content now sits below it; e.g. a y2 of 100 with a 375-high target becomes
                     // 475.
                     lineelement.setY2( lineelement.getY2()
                           + returntosection.height );
                     lineelement.setEndSection( returntosection );
                  }
               }
            }
         }
      }
   }

   /** Merges a section with the section below.
    **/
   public void mergeSectionBelow( int upperSection ) {
      // upperSection must have a section below it, so the last index and negative values are
      // rejected.
      if( sections == null ) {
         throw new IllegalArgumentException( "empty section set" );
      } else if( upperSection < 0 || upperSection >= sections.length - 1 ) {
         throw new IllegalArgumentException( "Invalid argument. " + upperSection
               + " is the last section in set." );
      }
      Section upper = sections[upperSection];
      Section lower = sections[upperSection + 1];
      // Each element of the lower section moves down by the upper height and is attached to the
      // upper section; e.g. with an upper height of 375, an element at y 50 ends up at 425, and a
      // line's y2 shifts by the same amount.
      Element[] elts = lower.getElements();
      for( int i = 0; i < elts.length; i++ ) {
         elts[i].y += upper.height;
         if( elts[i] instanceof AbstractLineElement ) {
            ( (AbstractLineElement) elts[i] ).setY2( ( (AbstractLineElement) elts[i] ).getY2()
                  + upper.height );
         }
         upper.attachElement( elts[i] );
      }
      // retarget LineElements
      Element[] upperelts = upper.getElements();
      // Lines now in the upper section that ended in the lower one no longer span sections: their
      // end section is cleared and their height grows by the upper height.
      for( int i = 0; i < upperelts.length; i++ ) {
         if( upperelts[i] instanceof AbstractLineElement ) {
            AbstractLineElement lineelement = (AbstractLineElement) upperelts[i];
            Section endSection = lineelement.getEndSection();
            if( endSection == lower ) {
               lineelement.setEndSection( null );
               lineelement.setHeight( lineelement.getHeight() + upper.height );
            }
         }
      }

      // retarget LineElements
      for( int i = 0; i < report.getGroupArray().length; i++ ) {
         Area headerArea = report.getGroupArray()[i].header;
         if( headerArea != null ) {
            headerArea.retargetLineEnds( upper, lower );
         }
         Area footerArea = report.getGroupArray()[i].footer;
         if( footerArea != null ) {
            footerArea.retargetLineEnds( upper, lower );
         }
      }
      // The upper section absorbs the lower height before the lower section is removed.
      upper.height += lower.height;
      try {
         // Removing the lower section also clears caches and resets its references; a failure is
         // only printed.
         removeSection( upperSection + 1 );
      } catch( ReportException ex ) {
         BaseUtils.printStackTrace( ex );
      }
   }

   /** Moves a section
    **/
   public void moveSection( int oldposition, int newposition ) {
      // Rebuilds the array with the moved section placed at newposition. For example, moving 1 to
      // 3 in A B C D gives A C D B, and moving 3 to 1 gives A D B C; equal positions leave the
      // array as it is.
      if( ( sections == null ) || ( sections.length == 0 ) ) {
         throw new IndexOutOfBoundsException( "Empty section set." );
      }
      if( oldposition > sections.length ) {
         throw new IndexOutOfBoundsException( "indizes greater then section count: " + oldposition );
      }
      if( newposition > sections.length ) {
         throw new IndexOutOfBoundsException( "indizes greater then section count: " + newposition );
      }

      Section[] newarray = new Section[sections.length];

      if( oldposition < newposition ) {
         for( int i = 0; i < oldposition; i++ ) {
            newarray[i] = sections[i];
         }
         newarray[newposition] = sections[oldposition];
         for( int i = oldposition + 1; i < newposition + 1; i++ ) {
            newarray[i - 1] = sections[i];
         }
         for( int i = newposition + 1; i < sections.length; i++ ) {
            newarray[i] = sections[i];
         }

         sections = newarray;
      } else if( oldposition > newposition ) {
         for( int i = 0; i < newposition; i++ ) {
            newarray[i] = sections[i];
         }
         newarray[newposition] = sections[oldposition];
         for( int i = newposition; i < oldposition; i++ ) {
            newarray[i + 1] = sections[i];
         }
         for( int i = oldposition + 1; i < sections.length; i++ ) {
            newarray[i] = sections[i];
         }

         sections = newarray;
      }
   }

   /* ################## Protected methods ################## */

   @Override
   void prepareSections() {
      // Prepares the region first and then each section in order.
      super.prepareSections();
      if( sections != null ) {
         for( Section section : sections ) {
            section.prepareSections();
         }
      }
   }

   /** Changes an alias in this Area and in all of its sections.
    *
    */
   @Override
   void changeAllAliases( String oldAlias, String newAlias, Datasource currentDS )
         throws ReportException {
      // The alias change is applied to the region itself first and then to every section.
      super.changeAllAliases( oldAlias, newAlias, currentDS );
      if( ( sections != null ) && ( sections.length > 0 ) ) {
         for( int i = 0; i < sections.length; i++ ) {
            sections[i].changeAllAliases( oldAlias, newAlias, currentDS );
         }
      }
   }

   /**
    * Removes the elements of every section from the areas; the sections array itself is kept.
    */
   void unlinkSections() throws ReportException {
      if( ( sections != null ) && ( sections.length > 0 ) ) {
         for( int i = 0; i < sections.length; i++ ) {
            sections[i].removeElementsFromAreas();
         }
      }
   }

   @Override
   public void setReferences() {
      // Region references first, then those of each section.
      super.setReferences();
      if( sections != null ) {
         for( int i = 0; i < sections.length; i++ ) {
            sections[i].setReferences();
         }
      }
   }

   @Override
   public void resetReferences() {
      // Uses getSectionCount, so a null sections array yields no iterations.
      super.resetReferences();
      for( int i = 0; i < getSectionCount(); i++ ) {
         Section section = getSection( i );
         section.resetReferences();
      }
   }

   /**
    * Maps XML element names to the kinds of nodes an area handles while parsing.
    */
   protected enum AreaAttribute {
      DefaultAttribute,
      AreaProperties,
      Section,
      PropertyFormula,
      SectionProperties,
      Element,
      DrillDown,
      Suppress,
      KeepTogether,
      PrintAtBottomOfPage,
      NewPageBefore,
      NewPageAfter,
      ResetPageNumberAfter,
      SuppressEmptySection,
      UnderlayFollowingSection,
      HoldMinimalPagefooterFree,
      BackgroundColor,
      Unknown;

      /**
       * Lookup table filled once in the static block; each key is the constant's own name.
       */
      private static HashMap<String, AreaAttribute> nameToAttribute = new HashMap<String, AreaAttribute>();
      static {
         nameToAttribute.put( "DefaultAttribute", DefaultAttribute );
         nameToAttribute.put( "AreaProperties", AreaProperties );
         nameToAttribute.put( "Section", Section );
         nameToAttribute.put( "PropertyFormula", PropertyFormula );
         nameToAttribute.put( "SectionProperties", SectionProperties );
         nameToAttribute.put( "Element", Element );
         nameToAttribute.put( "DrillDown", DrillDown );
         nameToAttribute.put( "Suppress", Suppress );
         nameToAttribute.put( "KeepTogether", KeepTogether );
         nameToAttribute.put( "PrintAtBottomOfPage", PrintAtBottomOfPage );
         nameToAttribute.put( "NewPageBefore", NewPageBefore );
         nameToAttribute.put( "NewPageAfter", NewPageAfter );
         nameToAttribute.put( "ResetPageNumberAfter", ResetPageNumberAfter );
         nameToAttribute.put( "SuppressEmptySection", SuppressEmptySection );
         nameToAttribute.put( "UnderlayFollowingSection", UnderlayFollowingSection );
         nameToAttribute.put( "HoldMinimalPagefooterFree", HoldMinimalPagefooterFree );
         nameToAttribute.put( "BackgroundColor", BackgroundColor );
      }

      /**
       * Names missing from the map become Unknown rather than null.
       */
      protected static AreaAttribute fromName( String attributeName ) {
         AreaAttribute mapValue = nameToAttribute.get( attributeName );
         if( mapValue != null ) {
            return mapValue;
         }
         return Unknown;
      }
   }

   @Override
   public NodeParser parseElement( ReportElementType elementType, String name,
         Attributes attributes, Map<String, Object> context ) throws FatalParserException {
      Section section = null;
      AreaAttribute attribute = AreaAttribute.DefaultAttribute;
      try {
         // Unmatched names yield Unknown and fall through to the default branch.
         attribute = AreaAttribute.fromName( name );
      } catch( IllegalArgumentException e ) {
      }

      switch( attribute ) {
         case AreaProperties:
            break;
         case PropertyFormula:
            return super.parseElement( elementType, name, attributes, context );
         // Section elements are counted per report id in the context: the first gets 0, and each
         // later one the previous value plus one. Existing sections at that index are reused,
         // others are appended; e.g. an area holding one section that reads three Section elements
         // reuses section 0 and adds sections 1 and 2.
         case Section:
            try {
               // currentSectionId im Context wird im endElement entfernt
               Integer previousSectionId = (Integer) context.get( "currentSectionId" + report.id );
               int currentSectionId;
               if( previousSectionId == null ) {
                  currentSectionId = 0;
               } else {
                  currentSectionId = previousSectionId.intValue() + 1;
               }
               context.put( "currentSectionId" + report.id, currentSectionId );
               if( getSectionCount() > currentSectionId ) {
                  section = getSection( currentSectionId );
               } else {
                  section = addSection();
               }
               // XML attributes and the level index are applied only when the element name maps to
               // a ReportElementType.
               ReportElementType sectionType = ReportElementType.fromName( name );
               if( sectionType != null ) {
                  AttributeUtils.fromXML( section, sectionType, attributes );
                  ( (Section) section ).setLevelIndex( currentSectionId );
               }
            } catch( Exception e ) {
            }
            break;
         default:
            // Every other attribute, including Unknown, is handed to applyAttribute.
            applyAttribute( attribute, attributes );
      }
      // Returns the section as the node parser for a Section element; every other case returns
      // null.
      return section;
   }

   @Override
   public void parseEndElement( ReportElementType elementType, String name,
         Map<String, Object> context ) throws FatalParserException {
      // Closing an Area element drops the counter, so the next area read for the same report
      // starts again at section 0.
      ReportElementType type = ReportElementType.fromName( name );
      if( type == ReportElementType.Area ) {
         context.remove( "currentSectionId" + report.id );
      }
   }

   @Override
   public void parseText( String text, Map<String, Object> context ) {
   }

   /* ################## Methods for writing XML ################## */

   /** Writes this Area with its properties and all of its sections to a PrintWriter.
    * 
    * @param out The output PrintWriter
    * @param level The indentation level of this Area for the XML document
    * */
   void writeArea( PrintWriter out, int level ) {
      // Writes the Area tag with its type, then the properties one level deeper, then every
      // section in array order; requires a non-null sections array.
      String indent = BaseUtils.getSpaces( level );

      out.print( indent + '<' + "Area"
            + XmlWriter.attribute( "type", getTypeAsString() ) + ">\n" );
      // write attributes including properties
      writeAreaProperties( out, level + 1 );
      // write section
      for( int i = 0; i < sections.length; i++ ) {
         sections[i].writeXml( out, level + 1 );
      }

      out.print( indent + "</" + "Area" + ">\n" );
   }

   /** Write the properties of this Area to a PrintWriter, if there are any.
    * @param out The output PrintWriter
    * @param level The indentation level of this Area for the XML document
    */
   void writeAreaProperties( PrintWriter out, int level ) {
      // Properties are first collected in a buffer at the next level, so the AreaProperties
      // wrapper is written only when there is at least one property.
      String indent = BaseUtils.getSpaces( level );
      level++;
      String tag = "AreaProperties";

      StringBuffer sb = new StringBuffer();
      writeProperties( sb, level );
      if( sb.length() > 0 ) {
         out.print( indent + '<' + tag + ">\n" );
         out.print( sb.toString() );
         out.print( indent + "</" + tag + ">\n" );
      }
   }

}
