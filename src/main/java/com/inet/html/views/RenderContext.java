package com.inet.html.views;

import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.views.form.FormRegistry;

import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;

/**
 * Holder of render information like a preference of antialias text rendering.
 */
public class RenderContext {

    public static final int BIDI_LTR = 0;
    public static final int BIDI_RTL = 1;
    public static final int BIDI_MIXED = 2;

    public static final int BREAK_MODE_OVERFLOW = 0;
    public static final int BREAK_MODE_WORDBREAK = 1;
    public static final int BREAK_MODE_WORDBREAKINLINE = 2;

    private final Document document;

    private boolean blockOnImageLoad = false;
    private FormRegistry formReg;
    private int selectionStart;
    private int selectionEnd;
    private JEditorPane textContainer;
    private Object renderHint = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
    private FontRenderContext frc = new FontRenderContext( null, false, false );
    private final InetHtmlFontFactory fontFactory;
    private InetHtmlConfiguration config = InetHtmlConfiguration.getMailEditorConfig();
    private int bidiMode = BIDI_LTR;
    private Set<Object> pendingImages = Collections.synchronizedSet( new HashSet<Object>() );
    private Object media;
    private static final IBoxPainter EMPTY_PAINTER = new BlankBoxPainter();
    private int tabSize = -1;
    private int breakMode = BREAK_MODE_OVERFLOW;
    private boolean allowesFontFallback = true;
    private AtomicInteger heightAutoCounter = new AtomicInteger();
    private boolean isBodyHeightFixed = false;
    private int deviceType;
    private Locale locale = Locale.getDefault();

    /**
     * Creates a new render context for the specified document.
     * 
     * @param doc
     *            the document.
     * @param formReg
     *            optional registry for form elements.
     */
    public RenderContext( Document doc, FormRegistry formReg, InetHtmlFontFactory fontFactory ) {
        this.document = doc;
        this.fontFactory = fontFactory;
        if( formReg == null ) {
            formReg = new FormRegistry();
        }
        this.formReg = formReg;
        getPropertiesFromDocument();
    }

    private void getPropertiesFromDocument() {
        if( document == null ) {
            return;
        }
        Object obj = document.getProperty( InetHtmlDocument.PROPERTY_CONFIGURATION );
        if( obj instanceof InetHtmlConfiguration ) {
            config = (InetHtmlConfiguration)obj;
        }
        media = document.getProperty( InetHtmlDocument.PROPERTY_MEDIA );
        if( media != null && media == "print" ) { //$NON-NLS-1$
            blockOnImageLoad = true;
        }
        obj = document.getProperty( InetHtmlDocument.PROPERTY_BREAK_MODE );
        if( obj != null ) {
            if( obj == InetHtmlDocument.BREAK_MODE_WORDBREAK ) {
                breakMode = BREAK_MODE_WORDBREAK;
            }
            if( obj == InetHtmlDocument.BREAK_MODE_WORDBREAKINLINE ) {
                breakMode = BREAK_MODE_WORDBREAKINLINE;
            }
        }
        obj = document.getProperty( InetHtmlDocument.PROPERTY_TAB_WIDTH );
        if( obj instanceof Number ) {
            tabSize = ((Number)obj).intValue();
        }
        allowesFontFallback = !Boolean.FALSE.equals( document.getProperty( InetHtmlDocument.PROPERTY_USE_FONT_FALLBACK ) );
    }

    /**
     * This method checks is image loading is necessary and does wait for the loading.
     */
    public void checkImageLoading() {
        if( deviceType == GraphicsDevice.TYPE_RASTER_SCREEN ) {
            media = "screen"; //$NON-NLS-1$
        } else {
            media = document.getProperty( InetHtmlDocument.PROPERTY_MEDIA );
        }
        if( media != null && media == "print" ) { //$NON-NLS-1$
            blockOnImageLoad = true;
            try {
                synchronized( this ) {
                    if( pendingImages.size() > 0 ) {
                        wait( 30000 );
                    }
                }
            } catch( InterruptedException e ) {
                return;
            }
        }
    }

    public boolean isBlockOnImageLoad() {
        return blockOnImageLoad;
    }

