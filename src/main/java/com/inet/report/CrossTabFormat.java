package com.inet.report;

/**
 * Represents generic formatting information for a CrossTab elements Header.<br>
 *
 */
public class CrossTabFormat
{
   /**
    * -1 stands for no format id. Alignment -1 means the default alignment.
    */
   private int formatId = -1;
   private boolean enabled = true;
   private int borderTop;
   private int borderRight;
   private int borderBottom;
   private int borderLeft;
   private int padding;
   private int alignment = -1;
   private boolean visible = true;

   /**
    * the columns sizes, -1 use default calculation
    */
   private int[] sizes = { -1, -1, -1, -1, -1, -1 };

   /**
    * The column sizes are not part of this copy, so the target keeps its own sizes.
    */
   void copyFrom( CrossTabFormat src )
   {
      setFormatId( src.getFormatId() );
      setEnabled( src.isEnabled() );
      setBorderTop( src.getBorderTop() );
      setBorderRight( src.getBorderRight() );
      setBorderBottom( src.getBorderBottom() );
      setPadding( src.getPadding() );
      setBorderLeft( src.getBorderLeft() );
      setAlignment( src.getAlignment() );
      setVisible( src.isVisible() );
   }

   /**
    * Set the id for this setting.
    *
    * @param formatId An int - the format id of this row/column.
    */
   void setFormatId( int formatId )
   {
      this.formatId = formatId;
   }

   /**
    * Returns the format id of this format settings.
    *
    * @return An int - The format id of this row/column.
    */
   int getFormatId()
   {
      return formatId;
   }

   /**
    * Set this format enabled flag.
    *
    * @param enabled A boolean - whether this format is enabled.
    */
   void setEnabled( boolean enabled )
   {
      this.enabled = enabled;
   }

   /**
    * Returns the information if this format is enabled.
    *
    * @return A boolean - whether this format is enabled.
    */
   boolean isEnabled()
   {
      return enabled;
   }

   /**
    * Sets the TopBorder of this format.
    *
    * @param borderTop the top border
    */
   void setBorderTop( int borderTop )
   {
      this.borderTop = borderTop;
   }

   /**
    * Returns the TopBorder of this format.
    * 
    * @return the top border
    */
   int getBorderTop()
   {
      return borderTop;
   }

   /**
    * Sets the RightBorder of this format.
    *
    * @param borderRight the right border
    */
   void setBorderRight( int borderRight )
   {
      this.borderRight = borderRight;
   }

   /**
    * Returns the RightBorder of this format.
    * 
    * @return the right border
    */
   int getBorderRight()
   {
      return borderRight;
   }

   /**
    * Sets the BottomBorder of this format.
    *
    * @param borderBottom the bottom border
    */
   void setBorderBottom( int borderBottom )
   {
      this.borderBottom = borderBottom;
   }

   /**
    * Returns the BottomBorder of this format.
    * 
    * @return the bottom border
    */
   int getBorderBottom()
   {
      return borderBottom;
   }

   /**
    * Sets the LeftBorder of this format.
    *
    * @param borderLeft the left border
    */
   void setBorderLeft( int borderLeft )
   {
      this.borderLeft = borderLeft;
   }

   /**
    * Returns the LeftBorder of this format.
    * 
    * @return the left border
    */
   int getBorderLeft()
   {
      return borderLeft;
   }

   /**
    * Sets this columns padding.
    *
    * @param padding the columns padding to apply
    */
   void setPadding( int padding )
   {
      this.padding = padding;
   }

   /**
    * Returns the padding of this column.
    * 
    * @return the columns padding to apply
    */
   int getPadding()
   {
      return padding;
   }

   /**
    * Sets the alignment of this column.
    *
    * @param alignment The alignment of this column.
    */
   void setAlignment( int alignment )
   {
      this.alignment = alignment;
   }

   /**
    * Returns the alignment of the content for this column.
    * 
    * @return -1 for default
    */
   int getAlignment()
   {
      return alignment;
   }

   /**
    * Gets the visibility of this row/column.
    *
    * @return The visibility of this row/column.
    */
   public boolean isVisible()
   {
      return visible;
   }

   /**
    * Sets the visibility of this row/column.
    *
    * @param value The visible to set.
    */
   public void setVisible( boolean value )
   {
      visible = value;
   }

   /**
    * Returns this columns size or -1 if this size is calculated.
    * 
    * @param column index of the column
    * @return size of the column
    */
   int getSize( int column )
   {
      int result = -1;
      // Columns beyond the array report -1, so they are calculated. A negative column throws
      // ArrayIndexOutOfBoundsException.
      if( column < sizes.length )
      {
         result = sizes[column];
      }
      return result;
   }

   /**
    * Sets the size of this column.
    *
    * @param column index of the column
    * @param size size of the column
    */
   void setSize( int column, int size )
   {
      // The array grows to column + 1 and the new slots are filled with -1. With a length of 6,
      // setSize(8, 40) gives a length of 9, slots 6 and 7 at -1, and slot 8 at 40.
      if( column >= sizes.length )
      {
         int[] n = new int[column + 1];
         System.arraycopy( sizes, 0, n, 0, sizes.length );
         for( int i = sizes.length; i < n.length; i++ )
         {
            n[i] = -1;
         }
         sizes = n;
      }
      sizes[column] = size;
   }
}
