package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification.ModificationType;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Holds some constants, could be reconfigured through the file DifferenceColors.properties
 */
@InternalApi
public class DiffConstants {

  /**
   * Collects some colors and alpha values for a {@link DiffGroup}.
   */
  private static class ColorStyle {
    /** The color of horizontal markers on the side. */
    private Color markerColor;
    /** The color of a rectangle highlighting the differences. */
    private Color outlineColor;
    /** The color of marker on the scroll bar. */
    private Color scrollBarMarkerColor;

    /**
     * Constructor.
     * 
     * @param scrollBarColor The base color.
     * @param markerAlpha The alpha value for differences.
     * @param outlineAlpha The alpha value for highlighting the difference.
     */
    public ColorStyle( Color scrollBarColor, int markerAlpha, int outlineAlpha ) {
      // Side markers are always blue; only their alpha varies by group. For example the Replaced
      // style gets blue with alpha 22.
      markerColor = new Color( 0, 0, 255, markerAlpha );
      // The outline keeps the base color's RGB with its own alpha, e.g. red with alpha 40 for
      // AddedOrRemoved.
      outlineColor = new Color( scrollBarColor.getRed(), scrollBarColor.getGreen(), scrollBarColor.getBlue(), outlineAlpha );
      scrollBarMarkerColor = scrollBarColor;
    }
  }

  /**
   * Group and modification styles share the same ColorStyle objects, so changing one entry changes
   * what both maps return.
   */
  private static final Map<GroupType, ColorStyle> groupStyles = new HashMap<>();
  private static final Map<ModificationType, ColorStyle> modificationStyles = new HashMap<>();

  static {
    /*
     * Initialize color map that returns the colors for each type of
     * modification
     */
    groupStyles.put( DiffGroup.GroupType.AddedOrRemoved, new ColorStyle( Color.RED, 30, 40 ) );
    groupStyles.put( DiffGroup.GroupType.Replaced, new ColorStyle( new Color( 255, 170, 0 ), 22, 80 ) );
    groupStyles.put( DiffGroup.GroupType.Modified, new ColorStyle( new Color( 0, 153, 60 ), 17, 100 ) );
    // Sync differences are drawn fully transparent.
    groupStyles.put( DiffGroup.GroupType.Sync, new ColorStyle( new Color( 0, 255, 0, 0 ), 0, 0 ) );
    groupStyles.put( DiffGroup.GroupType.MetadataChanged, new ColorStyle( new Color( 0, 128, 196, 255 ), 10, 40 ) );
    groupStyles.put( DiffGroup.GroupType.ValidationError, new ColorStyle( new Color( 128, 128, 196, 255 ), 10, 40 ) );
    // for each modification type, return the corresponding data
    modificationStyles.put( ModificationType.add, groupStyles.get( DiffGroup.GroupType.AddedOrRemoved ) );
    // add and remove share one style object, so a color change applies to both.
    modificationStyles.put( ModificationType.remove, groupStyles.get( DiffGroup.GroupType.AddedOrRemoved ) );
    modificationStyles.put( ModificationType.replace, groupStyles.get( DiffGroup.GroupType.Replaced ) );
    modificationStyles.put( ModificationType.attributeDifference, groupStyles.get( DiffGroup.GroupType.Modified ) );
    modificationStyles.put( ModificationType.validationError, groupStyles.get( DiffGroup.GroupType.ValidationError ) );
    modificationStyles.put( ModificationType.metadataChanged, groupStyles.get( DiffGroup.GroupType.MetadataChanged ) );

    Properties properties = new Properties();
    try {
      // load properties from file
      File file = new File( "DifferenceColors.properties" );
      if( file.exists() ) {
        // Relative to the working directory; the stream is not closed here.
        properties.load( new FileInputStream( file ) );
        // overwrite the default colors with the colors found in the file
        for( GroupType type : GroupType.values() ) {
          try {
            String propName = "Diff." + type.name();
            String color = properties.getProperty( propName );
            if( color != null ) {
              // Parsed as a long so values above 7FFFFFFF, such as FFFFAA00, fit; the cast keeps
              // the low 32 bits and the true flag reads the top byte as alpha.
              changeColoring( type, new Color( (int)Long.parseLong( color, 16 ), true ) );
            }
          } catch( NumberFormatException e ) {
            // A bad value only skips that one group; the other groups are still applied.
            System.out.println( "Invalid color for Diff." + type.name() + ", must be a ARGB value in hexadecimal form like FFFFAA00" );
          }
        }
      }
    } catch( Throwable throwable ) {
      // print the error and keep the default colors
      throwable.printStackTrace(System.err);
    }
  }

