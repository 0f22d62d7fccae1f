package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparator for {@link Paint} instances that compares colors within a tolerance
 */
@InternalApi
public class PaintComparator
{

    /**
     * Comparator for paints with default parameters
     */
    public static final PaintComparator DEFAULT;
    static
    {
        IProfile profile = new DefaultProfile();
        // The shared default uses a fixed 0.1% tolerance; this profile value decides both the HSB
        // tolerance and the per-channel RGB tolerance.
        profile.putValue( PDFCProperty.TOLERANCE_COLOR, "0.001" );
        DEFAULT = new PaintComparator( profile );
    }

    private final Map<Class<? extends Paint>, Comparator<Paint>> comparatorsByClass = new HashMap<>();

    private final double tolerance;

    private final int channelTolerance;

    /**
     * Create a new PaintComparator instance
     * 
     * @param config the configuration profile
     */
    public PaintComparator( IProfile config )
    {
        this.tolerance = config.getDouble( PDFCProperty.TOLERANCE_COLOR );
        // Scale the fractional tolerance to 0..255 channel steps, e.g. 0.001 * 255 = 0.255, which
        // rounds to 0, so only exact RGBA matches pass the first check.
        this.channelTolerance = (int)Math.round( tolerance * 255 );
        // A plugin comparator is keyed by its exact class, so a subclass of a registered class is
        // not matched by it; a later factory for the same class replaces an earlier one.
        for( PaintComparatorFactory f : PluginManager.get( PaintComparatorFactory.class ) )
        {
            comparatorsByClass.put( f.getComparableClass(), f.createComparator( config ) );
        }
    }

    /**
     * Compare two paint instances.
     * 
     * @param p1 first paint
     * @param p2 second paint
     * @return true if both paints match
     */
    public boolean isEqual( Paint p1, Paint p2 )
    {
        // By default the front and back of two-sided paints are compared side by side.
        return isEqual( p1, p2, true );
    }

    /**
     * Compare two paint instances.
     * 
     * @param p1 first paint
     * @param p2 second paint
     * @param sameDirection if the two paints should have the same direction
     * @return true if both paints match
     */
    public boolean isEqual( Paint p1, Paint p2, boolean sameDirection )
    {
        // handle null
        if( p1 == null )
        {
            return p2 == null;
        }
        if( p2 == null )
        {
            return false;
        }

        // handle "two-sided" paints
        if( p1.getClass() != p2.getClass() )
        {
            // A two-sided paint that holds only one paint is unwrapped so it can match a plain
            // paint of that type; this only happens when the classes differ.
            if( p1 instanceof TwoSidedPaint && !((TwoSidedPaint)p1).hasTwoPaints() )
            {
                p1 = ((TwoSidedPaint)p1).getAny();
            }
            if( p2 instanceof TwoSidedPaint && !((TwoSidedPaint)p2).hasTwoPaints() )
            {
                p2 = ((TwoSidedPaint)p2).getAny();
            }
        }

        // handle paint class match
        if( p1.getClass() != p2.getClass() )
        {
            // Color subclasses still compare by channel values, whatever their concrete class.
            if( p1 instanceof Color && p2 instanceof Color )
            {
                // still ok
            }
            else
            {
                return false;
            }
        }

        if( p1 instanceof RadialGradientPaint )
        {
            RadialGradientPaint r1 = (RadialGradientPaint)p1;
            RadialGradientPaint r2 = (RadialGradientPaint)p2;
            if( !colorArraysEqual( r1.getColors(), r2.getColors() ) )
            {
                return false;
            }
            if( r1.getCycleMethod() != r2.getCycleMethod() )
            {
                return false;
            }
            if( !r1.getFocusPoint().equals( r2.getFocusPoint() ) )
            {
                return false;
            }
            if( !Arrays.equals( r1.getFractions(), r2.getFractions() ) )
            {
                return false;
            }
            // Radii that differ by more than 1 in either direction are rejected.
            if( Math.abs( r1.getRadius() - r2.getRadius() ) > 1.0f )
            {
                return false;
            }
            return true;
        }
        if( p1 instanceof LinearGradientPaint )
        {
            LinearGradientPaint r1 = (LinearGradientPaint)p1;
            LinearGradientPaint r2 = (LinearGradientPaint)p2;
            if( !colorArraysEqual( r1.getColors(), r2.getColors() ) )
            {
                return false;
            }
            if( r1.getCycleMethod() != r2.getCycleMethod() )
            {
                return false;
            }
            if( !Arrays.equals( r1.getFractions(), r2.getFractions() ) )
            {
                return false;
            }
            if( !r1.getStartPoint().equals( r2.getStartPoint() ) )
            {
                return false;
            }
            if( !r1.getEndPoint().equals( r2.getEndPoint() ) )
            {
                return false;
            }
            return true;
        }
        if( p1 instanceof Color )
        {
            return colorsEqual( (Color)p1, (Color)p2 );
        }
        if( p1 instanceof TwoSidedPaint )
        {
            TwoSidedPaint two1 = (TwoSidedPaint)p1;
            TwoSidedPaint two2 = (TwoSidedPaint)p2;
            // With sameDirection false the front of the first paint is compared with the back of
            // the second, and the back with the front.
            return isEqual( two1.getPaint( true ), two2.getPaint( sameDirection ) )
                && isEqual( two1.getPaint( false ), two2.getPaint( !sameDirection ) );
        }
        // Plugin comparators are tried only for classes not handled above, and a result of 0
        // counts as a match.
        Comparator<Paint> comparator = comparatorsByClass.get( p1.getClass() );
        if( comparator != null )
        {
            return comparator.compare( p1, p2 ) == 0;
        }
        // Without a plugin comparator, equality is left to the paint's own equals.
        return p1.equals( p2 );
    }

