package com.inet.report.chart.plot;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;

import org.jfree.ui.TextAnchor;

/**
 * Utility class for the positioning of the item labels in the different plot styles.
 */
public final class ItemLabelPositionUtilities
{

  /**
   * Constant, which is used for the 2D item label calculation.
   */
  public static final int STYLE2D = 0;

  /**
   * Constant, which is used for the 3D item label calculation.
   */
  public static final int STYLE3D = 3;

  /**
   * Constant, which is used for 2D_STACKED item label calculation.
   */
  public static final int STYLE2D_STACKED = 1;

  /**
   * Constant, which is used for 3D_STACKED item label calculation.
   */
  public static final int STYLE3D_STACKED = 4;

  /**
   * Constant, which is used for item label calculation of the BarStyle.BAR2D_PERCENT plot.
   */
  public static final int STYLE2D_PERCENT = 2;

  /**
   * Constant, which is used for item label calculation of the BarStyle.BAR3D_PERCENT plot.
   */
  public static final int STYLE3D_PERCENT = 5;

  /**
   * Constant, which is used for item label calculation.
   */
  public static final int POSITION_AT_TOP_OF_GREATEST_VALUE = 0;

  /**
   * Constant, which is used for item label calculation.
   */
  public static final int POSITION_AT_BOTTOM_OF_GREATEST_VALUE = 1;

  /**
   * Constant, which is used for item label calculation.
   */
  public static final int POSITION_MIDDLE = 2;

  /**
   * Constant, which is used for item label calculation.
   */
  public static final int POSITION_BOTTOM = 3;


