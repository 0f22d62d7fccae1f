/*
 * Supplies an AWT Toolkit for laying out HTML off screen. Font metrics are measured on the
 * report's fonts from the ReportContext, while images, screen values, the clipboard, printing and
 * the other toolkit services are forwarded to the platform default toolkit. No native component
 * peers are created: each peer factory and getFontPeer return null, getSystemEventQueueImpl
 * returns null, and createDesktopPeer throws AbstractMethodError. The default toolkit is captured
 * when the instance is created and the font source is fixed by the package-private constructor, so
 * one instance serves one report context.
 */
package com.inet.report.layout.richhtml;

import com.inet.report.ReportContext;
import com.inet.report.pool.FontMetricsPool;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CanvasPeer;
import java.awt.peer.CheckboxMenuItemPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DesktopPeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FileDialogPeer;
import java.awt.peer.FontPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuItemPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.PanelPeer;
import java.awt.peer.PopupMenuPeer;
import java.awt.peer.ScrollPanePeer;
import java.awt.peer.ScrollbarPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.WindowPeer;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

/**
 * Hidden ToolKit for HTML objects.<p>
 * Font metrics come from the report's fonts, everything else is delegated to the default toolkit.
 * No component peers are created.
 */
public final class HtmlToolkit extends Toolkit
{

    /**
     * Captured once per instance through the static Toolkit.getDefaultToolkit, which yields the
     * platform toolkit and not this class.
     */
    private Toolkit defaultToolkit = getDefaultToolkit();

    /**
     * Report context whose getSerif lookup turns a requested AWT font into the font used for
     * measuring.
     */
    private ReportContext fontSource;

    /**
     * Package-private, so only code in this package creates a toolkit for a given report context.
     */
    HtmlToolkit( ReportContext fontSource )
    {
        this.fontSource = fontSource;
    }

    // overridden methods

    public final FontMetrics getFontMetrics( Font font )
    {
        // The name, style and size of the requested font go to getSerif, and the metrics come from
        // FontMetricsPool for the font it returns; text measured by HTML views therefore follows
        // the report's fonts and not the screen's.
        return FontMetricsPool.getFontMetrics( fontSource.getSerif( font.getName(), font.getStyle(), font.getSize() ) );
    }

    /**
     * Each method from here to sync passes its arguments unchanged to the default toolkit and
     * returns its result, so image handling and screen queries behave as they do on the platform.
     */
    public final void beep()
    {
        defaultToolkit.beep();
    }

    public final int checkImage( Image image, int x, int y, ImageObserver observer )
    {
        return defaultToolkit.checkImage( image, x, y, observer );
    }

    public final DragSourceContextPeer createDragSourceContextPeer( DragGestureEvent dge )
        throws InvalidDnDOperationException
    {
        return defaultToolkit.createDragSourceContextPeer( dge );
    }

    public final Image createImage( byte[] imageData, int imageoffset, int ilength )
    {
        // Images are created by the default toolkit, so checkImage and prepareImage, which also
        // delegate, act on images of that same toolkit.
        return defaultToolkit.createImage( imageData, imageoffset, ilength );
    }

    public final Image createImage( ImageProducer producer )
    {
        return defaultToolkit.createImage( producer );
    }

    public final Image createImage( String filename )
    {
        return defaultToolkit.createImage( filename );
    }

    public final Image createImage( URL url )
    {
        return defaultToolkit.createImage( url );
    }

    public final ColorModel getColorModel()
        throws HeadlessException
    {
        return defaultToolkit.getColorModel();
    }

    public final String[] getFontList()
    {
        return defaultToolkit.getFontList();
    }

    public final Image getImage( String filename )
    {
        return defaultToolkit.getImage( filename );
    }

    public final Image getImage( URL url )
    {
        return defaultToolkit.getImage( url );
    }