    /**
     * Arrays match only with the same length and pairwise matching colors in order; two null
     * arrays match.
     */
    private boolean colorArraysEqual( Color[] c1, Color[] c2 )
    {
        if( c1 == null )
        {
            return c2 == null;
        }
        if( c2 == null )
        {
            return false;
        }
        if( c1.length != c2.length )
        {
            return false;
        }
        for( int i = 0; i < c1.length; i++ )
        {
            if( !colorsEqual( c1[i], c2[i] ) )
            {
                return false;
            }
        }
        return true;
    }

    private boolean colorsEqual( Color c1, Color c2 )
    {
        if( c1 == null || c2 == null )
        {
            // When exactly one color is null this returns true, and when both are null it returns
            // false.
            return c1 != null || c2 != null;
        }
        int rt = channelTolerance;
        if( Math.abs( c1.getRed() - c2.getRed() ) <= rt && Math.abs( c1.getGreen() - c2.getGreen() ) <= rt
            && Math.abs( c1.getBlue() - c2.getBlue() ) <= rt && Math.abs( c1.getAlpha() - c2.getAlpha() ) <= rt )
        {
            return true;
        }

        // If the RGBA check fails, the colors are compared again in HSB, which ignores alpha.
        return hsbEqual( Color.RGBtoHSB( c1.getRed(), c1.getGreen(), c1.getBlue(), new float[3] ),
                         Color.RGBtoHSB( c2.getRed(), c2.getGreen(), c2.getBlue(), new float[3] ), tolerance );
    }

    private static boolean hsbEqual( float[] c1, float[] c2, double t )
    {
        // Brightness uses the plain tolerance; saturation and hue tolerances are then divided by
        // the mean brightness and the mean saturation, so dark or grey colors allow a larger
        // shift, e.g. mean brightness 0.1 turns 0.001 into 0.01.
        if( !withinTolerance( c1[2], c2[2], t ) )
        {
            return false;
        }
        // With both brightness values 0 the colors are black and saturation and hue are not
        // checked.
        if( c1[2] + c2[2] > 0 )
        {
            t /= ((c1[2] + c2[2]) / 2);
            if( !withinTolerance( c1[1], c2[1], t ) )
            {
                return false;
            }
            // With both saturations 0 the colors are grey and hue has no meaning, so it is
            // skipped.
            if( c1[1] + c2[1] > 0 )
            {
                t /= ((c1[1] + c2[1]) / 2);

                // hue is in circular area, we only want to match the hue circle point proximity
                if( !withinTolerance( c1[0], c2[0], t ) )
                {
                    // try again with one circle distance added between angles
                    float h2 = c2[0] < c1[0] ? c2[0] + 1 : c2[0] - 1;
                    // Hue lies in 0..1 on a circle, so 0.999 and 0.0005 are 0.0015 apart once one
                    // turn is added.
                    if( !withinTolerance( c1[0], h2, t ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns whether the values are the same within a tolerance
     * 
     * @param v1 the first value to compare
     * @param v2 the second value to compare
     * @param t tolerance which can be a rate or an absolute value
     * @return whether the values are the same within a tolerance
     */
    private static boolean withinTolerance( double v1, double v2, double t )
    {
        // The bound is inclusive, so a difference equal to t still matches.
        if( Math.abs( v2 - v1 ) > t )
        {
            return false;
        }
        return true;
    }

}
