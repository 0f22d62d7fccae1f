package com.inet.report;

import java.util.List;

/**
 * Represents a column header within a CrossTab element. This element
 * has a parent section in the header.
 */
@Deprecated
class ColumnHeaderElement extends Element
{
   /**
    * All position, formatting and suppress state lives in this header. The element only forwards
    * to it, so two elements built on the same header share every setting.
    */
   private final CrossTabHeader header;

   private final CrossTab crossTab;

   ColumnHeaderElement( CrossTabHeader header, RendererBase renderer, Section section, CrossTab crossTab )
   {
      super( 52, renderer, section );
      this.header = header;
      this.crossTab = crossTab;
   }

   /**
    * @return the suppressTotalState
    */
   @Deprecated
   private FormulaField getSuppressTotalFormula()
   {
      return header.getSuppressTotalFormula();
   }

   /**
    * @param suppressTotal A boolean - the suppressTotal to set.
    */
   @Deprecated
   void setSuppressTotal( boolean suppressTotal )
   {
      header.setSuppressTotal( suppressTotal );
   }

   /**
    * @param suppressGroupLabel A boolean - the suppressGroupLabel to set.
    */
   @Deprecated
   void setSuppressGroupLabel( boolean suppressGroupLabel )
   {
      header.setSuppressGroupLabel( suppressGroupLabel );
   }

   /**
    * @return the suppressGroupLabelState
    */
   @Deprecated
   private FormulaField getSuppressGroupLabelFormula()
   {
      return header.getSuppressGroupLabelFormula();
   }

   /**
    * @return group
    */
   @Deprecated
   Group getGroup()
   {
      return header.getGroup();
   }

   /**
    * @param text A Text - the text to add.
    */
   void addText( Text text )
   {
      header.setText( text );
   }

   @Deprecated
   FieldElement getFieldElement()
   {
      return header.getFieldElement();
   }

   /**
    * @param field A Field - the FieldElement object representing the object in the section.
    */
   void addFieldElement( FieldElement field )
   {
      header.setFieldElement( field );
   }

   /*
    * Does nothing; the position is taken from the header.
    */
   @Override
   public void setX( int x )
   {
   }

   /**
    * Does nothing; the position is taken from the header.
    *
    * @param y An internet-WORD - the y value corresponding to the top of the element.
    */
   @Override
   public void setY( int y )
   {
   }

   /**
    * @param args the values passed to the header
    */
   void setIndexes( int... args )
   {
      // The values go to the header unchanged. Their count and meaning are defined by the header's
      // setBounds.
      header.setBounds( args );
   }

   @Override
   @Deprecated
   public void setBackColor( int backColor )
   {
      header.setBackColor( backColor );
   }

   @Override
   @Deprecated
   public int getBackColor()
   {
      return header.getBackColor();
   }

   @Override
   @Deprecated
   public void setBackColorFormula( FormulaField backColorFormula )
   {
      header.setBackColorFormula( backColorFormula );
   }

   @Override
   @Deprecated
   public FormulaField getBackColorFormula()
   {
      return header.getBackColorFormula();
   }

   @Override
   @Deprecated
   public int getX()
   {
      return header.getX();
   }

   @Override
   @Deprecated
   public int getY()
   {
      return header.getY();
   }

   @Override
   @Deprecated
   public int getWidth()
   {
      return header.getWidth();
   }

   @Override
   @Deprecated
   public int getHeight()
   {
      return header.getHeight();
   }

   @Override
   @Deprecated
   public Field getField()
   {
      return header.getField();
   }

   @Override
   @Deprecated
   public void setField( Field field )
   {
      header.setField( field );
   }

   void setProperty( int property, String value )
   {

      // Boolean.valueOf gives true only for "true" in any letter case. Null or any other text
      // gives false. Property ids other than these two are ignored.
      switch( property )
      {
         case 451:
         {
            setSuppressGroupLabel( Boolean.valueOf( value ).booleanValue() );
            break;
         }
         case 452:
         {
            setSuppressTotal( Boolean.valueOf( value ).booleanValue() );
            break;
         }
      }
   }

   @Override
   void setFormulaField( FormulaField field )
   {
      // The suppress and back color formulas are stored on the header, not on this element. Every
      // other property token is handled by the base element.
      switch( field.propertyToken )
      {
         case 451:
         {
            header.setSuppressGroupLabelFormula( field );
            break;
         }
         case 452:
         {
            header.setSuppressTotalFormula( field );
            break;
         }
         case 1073:
         {
            header.setBackColorFormula( field );
            break;
         }
         default:
         {
            super.setFormulaField( field );
         }
      }
   }

   @Override
   public List<FormulaField> getPropertyFormulas()
   {
      // The base list is extended in place. Each suppress formula is added only when it is set,
      // the total formula before the group label formula.
      List<FormulaField> code = super.getPropertyFormulas();
      if( getSuppressTotalFormula() != null )
      {
         code.add( getSuppressTotalFormula() );
      }

      if( getSuppressGroupLabelFormula() != null )
      {
         code.add( getSuppressGroupLabelFormula() );
      }
      return code;
   }

   @Override
   public List<? extends ReportComponent> getSubComponents()
   {
      // This returns null, not an empty list, so callers must check for null.
      return null;
   }
}