  /**
   * Dispatcher for item label position calculation.
   * 
   * @param horizontal The rotation of the Bars.
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  public static final ItemLabelPosition getPositiveItemLabelPosition( boolean horizontal, int itemLabelPosition,
      int position )
  {
    // Picks the horizontal or vertical variant; "position" here is the plot style constant, and
    // itemLabelPosition is the POSITION constant.
    if( horizontal )
    {
      return getPositiveHorizontalItemLabelPosition( itemLabelPosition, position );
    }
    return getPositiveVerticalItemLabelPosition( itemLabelPosition, position );
  }


  /**
   * Dispatcher for fallback item label position calculation.
   * 
   * @param horizontal The rotation of the Bars.
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  public static final ItemLabelPosition getPositiveFallbackItemLabelPosition( boolean horizontal,
      int itemLabelPosition, int position )
  {
    if( horizontal )
    {
      return getPositiveHorizontalFallbackItemLabelPosition( itemLabelPosition, position );
    }
    return getPositiveVerticalFallbackItemLabelPosition( itemLabelPosition, position );
  }


  /**
   * Dispatcher for NEGATIVE item label position calculation.
   * 
   * @param horizontal The rotation of the Bars.
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  public static final ItemLabelPosition getNegativeItemLabelPosition( boolean horizontal, int itemLabelPosition,
      int position )
  {
    if( horizontal )
    {
      return getNegativeHorizontalItemLabelPosition( itemLabelPosition, position );
    }
    return getNegativeVerticalItemLabelPosition( itemLabelPosition, position );
  }


  /**
   * Dispatcher for NEGATIVE FALLBACK item label position calculation.
   * 
   * @param horizontal The rotation of the Bars.
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  public static final ItemLabelPosition getNegativeFallbackItemLabelPosition( boolean horizontal,
      int itemLabelPosition, int position )
  {
    if( horizontal )
    {
      return getNegativeHorizontalFallbackItemLabelPosition( itemLabelPosition, position );
    }
    return getNegativeVerticalFallbackItemLabelPosition( itemLabelPosition, position );
  }


  /**
   * Calculates the position of the label for the positive horizontal Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getPositiveHorizontalItemLabelPosition( int itemLabelPosition, int position )
  {
    // Every bar style uses the horizontal bar layout for positive values. Any other style falls
    // back to the default vertical layout.
    switch( position )
    {
      case STYLE2D:
      case STYLE3D:
      case STYLE2D_STACKED:
      case STYLE3D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_PERCENT:
        return getBarHorizontalItemLabelPosition( itemLabelPosition, false, true );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, true );
    }
  }


  /**
   * Calculates the position of the label for the positive vertical Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getPositiveVerticalItemLabelPosition( int itemLabelPosition, int position )
  {
    // Plain 2D and 3D vertical bars have no case here, so they get the default layout through the
    // default branch.
    switch( position )
    {
      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarVerticalItemLabelPosition( itemLabelPosition, false, true );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, true );
    }
  }


  /**
   * Calculates the fallback position of the label for the positive horizontal Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getPositiveHorizontalFallbackItemLabelPosition( int itemLabelPosition,
      int position )
  {
    // Fallback positions are used when the preferred label position cannot be used. Plain bars are
    // forced to the middle by the fallback flag.
    switch( position )
    {
      case STYLE2D:
      case STYLE3D:
        return getBarHorizontalItemLabelPosition( itemLabelPosition, true, true );

      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarHorizontalFallbackItemLabelPosition( itemLabelPosition, true );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, true );
    }
  }


  /**
   * Calculates the fallback position of the label for the positive vertical Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getPositiveVerticalFallbackItemLabelPosition( int itemLabelPosition,
      int position )
  {
    // Plain vertical bars use the rotated fallback table. Stacked and percent bars use the stacked
    // helper in fallback mode.
    switch( position )
    {
      case STYLE2D:
      case STYLE3D:
        return getDefaultFallbackItemLabelPosition( itemLabelPosition, true );

      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarVerticalItemLabelPosition( itemLabelPosition, true, true );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, true );
    }
  }


  /**
   * Calculates the position of the label for the negative horizontal Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getNegativeHorizontalItemLabelPosition( int itemLabelPosition, int position )
  {
    // Same split as the positive case, but every bar style uses the mirrored negative anchors.
    switch( position )
    {
      case STYLE2D:
      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getBarHorizontalItemLabelPosition( itemLabelPosition, false, false );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, false );
    }
  }


  /**
   * Calculates the position of the label for the negative vertical Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getNegativeVerticalItemLabelPosition( int itemLabelPosition, int position )
  {
    switch( position )
    {
      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarVerticalItemLabelPosition( itemLabelPosition, false, false );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, false );
    }
  }


  /**
   * Calculates the fallback position of the label for the negative horizontal Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getNegativeHorizontalFallbackItemLabelPosition( int itemLabelPosition,
      int position )
  {
    switch( position )
    {
      case STYLE2D:
      case STYLE3D:
        return getBarHorizontalItemLabelPosition( itemLabelPosition, true, false );

      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarHorizontalFallbackItemLabelPosition( itemLabelPosition, false );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, false );
    }
  }


  /**
   * Calculates the fallback position of the label for the negative vertical Bars.
   * 
   * @param itemLabelPosition The position of the label.
   * @param position The plot style.
   * @return The position.
   */
  private static final ItemLabelPosition getNegativeVerticalFallbackItemLabelPosition( int itemLabelPosition,
      int position )
  {
    // Mirrors getPositiveVerticalFallbackItemLabelPosition, with positive set to false.
    switch( position )
    {
      case STYLE2D:
      case STYLE3D:
        return getDefaultFallbackItemLabelPosition( itemLabelPosition, false );

      case STYLE2D_STACKED:
      case STYLE2D_PERCENT:
      case STYLE3D_STACKED:
      case STYLE3D_PERCENT:
        return getStackedBarVerticalItemLabelPosition( itemLabelPosition, true, false );

      default:
        return getDefaultItemLabelPosition( itemLabelPosition, false );
    }
  }


  /**
   * Gets the default position for positive values.
   * 
   * @param position The position of the label.
   * @return The position.
   */
  public static final ItemLabelPosition getDefaultItemLabelPosition( int position )
  {
    // Public shortcut that always treats the value as positive.
    return getDefaultItemLabelPosition( position, true );
  }