  /**
   * Retrieves the marker color by group type
   *
   * @param t The group type
   * @return The color
   * @deprecated Use {@link #getMarkerColor(ModificationType)} instead
   */
  @Deprecated
  public static Color getMarkerColor( GroupType t ) {
    // Throws NullPointerException for a group type without a style entry.
    return groupStyles.get( t ).markerColor;
  }

  /**
   * Retrieves the outline color by group type
   *
   * @param t The group type
   * @return The outline color
   * @deprecated Use {@link #getOutlineColor(ModificationType)} instead
   */
  @Deprecated
  public static Color getOutlineColor( GroupType t ) {
    return groupStyles.get( t ).outlineColor;
  }

  /**
   * Retrieves the color for markers in the scroll bar
   *
   * @param t The group type
   * @return The color
   * @deprecated use {@link #getScrollBarMarkerColor(ModificationType)} instead
   */
  @Deprecated
  public static Color getScrollBarMarkerColor( GroupType t ) {
    return groupStyles.get( t ).scrollBarMarkerColor;
  }

  /**
   * Retrieves the marker color by modification type
   *
   * @param t The modification type
   * @return The color
   */
  public static Color getMarkerColor( ModificationType t ) {
    return modificationStyles.get( t ).markerColor;
  }

  /**
   * Retrieves the outline color by modification type
   *
   * @param t The modification type
   * @return The outline color
   */
  public static Color getOutlineColor( ModificationType t ) {
    return modificationStyles.get( t ).outlineColor;
  }

  /**
   * Retrieves the color for markers in the scroll bar
   *
   * @param t The modification type
   * @return The color
   */
  public static Color getScrollBarMarkerColor( ModificationType t ) {
    return modificationStyles.get( t ).scrollBarMarkerColor;
  }

  /**
   * Creates a modified color by adding a value to the alpha value of the input color, limited to 0..255.
   * 
   * @param basis The base color.
   * @param alpha The value to add to the alpha value.
   * @return A new color with modified alpha value.
   */
  public static Color changeAlpha( Color basis, int alpha ) {
    // Clamped to 0..255, e.g. alpha 200 plus 100 gives 255 and 30 minus 50 gives 0.
    int transparency = basis.getAlpha() + alpha;
    if( transparency > 255 ) {
      transparency = 255;
    } else if( transparency < 0 ) {
      transparency = 0;
    }
    return new Color( basis.getRed(), basis.getGreen(), basis.getBlue(), transparency );
  }

  /**
   * Change the coloring of the Difference
   * 
   * @param group The group type to change
   * @param color The color to assign to the type group
   */
  public static void changeColoring( GroupType group, Color color ) {
    ColorStyle colorStyle = groupStyles.get( group );
    if( colorStyle != null ) {
      // The group outline and the modification markers take the color unchanged, including its
      // alpha. Because styles are shared objects, the markers set below belong to the same object,
      // so marker and outline end up equal.
      colorStyle.outlineColor = color;
    }
    // Sync returns no modification types, so only its outline changes.
    for( ModificationType modificationType : DiffConstants.getModificationType( group ) ) {
      ColorStyle colorStyleModType = modificationStyles.get( modificationType );
      if( colorStyleModType != null ) {
        colorStyleModType.markerColor = color;
      }
    }
  }

  /**
   * Gets a list of {@link ModificationType}s for a {@link GroupType}.
   * 
   * @param groupType The group type.
   * @return The list of modification types.
   */
  public static @Nonnull ModificationType[] getModificationType( GroupType groupType ) {
    switch( groupType ) {
      case AddedOrRemoved:
        return new ModificationType[]{ ModificationType.add, ModificationType.remove };
      case Replaced:
        return new ModificationType[]{ ModificationType.replace };
      case Modified:
        return new ModificationType[]{ ModificationType.attributeDifference };
      case ValidationError:
        return new ModificationType[]{ ModificationType.validationError };
      case MetadataChanged:
        return new ModificationType[]{ ModificationType.metadataChanged };
    }
    // Group types without a mapping, such as Sync, yield an empty array rather than null.
    return new ModificationType[]{};
  }

  /**
   * Gets a {@link GroupType} for a {@link ModificationType}.
   * 
   * @param groupType The modification type.
   * @return The group type.
   */
  public static @Nonnull GroupType getModificationToGroup( ModificationType groupType ) {
    switch( groupType ) {
      case add:
        return DiffGroup.GroupType.AddedOrRemoved;
      case remove:
        return DiffGroup.GroupType.AddedOrRemoved;
      case replace:
        return DiffGroup.GroupType.Replaced;
      case attributeDifference:
        return DiffGroup.GroupType.Modified;
      case validationError:
        return DiffGroup.GroupType.ValidationError;
      case metadataChanged:
        return DiffGroup.GroupType.MetadataChanged;
      default:
        // Reached only for a modification type added later without a mapping.
        throw new IllegalStateException( "Unexpected value: " + groupType );
    }
  }

}