    /**
     * Set the language of the text, which decides where lines can break.
     * @param locale the locale, null for the default locale
     */
    public void setLocale( Locale locale ) {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    /**
     * The language of the text.
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the use of fractional metrics within rendering.
     * 
     * @param fraction
     *            switch to set the use of fractional metrics within rendering
     */
    public void setFraction( boolean fraction ) {
        frc = new FontRenderContext( frc.getTransform(), frc.isAntiAliased(), fraction );
    }

    /**
     * Gets the use of fractional metrics within rendering.
     * 
     * @return use of fractional metrics within rendering
     */
    public FontRenderContext getFontRenderContext() {
        return frc;
    }

    /**
     * Sets the use of anti-alias within rendering.
     * 
     * @param antialias
     *            sets the use of anti-alias within rendering.
     */
    public void setAntiAlias( boolean antialias ) {
        frc = new FontRenderContext( frc.getTransform(), antialias, frc.usesFractionalMetrics() );
    }

    /**
     * Sets the descriptor of the current render conditions.
     * 
     * @param frc
     *            the descriptor of the current render conditions.
     */
    public void setFontRenderContext( FontRenderContext frc ) {
        this.frc = frc;
    }

    /**
     * Adds the specified control as a member of this context.
     * 
     * @param view
     *            the control's view.
     */
    public void registerControl( ControlView view ) {
        formReg.addControl( view );
    }

    /**
     * Removes the specified control as a member of this context.
     * 
     * @param view
     *            the control's view.
     */
    public void deregisterControl( ControlView view ) {
        formReg.removeControl( view );
    }

    /**
     * Clear the existing registry entries.
     */
    public void clearForms() {
        formReg.clear();
    }

    /**
     * Sets the component that acts as the container for the document.
     * 
     * @param textContainer
     *            the text container
     */
    public void setTextContainer( JEditorPane textContainer ) {
        this.textContainer = textContainer;
        if( textContainer == null ) {
            selectionStart = 0;
            selectionEnd = 0;
        } else if( textContainer != null ) {
            selectionStart = this.textContainer.getSelectionStart();
            selectionEnd = this.textContainer.getSelectionEnd();
        }
    }

    /**
     * Gets the root document of the text container.
     * 
     * @return the root document
     */
    public Document getTextContainerDocument() {
        return textContainer != null ? textContainer.getDocument() : null;
    }

    /**
     * Gets the kit for the text container.
     * 
     * @return the kit
     */
    public EditorKit getTextContainerKit() {
        return textContainer != null ? textContainer.getEditorKit() : null;
    }

    /**
     * Returns the selection start of the text container at the time it was set, or 0 if there is no text container.
     * 
     * @return the start position
     */
    public int getSelectionStart() {
        return selectionStart;
    }

    /**
     * Returns the selection end of the text container at the time it was set, or 0 if there is no text container.
     * 
     * @return the end position
     */
    public int getSelectionEnd() {
        return selectionEnd;
    }

    /**
     * Gets the text container.
     * 
     * @return the textComponent
     */
    public JEditorPane getTextContainer() {
        return textContainer;
    }

    /**
     * Gets the height of the viewport or height of the container.
     * 
     * @return the viewport or container height.
     */
    public int getViewportHeight() {
        if( textContainer != null ) {
            Insets insets = textContainer.getInsets();
            Container parent = textContainer.getParent();
            if( parent instanceof JViewport ) {
                int borderHeight = 0;
                if( parent.getParent() instanceof JScrollPane ) {
                    parent = parent.getParent();
                    Border border = ((JComponent)parent).getBorder();
                    if( border != null ) {
                        Insets borderInsets = border.getBorderInsets( parent );
                        borderHeight += borderInsets.top + borderInsets.bottom;
                    }
                }
                return parent.getHeight() - insets.top - insets.bottom - borderHeight;
            } else {
                return textContainer.getHeight() - insets.top - insets.bottom;
            }
        }
        return 1;
    }

    /**
     * Registers the existence of a height:auto style attribute.
     */
    public void registerRelativeHeight( boolean increment ) {
        if( increment ) {
            heightAutoCounter.incrementAndGet();
        } else {
            heightAutoCounter.decrementAndGet();
        }
    }

    /**
     * Sets the global body height to a fix value, if it is set. In this case only other element with a height explicitly declared, may trigger a layout update of body.
     */
    public void setBodyHeightFixed( boolean isBodyHeightFixed ) {
        this.isBodyHeightFixed = isBodyHeightFixed;
    }

    /**
     * Indicates if a height change  will trigger an layout update.
     * 
     * @return true if a height change  will trigger an layout update
     */
    public boolean isLayoutOnHeightChange() {
        return !isBodyHeightFixed && heightAutoCounter.get() > 0;
    }

    /**
     * Gets if the selection has to be painted.
     * 
     * @return if the selection has to be painted
     */
    public boolean paintSelection() {
        if( textContainer != null ) {
            Caret caret = textContainer.getCaret();
            if( caret != null ) {
                return caret.isSelectionVisible();
            }
        }
        return false;
    }

    /**
     * Sets whether text is rendered anti-aliased.
     * 
     * @param antialias
     *            sets the use of anti-alias within rendering.
     */
    public void setTextAntiAlias( boolean antialias ) {
        renderHint = antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
    }

    public Object getTextAntiAliasHint() {
        return renderHint;
    }

    /**
     * Returns a <code>Font</code> for the <code>element</code>. Takes the relative size values form CSS into account.
     * 
     * @param e
     *            the element with a font style.
     * @return the font for the <code>Element</code>.
     */
    public Font getFont( Element e ) {
        return getFont( e, getFontSize( e ) );
    }

    /**
     * Returns a <code>Font</code> for the <code>element</code> using the predefined size. Takes the relative size values form CSS into account.
     * 
     * @param e
     *            the element with a font style.
     * @param size
     *            the size of the font
     * @return the font for the {@link Element}.
     */
    public Font getFont( Element e, float size ) {
        String fontName = StyleResolver.getAttributeValue( e, AttributeFinder.FONT_FAMILY ).getFamily();
        int fontStyle = Font.PLAIN;
        Object italic = StyleResolver.getAttributeValue( e, AttributeFinder.FONT_STYLE );
        if( italic instanceof FontStyle && ((FontStyle)italic).isItalic() ) {
            fontStyle |= Font.ITALIC;
        }
        Object bold = StyleResolver.getAttributeValue( e, AttributeFinder.FONT_WEIGHT );
        if( bold instanceof FontWeight && ((FontWeight)bold).isBold() ) {
            fontStyle |= Font.BOLD;
        }
        if( fontFactory != null ) {
            return fontFactory.getFont( fontName, fontStyle, (int)size );
        }

        return new Font( fontName, fontStyle, (int)size );
    }

    /**
     * Returns the font size for the element.
     * 
     * @param e
     *            the element with a font style.
     * @return the font size for the element.
     */
    public static float getFontSize( Element e ) {
        return ((Float)e.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE )).floatValue();
    }