    public final PrintJob getPrintJob( Frame frame, String jobtitle, Properties props )
    {
        return defaultToolkit.getPrintJob( frame, jobtitle, props );
    }

    public final int getScreenResolution()
        throws HeadlessException
    {
        // Declares HeadlessException because the delegated call can raise it where no display
        // exists.
        return defaultToolkit.getScreenResolution();
    }

    public final Dimension getScreenSize()
        throws HeadlessException
    {
        return defaultToolkit.getScreenSize();
    }

    public final Clipboard getSystemClipboard()
        throws HeadlessException
    {
        return defaultToolkit.getSystemClipboard();
    }

    public final Map mapInputMethodHighlight( InputMethodHighlight highlight )
        throws HeadlessException
    {
        return defaultToolkit.mapInputMethodHighlight( highlight );
    }

    public final boolean prepareImage( Image image, int width, int height, ImageObserver observer2 )
    {
        return defaultToolkit.prepareImage( image, width, height, observer2 );
    }

    public final void sync()
    {
        defaultToolkit.sync();
    }

    // "not needed" methods

    protected final ButtonPeer createButton( Button target )
        throws HeadlessException
    {
        // A null peer means that no native peer exists for a component created through this
        // toolkit; the create methods below follow the same rule.
        return null;
    }

    protected final CanvasPeer createCanvas( Canvas target )
    {
        return null;
    }

    protected final CheckboxPeer createCheckbox( Checkbox target )
        throws HeadlessException
    {
        return null;
    }

    protected final CheckboxMenuItemPeer createCheckboxMenuItem( CheckboxMenuItem target )
        throws HeadlessException
    {
        return null;
    }

    protected final ChoicePeer createChoice( Choice target )
        throws HeadlessException
    {
        return null;
    }

    protected DesktopPeer createDesktopPeer( Desktop target )
    {
        // Unlike the other peer methods this one throws instead of returning null, so a Desktop
        // request through this toolkit ends in an error.
        throw new AbstractMethodError();
    }

    protected final DialogPeer createDialog( Dialog target )
        throws HeadlessException
    {
        return null;
    }

    protected final FileDialogPeer createFileDialog( FileDialog target )
        throws HeadlessException
    {
        return null;
    }

    protected final FramePeer createFrame( Frame target )
        throws HeadlessException
    {
        return null;
    }

    protected final LabelPeer createLabel( Label target )
        throws HeadlessException
    {
        return null;
    }

    protected final ListPeer createList( List target )
        throws HeadlessException
    {
        return null;
    }

    protected final MenuPeer createMenu( Menu target )
        throws HeadlessException
    {
        return null;
    }

    protected final MenuBarPeer createMenuBar( MenuBar target )
        throws HeadlessException
    {
        return null;
    }

    protected final MenuItemPeer createMenuItem( MenuItem target )
        throws HeadlessException
    {
        return null;
    }

    protected final PanelPeer createPanel( Panel target )
    {
        return null;
    }

    protected final PopupMenuPeer createPopupMenu( PopupMenu target )
        throws HeadlessException
    {
        return null;
    }

    protected final ScrollPanePeer createScrollPane( ScrollPane target )
        throws HeadlessException
    {
        return null;
    }

    protected final ScrollbarPeer createScrollbar( Scrollbar target )
        throws HeadlessException
    {
        return null;
    }

    protected final TextAreaPeer createTextArea( TextArea target )
        throws HeadlessException
    {
        return null;
    }

    protected final TextFieldPeer createTextField( TextField target )
        throws HeadlessException
    {
        return null;
    }

    protected final WindowPeer createWindow( Window target )
        throws HeadlessException
    {
        return null;
    }

    protected final FontPeer getFontPeer( String name, int style )
    {
        // No font peer is supplied; fonts are handled through getFontMetrics above instead.
        return null;
    }

    protected final EventQueue getSystemEventQueueImpl()
    {
        // No event queue is supplied either, in line with the absent peers.
        return null;
    }
}
