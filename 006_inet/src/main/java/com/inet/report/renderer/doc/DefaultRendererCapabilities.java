/*
 * Supplies fixed capability answers that concrete renderer capability classes can inherit and
 * override where their format differs. Rotation, transparency, font embedding, gradients, form
 * fields and signatures are reported as unsupported, while clipping, images, backgrounds, lines,
 * borders and paging are reported as supported. Units and fonts are resolved through the shared
 * UnitConverter and FontCache, and the measuring hooks return neutral values.
 */
package com.inet.report.renderer.doc;

import com.inet.font.cache.FontCache;
import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.UnitConverter;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A default implementation of the DocCapabilities.
 */
public abstract class DefaultRendererCapabilities implements DocCapabilities
{

    @Override
    public boolean isRotationSupported()
    {
        return false;
    }

    @Override
    public boolean isClippingSupported()
    {
        return true;
    }

    @Override
    public int convertUnit( int value, boolean isInch )
    {
        // The isInch flag is passed straight to UnitConverter, which does the conversion.
        return UnitConverter.convert( value, isInch );
    }

    @Override
    public boolean isTransparencySupported()
    {
        return false;
    }

    @Override
    public TextFont getTextFont( String font, int height, int style, String charset ) throws ReportException
    {
        // The font is looked up through the cache's default provider by name, height and style;
        // the charset argument is not used here.
        return TextFont.create(
            FontCache.getInstance().getDefaultProvider().getFont( font, height, style, false, true ) );
    }

    @Override
    public boolean isEmbeddingFontsSupported()
    {
        return false;
    }

    @Override
    public boolean isImageSupported()
    {
        return true;
    }

    @Override
    public boolean isGradientSupported()
    {
        return false;
    }

    @Override
    public boolean isBackgroundSupported()
    {
        return true;
    }

    @Override
    public DocCapabilities.Mode getMode()
    {
        return DocCapabilities.Mode.None;
    }

    @Override
    public boolean isLineSupported()
    {
        return true;
    }

    @Override
    public boolean isBorderSupported()
    {
        return true;
    }

    @Override
    public boolean isFormFieldSupported()
    {
        return false;
    }

    @Override
    public boolean isSignatureSupported()
    {
        return false;
    }

    @Override
    public int measureLines( int width, int align, String[] lines, TextStyle style )
    {
        // Returns 0 for every width, alignment, line set and style, so no line measurement takes
        // place unless a subclass overrides this.
        return 0;
    }

    @Nonnull
    @Override
    public Document2 getDocument2()
    {
        // A new Document2 is built on each call, so two callers never get the same instance.
        return new Document2( false, null );
    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Returns null for any font; callers must handle a missing metrics object.
        return null;
    }

    @Override
    public boolean isPagingSupported()
    {
        return true;
    }

    @Override
    @Nullable
    public Set<Class<? extends Paint>> getSupportedPaintClasses()
    {
        // Returns null rather than a set, so no paint classes are declared.
        return null;
    }
}