    /**
     * Gets if empty blocks are collapsed
     * 
     * @return true if empty blocks are collapsed
     */
    public boolean collapseEmptyBlocks() {
        return !config.isTransformEmptyBlocks();
    }

    /**
     * Gets if tailing break elements are collapsed
     * 
     * @return true if tailing break elements are collapsed
     */
    public boolean collapseTailingBreak() {
        return !config.isDoAlwaysBreak();
    }

    /**
     * Method to notify this context about bidi, which has to be paintedin different directions
     * 
     * @param bidi
     *            the bidi mode
     * @param force
     *            if this is forced
     */
    public void notifiyBidi( int bidi, boolean force ) {
        if( force ) {
            bidiMode = bidi;
        } else if( bidi != bidiMode ) {
            bidiMode = BIDI_MIXED;
        }
    }

    /**
     * Indicates if mixed bidi directions were notified.
     * 
     * @return true if the bidi mode is mixed
     */
    public boolean requiresBidiCheck() {
        return bidiMode == BIDI_MIXED;
    }

    /**
     * Notifies this context of a new image which has to be loaded
     * 
     * @param image
     *            the image
     */
    public synchronized void notifyImageLoad( RemoteImage image ) {
        if( image == null ) {
            return;
        }
        if( image.getStatus() == 0 || image.getStatus() == 1 ) {
            pendingImages.add( image );
        }
    }

    /**
     * Notifies this context, that an image is loaded.
     * 
     * @param image
     *            the image
     */
    public synchronized void notifyImageLoadDone( RemoteImage image ) {
        pendingImages.remove( image );
        if( pendingImages.size() == 0 ) {
            notifyAll();
        }
    }

    /**
     * Gets the number of currently known images
     * 
     * @return the number of currently known images
     */
    public int countBlockingImages() {
        if( blockOnImageLoad ) {
            return pendingImages.size();
        }
        return 0;
    }

    /**
     * Gets the media, this context is rendered for
     * 
     * @return the media
     */
    public Object getMedia() {
        return media;
    }

    /**
     * Gets a box painter for views without any content
     * 
     * @return a blank IBoxPainter
     */
    public IBoxPainter getEmptyBoxPainter() {
        return EMPTY_PAINTER;
    }

    /**
     * Gets the size of tabs
     * 
     * @param lastX
     *            the current position in pixel
     * @param defaultTabSize
     *            the default tab size, if not specified here
     * @return the size of the tab, starting at lastX
     */
    public int getTabSize( int lastX, int defaultTabSize ) {
        if( tabSize > 0 ) {
            return tabSize - (lastX % tabSize);
        } else {
            return defaultTabSize;
        }
    }

    /**
     * Indicates if tabs are allowed in this painting context
     * 
     * @return true, if tabs are allowed
     */
    public boolean allowTabs() {
        return tabSize > 0;
    }

    /**
     * Gets the break mode (one of #BREAK_MODE_OVERFLOW, #BREAK_MODE_WORDBREAK, #BREAK_MODE_WORDBREAKINLINE)
     * 
     * @return the break mode
     */
    public int getBreakMode() {
        return breakMode;
    }

    /**
     * Indicates if this context allows to use font fallbacks
     * 
     * @return true, if this context allows to use font fallbacks
     */
    public boolean isFontFallbackAllowed() {
        return allowesFontFallback;
    }

    /**
     * Tells this context that the device, that is actual painted to, has been changed.
     * 
     * @param device
     *            the new device to render to
     */
    public void updateTargetDevice( GraphicsDevice device ) {
        deviceType = device != null ? device.getType() : GraphicsDevice.TYPE_RASTER_SCREEN;
    }
}