  /**
   * Gets the default position.
   * 
   * @param itemLabelPosition the position of the item label
   * @param positive if <code>true</code> the item is positive
   * @return the position
   */
  private static final ItemLabelPosition getDefaultItemLabelPosition( int itemLabelPosition, boolean positive )
  {
    ItemLabelPosition ilp = null;
    // Negative values mirror the anchors vertically, so OUTSIDE12 becomes OUTSIDE6. An index
    // outside 0 to 3 returns null.
    switch( itemLabelPosition )
    {
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
        }
        break;

      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_CENTER );
        }
        break;

      // The middle position is the same for both signs, so the sign is not checked.
      case POSITION_MIDDLE:
        ilp = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
        break;

      case POSITION_BOTTOM:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER );
        }
        break;

    }
    return ilp;
  }


  /**
   * Gets the default fallback position.
   * 
   * @param itemLabelPosition The position of the label.
   * @param positive True if positive.
   * @return The position.
   */
  private static final ItemLabelPosition getDefaultFallbackItemLabelPosition( int itemLabelPosition, boolean positive )
  {
    ItemLabelPosition ilp = null;
    // Only the top position stays unrotated. The others are turned by -PI/2, a quarter turn, to
    // fit in narrow bars. Unknown indexes give null.
    switch( itemLabelPosition )
    {
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
      {
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
        }
        break;
      }
      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
      {
        ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER,
                                     -Math.PI / 2 );
        break;
      }
      case POSITION_MIDDLE:
      {
        ilp = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
        break;
      }
      case POSITION_BOTTOM:
      {
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT,
                                       -Math.PI / 2 );
        }
        break;
      }
    }
    return ilp;
  }


  /**
   * Gets the position for the horizontal bar plots.
   * 
   * @param position The position of the label.
   * @param fallback fallback.
   * @param positive True if positive.
   * @return The position.
   */
  private static final ItemLabelPosition getBarHorizontalItemLabelPosition( int position, boolean fallback,
      boolean positive )
  {
    ItemLabelPosition ilp = null;
    if( fallback )
    {
      // In fallback mode the requested position is ignored and the label is always centred, for
      // example POSITION_BOTTOM becomes POSITION_MIDDLE.
      position = POSITION_MIDDLE;
    }
    switch( position )
    {
      // OUTSIDE3 and OUTSIDE9 sit at the bar's right and left ends, so positive and negative bars
      // put labels at opposite ends.
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT );
        }
        break;

      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_RIGHT );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_LEFT );
        }
        break;

      case POSITION_MIDDLE:
        ilp = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
        break;

      case POSITION_BOTTOM:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT );
        }
        break;

    }
    return ilp;
  }


  /**
   * Gets the position for the vertical stacked bar plots.
   * 
   * @param position The position of the label.
   * @param fallback fallback.
   * @param positive True if positive.
   * @return The position.
   */
  private static final ItemLabelPosition getStackedBarVerticalItemLabelPosition( int position, boolean fallback,
      boolean positive )
  {
    ItemLabelPosition ilp = null;

    // The top position is handled here the same way in both modes, outside the bar end. Only the
    // other positions depend on the fallback flag.
    if( position == POSITION_AT_TOP_OF_GREATEST_VALUE )
    {
      if( positive )
      {
        ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
      }
      else
      {
        ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
      }
    }
    else if( fallback )
    {
      ilp = getDefaultFallbackItemLabelPosition( position, positive );
    }
    else
    {
      ilp = getDefaultItemLabelPosition( position, positive );
    }
    return ilp;
  }


  /**
   * Gets the fallback position for the horizontal stacked bar plots.
   * 
   * @param position The position of the label.
   * @param positive True if positive.
   * @return The position.
   */
  private static final ItemLabelPosition getStackedBarHorizontalFallbackItemLabelPosition( int position,
      boolean positive )
  {
    ItemLabelPosition ilp = null;

    switch( position )
    {
      // These go through getBarHorizontalItemLabelPosition with fallback set, so both end up
      // centred, unrotated.
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
        ilp = getBarHorizontalItemLabelPosition( position, true, positive );
        break;

      case POSITION_MIDDLE:
      case POSITION_BOTTOM:
        // Middle and bottom both become the rotated middle fallback.
        ilp = getDefaultFallbackItemLabelPosition( POSITION_MIDDLE, positive );

    }
    return ilp;
  }


  /**
   * Gets the corresponding itemLabelPosition constant for the sample component.
   * 
   * @param idx the position index from axis configuration
   * @return the itemLabelPosition constant
   */
  public static final int getItemLabelPosition( int idx )
  {
    // Maps the stored indexes: 11 is bottom of greatest value, 12 is middle, 13 is bottom. 10 and
    // any unlisted index give 0, the top of greatest value.
    int ret = 0;

    switch( idx )
    {
      case 11:
        ret = POSITION_AT_BOTTOM_OF_GREATEST_VALUE;
        break;

      case 12:
        ret = POSITION_MIDDLE;
        break;

      case 13:
        ret = POSITION_BOTTOM;
        break;
    }

    return ret;
  }


  /**
   * Gets the itemLabelAlignment constant for the given chart style.
   * 
   * @param style the chart style
   * @return the itemLabelAlignment constant
   */
  public static final int getChartStyle( ChartStyle style )
  {
    // Styles not matched below, including GanttStyle, get 0, the same value as STYLE2D.
    int itemlabelStyle = 0;

    // Stock and continuous bar styles are matched by type; bar styles are matched by equality with
    // the constants.
    if( style.equals( BarStyle.BAR2D ) || ( style instanceof StockStyle ) || ( style instanceof ContinuousBarStyle ) )
    {
      itemlabelStyle = STYLE2D;
    }
    else if( style.equals( BarStyle.BAR3D ) )
    {
      itemlabelStyle = STYLE3D;
    }
    else if( style.equals( BarStyle.BAR2D_STACKED ) )
    {
      itemlabelStyle = STYLE2D_STACKED;
    }
    else if( style.equals( BarStyle.BAR3D_STACKED ) )
    {
      itemlabelStyle = STYLE3D_STACKED;
    }
    else if( style.equals( BarStyle.BAR2D_PERCENT ) )
    {
      itemlabelStyle = STYLE2D_PERCENT;
    }
    else if( style.equals( BarStyle.BAR3D_PERCENT ) )
    {
      itemlabelStyle = STYLE3D_PERCENT;
    }
    return itemlabelStyle;
  }


  /**
   * Dispatcher for the horizontal alignment.
   * 
   * @param horizontal The rotation of the Bars.
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The {@link ItemLabelPosition} or null if the position is unknown.
   */
  public static final ItemLabelPosition getHorizontalAlignment( boolean horizontal, int position, boolean positive )
  {
    if( horizontal )
    {
      return getHorizontalHorizontalAlignment( position, positive );
    }
    return getHorizontalVerticalAlignment( position, positive );
  }


  /**
   * Calculates the horizontal alignment of the label for the horizontal Bars.
   * 
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The position or null if the position is unknown.
   */
  public static final ItemLabelPosition getHorizontalHorizontalAlignment( int position, boolean positive )
  {
    // Always the non-fallback horizontal bar layout, so an unknown position returns null.
    return getBarHorizontalItemLabelPosition( position, false, positive );
  }


  /**
   * Calculates the horizontal alignment of the label for the vertical Bars.
   * 
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The position or null if the position is unknown.
   */
  public static final ItemLabelPosition getHorizontalVerticalAlignment( int position, boolean positive )
  {
    ItemLabelPosition ilp = null;
    switch( position )
    {
      // Only the top position is handled separately here; the other known positions reuse the
      // default vertical table.
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
        }
        break;

      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:

      case POSITION_MIDDLE:

      case POSITION_BOTTOM:
        ilp = getDefaultItemLabelPosition( position, positive );
    }
    return ilp;
  }


  /**
   * Dispatcher for the vertical alignment.
   * 
   * @param horizontal The rotation of the Bars.
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The position.
   */
  public static final ItemLabelPosition getVerticalAlignment( boolean horizontal, int position, boolean positive )
  {
    if( horizontal )
    {
      return getVerticalHorizontalAlignment( position, positive );
    }
    return getVerticalVerticalAlignment( position, positive );
  }


  /**
   * Calculates the vertical alignment of the label for the horizontal Bars.
   * 
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The position or null if the position is unknown.
   */
  public static final ItemLabelPosition getVerticalHorizontalAlignment( int position, boolean positive )
  {
    // Every case is rotated by -PI/2. Positive bars anchor at OUTSIDE3 or INSIDE9, negative bars
    // at the mirrored side.
    ItemLabelPosition ilp = null;
    switch( position )
    {
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER,
                                       -Math.PI / 2 );
        }
        break;

      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER,
                                       -Math.PI / 2 );
        }
        break;

      case POSITION_MIDDLE:
        ilp = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );

        break;

      case POSITION_BOTTOM:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER,
                                       -Math.PI / 2 );
        }
        break;

    }
    return ilp;
  }


  /**
   * Calculates the vertical alignment of the label for the vertical Bars.
   * 
   * @param position The position of the label.
   * @param positive sign of the value
   * @return The position or null if the position is unknown.
   */
  public static final ItemLabelPosition getVerticalVerticalAlignment( int position, boolean positive )
  {
    // Rotated variant for vertical bars. Bottom uses outside anchors at the opposite end, as in
    // the default fallback table.
    ItemLabelPosition ilp = null;
    switch( position )
    {
      case POSITION_AT_TOP_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT,
                                       -Math.PI / 2 );
        }
        break;

      case POSITION_AT_BOTTOM_OF_GREATEST_VALUE:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT,
                                       -Math.PI / 2 );
        }
        break;

      case POSITION_MIDDLE:
        ilp = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );

        break;

      case POSITION_BOTTOM:
        if( positive )
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT,
                                       -Math.PI / 2 );
        }
        else
        {
          ilp = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT,
                                       -Math.PI / 2 );
        }
        break;

    }
    return ilp;
  }

}
