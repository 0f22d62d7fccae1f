/*
 * Builds the Echo2 style sheet for the web GUI. Optional external style definitions are loaded
 * first. Fixed styles are then registered for common labels, standard components, the page
 * template, login, start page, configuration manager and repository browser, and
 * AdHocStyle.applyAll receives the finished sheet last. Every registration goes through the
 * overridden addStyle, which copies onto the incoming style any property already stored for the
 * same component class and style name, and drops properties marked "UNSET". Because the external
 * sheet is added before the built-in styles, its values take precedence over them. The overridden
 * getStyle lets a null style name fall back to the styles registered under the empty name, where
 * all component defaults are kept.
 */
package com.inet.remote.gui.style;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.echo2.InetBorderPane;
import com.inet.report.BaseUtils;

import echopointng.BorderEx;
import echopointng.ButtonEx;
import echopointng.ComboBox;
import echopointng.ContainerEx;
import echopointng.DropDown;
import echopointng.LabelEx;
import echopointng.MenuItem;
import echopointng.TableEx;
import echopointng.Tree;
import echopointng.table.SortableTable;

import java.io.InputStream;
import java.util.Iterator;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ListBox;
import nextapp.echo2.app.MutableStyle;
import nextapp.echo2.app.MutableStyleSheet;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.componentxml.ComponentXmlException;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.extras.app.TabPane;

/**
 * A MutableStyleSheet whose contents are fixed in the constructor. No two built-in registrations
 * share both a component class and a style name, so the merge in addStyle only matters when the
 * external sheet or an earlier caller already holds an entry for the same pair. The public colors
 * and DEFAULT_FONT are reused across the builder methods so that tables, buttons and tabs share
 * one palette.
 */
public class ApplicationStyleSheet extends MutableStyleSheet {

    private static final long serialVersionUID = 8354740815154811254L;

    /**
     * Main color of the application.
     */
    public static final Color PrimaryColor = new Color( 81, 100, 146 );
    /**
     * Lightened color of the main color.
     */
    public static final Color LightBackgroundColor = new Color( 237, 238, 242 );
    /**
     * A gray background color.
     */
    public static final Color GrayBackgroundColor = new Color( 199, 207, 213 );
    /**
     * A light red color.
     */
    public static final Color LightRedColor = new Color( 255, 179, 179 );
    /**
     * An orange color.
     */
    public static final Color OrangeColor = new Color( 222, 125, 51 );
    /**
     * A color for hover of components
     */
    public static final Color HoverBackgroundColor = new Color( 230, 230, 240 );
    /**
     * The default font.
     */
    public static final Font DEFAULT_FONT = new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) );
    /**
     * The minimum spacing between a label/header/whatever and the components that
     * belong to this label/header/whatever.
     */
    public static final int MINIMUM_HELPSPACING = 10;

    /**
     * Creates a new instance of ApplicationStyleSheet.
     *
     * @param is optional {@link InputStream} to a second external StyleSheet.
     */
    public ApplicationStyleSheet( InputStream is ) {
        // A null stream is allowed and skips only the external sheet; all built-in styles below
        // are still registered, so the application is fully styled without any external file.
        if( is != null ) {
            try {
                // Loading uses the updateable class loader so that classes named in the external
                // XML can be resolved. The result is cast to MutableStyleSheet and added before
                // any built-in style exists, which is what lets the later addStyle merges give its
                // values priority.
                addStyleSheet( (MutableStyleSheet)StyleSheetLoader.load( is, BaseUtils.getUpdateableClassLoader() ) );
            } catch( ComponentXmlException e ) {
                // Only a ComponentXmlException is caught here. On a parse failure the error and
                // its stack trace are logged only when error logging is enabled, and construction
                // then goes on with the built-in styles alone. Any other exception thrown while
                // loading leaves the constructor.
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Could not load external stylesheet file." );
                    BaseUtils.error( e );
                }
            }
        }
        // common
        addLabelStyles();
        // components
        addDefaultStyles();
        // template
        addTemplateStyles();
        // login
        addLoginStyles();
        // start
        addStartStyles();
        // Config-Manager
        addConfigManagerStyles();
        // Repository-Browser
        addRepositoryBrowserStyles();

        // apply adhoc styles
        AdHocStyle.applyAll( this );
    }

    /**
     * Merges instead of replacing. When a style already exists for this class and name, each of
     * its String-named properties is copied onto the new MutableStyle, overwriting the new value,
     * and the combined style is stored. Example: if the external sheet set the Button ""
     * foreground to red, the built-in Button "" style keeps its own border and insets but is
     * stored with the red foreground.
     */
    @Override
    public void addStyle( Class componentClass, String styleName, Style style ) {
        // This calls the overridden getStyle, so a null styleName also finds an entry stored under
        // the empty name and merges with it.
        Style s = getStyle( componentClass, styleName );
        // Both conditions are required. If nothing is stored yet, or the incoming style is not
        // mutable, the style is handed to the parent class unchanged and no earlier values are
        // carried over.
        if( s != null && style instanceof MutableStyle ) {
            MutableStyle ms = (MutableStyle)style;
            // The iteration runs over the already-stored style, not the new one, so properties
            // that only the new style defines are left as they are unless the stored style also
            // names them.
            Iterator<Object> names = s.getPropertyNames();
            while( names.hasNext() ) {
                Object name = names.next();
                // Property names that are not Strings are skipped, so such entries of the stored
                // style do not reach the merged result.
                if( name instanceof String ) {
                    String nameStr = (String)name;
                    Object value = s.getProperty( nameStr );
                    // The literal string "UNSET" works as a removal marker. An external sheet that
                    // sets, for example, "border" to "UNSET" for Button "" causes the built-in
                    // one-pixel dark gray border to be removed instead of copied, leaving that
                    // property undefined in the merged style.
                    if( "UNSET".equals( value ) ) {
                        ms.removeProperty( nameStr );
                    } else {
                        // The stored value wins over the value in the incoming style; this is the
                        // step that gives earlier registrations precedence over later ones.
                        ms.setProperty( nameStr, value );
                    }
                }
            }
            // ms is the caller's own MutableStyle object, changed in place. Any other name
            // registered with that same object therefore sees the merged values too.
            super.addStyle( componentClass, styleName, ms );
        } else {
            super.addStyle( componentClass, styleName, style );
        }
    }

    /**
     * Adds one fallback to the parent lookup, so components with no style name pick up the
     * defaults registered under "" in addDefaultStyles.
     */
    @Override
    public Style getStyle( Class componentClass, String styleName ) {
        Style style = super.getStyle( componentClass, styleName );
        // The fallback applies only when the plain lookup found nothing and the caller passed
        // null. A non-null name that misses, such as "heading4", still returns null instead of the
        // default style.
        if( style == null && styleName == null ) {
            // Example: getStyle(Label.class, null) misses and retries with "", returning the Label
            // default with foreground (50, 50, 50) and DEFAULT_FONT.
            style = super.getStyle( componentClass, "" );
        }
        // May still be null when neither a named entry nor an empty-name entry exists for the
        // class.
        return style;
    }

    /**
     * Set the default styles for all components.
     */
    private void addDefaultStyles() {
        // Registers the base look of each component type. Most entries use the empty style name so
        // that getStyle finds them for components without a name. The remaining entries are named
        // styles for the server file chooser table and for tab buttons.
        MutableStyle style;

        // Label with empty styleName
        style = new MutableStyle();
        // The same dark gray (50, 50, 50) is also used for LabelEx, Tree and the template
        // description-heading Column, so text color stays uniform across these component types.
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        style.setProperty( Label.PROPERTY_FONT, DEFAULT_FONT );
        // The empty name, not null, is the key for defaults; getStyle maps null lookups onto it.
        addStyle( Label.class, "", style );
        // Labels with empty styleName
        style = new MutableStyle();
        style.setProperty( LabelEx.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        // EchoPointNG components are styled partly by plain string keys. The key text has to match
        // the component's property name exactly for the value to take effect.
        style.setProperty( "disabledForeground", new Color( 150, 150, 150 ) );
        style.setProperty( LabelEx.PROPERTY_FONT, DEFAULT_FONT );
        addStyle( LabelEx.class, "", style );

        // Tree with empty styleName
        style = new MutableStyle();
        // Tree reuses the LabelEx key constants for foreground and font; only the string values of
        // these constants matter to the style map.
        style.setProperty( LabelEx.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        style.setProperty( "disabledForeground", new Color( 150, 150, 150 ) );
        // The Tree default also defines a disabled background, which the Label and LabelEx
        // defaults above do not.
        style.setProperty( "disabledBackground", Color.LIGHTGRAY );
        style.setProperty( LabelEx.PROPERTY_FONT, DEFAULT_FONT );
        addStyle( Tree.class, "", style );

        // TextComponent with empty styleName
        style = new MutableStyle();
        // Text components get a one-pixel solid dark gray border. When disabled they turn to light
        // gray background with dark gray text, matching the SelectField and ListBox defaults.
        style.setProperty( TextField.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( TextField.PROPERTY_DISABLED_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( TextField.PROPERTY_FONT, DEFAULT_FONT );
        style.setProperty( TextField.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        addStyle( TextComponent.class, "", style );
        // SelectField with empty styleName
        style = new MutableStyle();
        // Mirrors the text component default so that select fields line up visually with text
        // fields in forms.
        style.setProperty( SelectField.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( SelectField.PROPERTY_DISABLED_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( SelectField.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        style.setProperty( SelectField.PROPERTY_FONT, DEFAULT_FONT );
        addStyle( SelectField.class, "", style );
        // ComboBox with empty styleName
        style = new MutableStyle();
        style.setProperty( ComboBox.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( ComboBox.PROPERTY_BACKGROUND, Color.WHITE );
        style.setProperty( ComboBox.PROPERTY_FONT, DEFAULT_FONT );
        // Insets(0, 0, 0, 0) removes all inner padding of the combo box, while the white
        // background and border match the other input fields.
        style.setProperty( ComboBox.PROPERTY_INSETS, new Insets( 0, 0, 0, 0 ) );
        addStyle( ComboBox.class, "", style );
        // CheckBox with empty styleName
        style = new MutableStyle();
        style.setProperty( CheckBox.PROPERTY_FONT, DEFAULT_FONT );
        style.setProperty( CheckBox.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        addStyle( CheckBox.class, "", style );
        // Button with empty styleName
        style = new MutableStyle();
        // Default buttons swap their one-pixel border color by state: dark gray at rest, light
        // gray while pressed and PrimaryColor on rollover. The two enable flags below are needed
        // for the pressed and rollover borders to take effect.
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        // Line wrapping is off, so button captions stay on one line and widen the button instead.
        style.setProperty( Button.PROPERTY_LINE_WRAP, Boolean.FALSE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        // Insets(5, 2) means 5 pixels left and right and 2 pixels top and bottom.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        // The background image is loaded from the class path through StaticImageReference. The
        // same category_button.png backs tab buttons, config-manager buttons, expandable buttons
        // and the repository toolbar, giving them one common look.
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                         new StaticImageReference(
                                                                                                   "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, "", style );
        // TabPane
        style = new MutableStyle();
        // Inactive tabs get a tab_inakt_bg image over a white background, dark gray text and a
        // border of width 0; active tabs below get tab_akt_bg over PrimaryColor, black text and a
        // one-pixel PrimaryColor border.
        style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_BACKGROUND_IMAGE, new FillImage(
                                                                                          new StaticImageReference(
                                                                                                                    "/com/inet/remote/gui/template/images/tab_inakt_bg.png" ) ) );
        // Width 0 means this border is not drawn even though a color and solid style are given.
        style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_BORDER, new Border( 0, new Color( 190, 190, 200 ),
                                                                             Border.STYLE_SOLID ) );
        style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_BACKGROUND, Color.WHITE );
        style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_FOREGROUND, Color.DARKGRAY );
        style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_BACKGROUND_IMAGE, new FillImage(
                                                                                        new StaticImageReference(
                                                                                                                  "/com/inet/remote/gui/template/images/tab_akt_bg.png" ) ) );
        style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_BACKGROUND, PrimaryColor );
        style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_FOREGROUND, Color.BLACK );
        style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        addStyle( TabPane.class, "", style );

        // WindowPane
        style = new MutableStyle();
        // A FillImageBorder frames window panes with eight images. Its index decides the position
        // (0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6 bottom, 7
        // bottom-right), as the image file names show.
        FillImageBorder fib = new FillImageBorder();
        // Border and content insets are both 18 pixels, so content starts inside the image frame
        // instead of overlapping it.
        fib.setBorderInsets( new Insets( 18 ) );
        fib.setContentInsets( new Insets( 18 ) );
        // Indexes 0 to 2 fill the top row: left corner, stretch piece and right corner.
        fib.setFillImage( 0, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_TL.png" ) ) );
        fib.setFillImage( 1, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_T.png" ) ) );
        fib.setFillImage( 2, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_TR.png" ) ) );

        // The calls are not in index order; each image lands where its index says, not where the
        // call stands, so reordering these lines changes nothing.
        fib.setFillImage( 4, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_R.png" ) ) );

        // Bottom-right corner; bottom stretch and bottom-left follow at indexes 6 and 5.
        fib.setFillImage( 7, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_BR.png" ) ) );
        fib.setFillImage( 6, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_B.png" ) ) );
        fib.setFillImage( 5, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_BL.png" ) ) );

        // Index 3, the left edge, completes the eight positions.
        fib.setFillImage( 3, new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/window/border_L.png" ) ) );
        style.setProperty( WindowPane.PROPERTY_BORDER, fib );
        // The window body color (236, 236, 242) is set directly here instead of reusing
        // LightBackgroundColor.
        style.setProperty( WindowPane.PROPERTY_BACKGROUND, new Color( 236, 236, 242 ) );
        // The title bar uses border_C.png as a fill image so it blends with the surrounding frame
        // images.
        style.setProperty( WindowPane.PROPERTY_TITLE_BACKGROUND_IMAGE, new FillImage( new StaticImageReference(
                                                                                                               "/com/inet/remote/gui/template/images/window/border_C.png" ) ) );
        // The 11 pt bold white title text sits on the border_C image set just above.
        style.setProperty( WindowPane.PROPERTY_TITLE_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 11, Extent.PT ) ) );
        style.setProperty( WindowPane.PROPERTY_TITLE_FOREGROUND, Color.WHITE );
        // A raw key read by the WindowPane web peer; the true value is autoboxed to Boolean.
        style.setProperty( "nextapp.echo2.webcontainer.syncpeer.WindowPanePeer.ieAlphaRenderBorder", true );
        addStyle( WindowPane.class, "", style );

        // Local constant holding the style name; a component must set exactly this name to receive
        // the table style below.
        final String STYLENAME = "serverfilechooser";
        style = new MutableStyle();
        // TableEx is configured through string keys. Rollover and selection have to be enabled for
        // the hover and PrimaryColor selection colors to show.
        style.setProperty( "background", Color.WHITE );
        style.setProperty( "width", new Extent( 100, Extent.PERCENT ) );
        // Insets(3, 1) gives table cells 3 pixels horizontal and 1 pixel vertical padding; the
        // border has width 0 and STYLE_NONE, so no table border is drawn.
        style.setProperty( "insets", new Insets( 3, 1 ) );
        style.setProperty( "border", new Border( 0, PrimaryColor, Border.STYLE_NONE ) );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "selectionEnabled", Boolean.TRUE );
        style.setProperty( "rolloverBackground", HoverBackgroundColor );
        style.setProperty( "selectionBackground", PrimaryColor );
        style.setProperty( "selectionForeground", Color.WHITE );
        // Registered under the named style, so plain TableEx components without this name are not
        // affected.
        addStyle( TableEx.class, STYLENAME, style );

        // upload select
        style = new MutableStyle();
        // Upload selectors get the light application background so they blend into panes using
        // LightBackgroundColor.
        style.setProperty( UploadSelect.PROPERTY_BACKGROUND, LightBackgroundColor );
        addStyle( UploadSelect.class, "", style );

        // list boxes
        style = new MutableStyle();
        // List boxes follow the input-field scheme: white with black text when enabled, light gray
        // with dark gray text when disabled.
        style.setProperty( ListBox.PROPERTY_BACKGROUND, Color.WHITE );
        style.setProperty( ListBox.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( ListBox.PROPERTY_DISABLED_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( ListBox.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        addStyle( ListBox.class, "", style );

        // tabbedpane tabs
        final String STYLENAME_TABBEDPANETAB = "tabbedpane.tab";
        style = new MutableStyle();
        // Each side of the tab border is given separately. The third side is 2 pixels wide and the
        // others 1 pixel, and all four are white, so an unselected tab shows no colored edge.
        style.setProperty( "border", new BorderEx( new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID,
                                                   new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID,
                                                   new Extent( 2 ), Color.WHITE, Border.STYLE_SOLID,
                                                   new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID ) );
        // Pressed and rollover effects are turned off, so tab buttons look the same under the
        // mouse and only the selected style changes their look.
        style.setProperty( "pressedEnabled", Boolean.FALSE );
        style.setProperty( "rolloverEnabled", Boolean.FALSE );
        style.setProperty( "lineWrap", Boolean.FALSE );
        style.setProperty( "disabledForeground", Color.LIGHTGRAY );
        // The unselected style sets a dark gray foreground; the selected style below leaves the
        // foreground unset.
        style.setProperty( "foreground", Color.DARKGRAY );
        style.setProperty( "insets", new Insets( 5, 2 ) );
        style.setProperty( "textAlignment", Alignment.ALIGN_CENTER );
        style.setProperty( "backgroundImage", new FillImage(
                                                             new StaticImageReference(
                                                                                       "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        // Registered for ButtonEx with a name, so plain Button components never get tab styling.
        addStyle( ButtonEx.class, STYLENAME_TABBEDPANETAB, style );

        // tabbedpane tabs selected
        final String STYLENAME_TABBEDPANETAB_SELECTED = "tabbedpane.tab.selected";
        style = new MutableStyle();
        // Identical to the unselected tab except that the 2-pixel third side is PrimaryColor and
        // no foreground is set. Switching a tab's style name between the two gives the selected
        // tab a colored edge.
        style.setProperty( "border", new BorderEx( new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID,
                                                   new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID,
                                                   new Extent( 2 ), PrimaryColor, Border.STYLE_SOLID,
                                                   new Extent( 1 ), Color.WHITE, Border.STYLE_SOLID ) );
        style.setProperty( "pressedEnabled", Boolean.FALSE );
        style.setProperty( "rolloverEnabled", Boolean.FALSE );
        style.setProperty( "lineWrap", Boolean.FALSE );
        style.setProperty( "disabledForeground", Color.LIGHTGRAY );
        style.setProperty( "insets", new Insets( 5, 2 ) );
        style.setProperty( "textAlignment", Alignment.ALIGN_CENTER );
        style.setProperty( "backgroundImage", new FillImage(
                                                             new StaticImageReference(
                                                                                       "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        // The selected variant has its own name, so a caller marks a tab as selected by switching
        // its style name.
        addStyle( ButtonEx.class, STYLENAME_TABBEDPANETAB_SELECTED, style );

    }

    /**
     * Sets the default styles for all labels.
     */
    private void addLabelStyles() {
        // Registers named text styles, mainly for Label, and a few named styles for containers,
        // grids and trees. Unlike the defaults, all of these take effect only when a component
        // sets the matching style name.
        MutableStyle style = null;

        // heading 1
        style = new MutableStyle();
        // Heading sizes go down from 16 pt to 12 pt to 11 pt, all bold Arial, against the 10 pt
        // body size of DEFAULT_FONT.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 16, Extent.PT ) ) );
        addStyle( Label.class, "heading1", style );
        // heading 2
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 12, Extent.PT ) ) );
        addStyle( Label.class, "heading2", style );
        // heading 3
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 11, Extent.PT ) ) );
        addStyle( Label.class, "heading3", style );
        // monospace for small pieces
        style = new MutableStyle();
        // Monospace at the same 10 pt as the default font, so it can be mixed into normal text
        // lines.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.MONOSPACE, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "monospace", style );
        // plain
        style = new MutableStyle();
        // "plain" repeats DEFAULT_FONT's face, style and size but carries no foreground color, so
        // a plain label keeps whatever color applies otherwise.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "plain", style );
        // bold
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "bold", style );
        // italic:
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.ITALIC, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "italic", style );
        // bold-italic
        style = new MutableStyle();
        // The bold and italic flags are added together to ask for both styles at once.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD + Font.ITALIC, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "bold.italic", style );
        // small Text for less important text
        style = new MutableStyle();
        // 9 pt gray text (150, 150, 150); the "light.small.bold" style below uses the same color
        // in bold.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 150, 150, 150 ) );
        addStyle( Label.class, "light.small", style );
        // verysmall Text for highlighted text
        style = new MutableStyle();
        // This size is given in pixels, not points, unlike the other label sizes.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 12, Extent.PX ) ) );
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 175, 175, 175 ) );
        addStyle( Label.class, "highlight.verysmall", style );
        // small bold Text for less important text
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 9, Extent.PT ) ) );
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 150, 150, 150 ) );
        addStyle( Label.class, "light.small.bold", style );
        // code
        style = new MutableStyle();
        // Courier New at 8 pt is the smallest font in this sheet.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.COURIER_NEW, Font.PLAIN, new Extent( 8, Extent.PT ) ) );
        addStyle( Label.class, "code", style );

        // special styles for components
        style = new MutableStyle();
        // Registered for the Component base class under a plain "border" key, with the same
        // one-pixel dark gray border as input fields.
        style.setProperty( "border", new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        addStyle( Component.class, "bordered", style );
        // errormessages
        style = new MutableStyle();
        // Red foreground for error messages, also registered on Component.
        style.setProperty( Component.PROPERTY_FOREGROUND, Color.RED );
        addStyle( Component.class, "errormessage", style );

        // special style for componentes which lays in a tabpane
        style = new MutableStyle();
        // Content panes in a tab pane get LightBackgroundColor, which matches the UploadSelect
        // default and the repository property panes.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, LightBackgroundColor );
        addStyle( ContentPane.class, "tabpane", style );
        style = new MutableStyle();
        // The disabled variant of the tab pane container uses light gray, following the disabled
        // scheme used for inputs.
        style.setProperty( ContainerEx.PROPERTY_BACKGROUND, Color.LIGHTGRAY );
        addStyle( ContainerEx.class, "tabpane.disabled", style );
        style = new MutableStyle();
        // Insets(1) pads all four sides by one pixel. The enabled wrapper grid has a white
        // background with a black border; the disabled one below uses the light background with a
        // light gray border.
        style.setProperty( Grid.PROPERTY_INSETS, new Insets( 1 ) );
        style.setProperty( Grid.PROPERTY_BACKGROUND, Color.WHITE );
        style.setProperty( Grid.PROPERTY_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        addStyle( Grid.class, "tablewrapper.grid", style );
        style = new MutableStyle();
        style.setProperty( Grid.PROPERTY_INSETS, new Insets( 1 ) );
        style.setProperty( Grid.PROPERTY_BACKGROUND, LightBackgroundColor );
        style.setProperty( Grid.PROPERTY_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        addStyle( Grid.class, "tablewrapper.gridDisabled", style );

        // disabled styles
        style = new MutableStyle();
        // Disabled trees get light gray background and dark gray text, the same pair used by
        // disabled grids and list boxes.
        style.setProperty( Tree.PROPERTY_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( Tree.PROPERTY_FOREGROUND, Color.DARKGRAY );
        addStyle( Tree.class, "tree.disabled", style );

    }

    /**
     * Template styles.
     */
    private void addTemplateStyles() {
        // general
        MutableStyle style = null;
        // background left highlight
        style = new MutableStyle();
        // The left and right header highlights differ only in their background image file.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                                 new StaticImageReference(
                                                                                                           "/com/inet/remote/gui/template/images/header-right-bg.png" ) ) );
        addStyle( ContentPane.class, "template.headerHighlightLeft", style );
        // background right highlight
        style = new MutableStyle();
        style.setProperty( ContentPane.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                                 new StaticImageReference(
                                                                                                           "/com/inet/remote/gui/template/images/header-right-right-bg.png" ) ) );
        addStyle( ContentPane.class, "template.headerHighlightRight", style );

        // header highlight right with Splitpane
        style = new MutableStyle();
        // A separator of width 0 that cannot be resized makes a fixed, invisible split 300 pixels
        // from the start; the center variant below splits at 150 pixels.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 300, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 0, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.FALSE );
        addStyle( SplitPane.class, "template.headerHighlightRight", style );
        // header highlight center with Splitpane
        style = new MutableStyle();
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 150, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 0, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.FALSE );
        addStyle( SplitPane.class, "template.headerHighlightCenter", style );

        // top background
        style = new MutableStyle();
        // The header pane gets header-bg.png and zero insets, so its children start at the pane
        // edge.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND_IMAGE,
                           new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/header-bg.png" ) ) );
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 0 ) );
        addStyle( ContentPane.class, "template.header", style );
        // top headline splitpane
        style = new MutableStyle();
        // Only the separator position is set for the header split pane, 110 pixels; width and
        // resizability keep their other values.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 110, Extent.PX ) );
        addStyle( SplitPane.class, "template.header", style );

        // top headline
        style = new MutableStyle();
        // 14 pt bold Arial, larger than heading2 and smaller than heading1.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 14, Extent.PT ) ) );
        addStyle( Label.class, "template.header", style );

        // description
        style = new MutableStyle();
        // Insets(10, 0) gives 10 pixels left and right and none above or below.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 10, 0 ) );
        addStyle( ContentPane.class, "template.description", style );

        // column for description in content
        style = new MutableStyle();
        // A visible 2-pixel separator that the user can drag, unlike the fixed header splits.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 2, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.TRUE );
        addStyle( SplitPane.class, "template.description", style );

        // column heading for description in content
        style = new MutableStyle();
        // The heading split is fixed and invisible, so the heading row cannot be resized on its
        // own.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 0, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.FALSE );
        addStyle( SplitPane.class, "template.descriptionHeading", style );

        // columns heading for description in content
        style = new MutableStyle();
        // Insets(10, 0, 10, 5) means left 10, top 0, right 10, bottom 5 pixels.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 10, 0, 10, 5 ) );
        addStyle( ContentPane.class, "template.descriptionHeading", style );
        // headinglabel
        style = new MutableStyle();
        // The heading column takes the same gray and DEFAULT_FONT as the Label default, so child
        // labels without their own style match it.
        style.setProperty( Column.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        style.setProperty( Column.PROPERTY_FONT, DEFAULT_FONT );
        addStyle( Column.class, "template.descriptionHeading", style );

        // main content
        style = new MutableStyle();
        // Main content insets are left 10, top 10, right 15 and bottom 10 pixels.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 10, 10, 15, 10 ) );
        addStyle( ContentPane.class, "template.content", style );

        // spacing
        style = new MutableStyle();
        // Spacing insets are left 5, top 0, right 5 and bottom 5 pixels.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 5, 0, 5, 5 ) );
        addStyle( ContentPane.class, "template.spacing", style );

        // help button
        style = new MutableStyle();
        // Icons are set as a plain image reference, not a FillImage, because the property is an
        // icon rather than a background. The home and logout buttons differ only in their image
        // file.
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference( "/com/inet/remote/gui/template/images/help_24.gif" ) );
        addStyle( Button.class, "template.button.help", style );
        // home button
        style = new MutableStyle();
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference( "/com/inet/remote/gui/template/images/home_24.gif" ) );
        addStyle( Button.class, "template.button.home", style );
        // logout button
        style = new MutableStyle();
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference(
                                                                           "/com/inet/remote/gui/template/images/logout_24.gif" ) );
        addStyle( Button.class, "template.button.logout", style );

        // background which is visible on right and bottom of the HelpWindow
        style = new MutableStyle();
        // Insets(0, 1, 0, 0) leaves a one-pixel strip on the top side, through which the light
        // gray background shows.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 0, 1, 0, 0 ) );
        addStyle( ContentPane.class, "template.closeHelp.outer", style );

        // the white background which is behind a HelpWindow
        style = new MutableStyle();
        // The inner pane is white, so the one-pixel gap set by the outer pane's insets shows as a
        // light gray line.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, Color.WHITE );
        addStyle( ContentPane.class, "template.closeHelp.inner", style );

        // link-like close help button, underlined on rollover
        style = new MutableStyle();
        // The normal, pressed and rollover borders are the same white border with style value 0,
        // so they never change. Only the font changes on rollover, to underlined Arial, which
        // gives the button its link look.
        style.setProperty( Button.PROPERTY_BACKGROUND, null );
        style.setProperty( Button.PROPERTY_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        // Blue (0, 65, 183) text, the same value used by the config-manager help button.
        style.setProperty( Button.PROPERTY_FOREGROUND, new Color( 0, 65, 183 ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_FONT, new Font( Font.ARIAL, Font.UNDERLINE, new Extent( 10, Extent.PT ) ) );

        addStyle( Button.class, "template.closeHelp", style );

    }

    /**
     * Login module styles.
     */
    private void addLoginStyles() {
        // Login styles rely on named entries only; a component must set "login.maincontainer" or
        // "login.logo" to receive them.
        MutableStyle style = null;

        style = new MutableStyle();
        // ContainerEx takes its background image through the plain "backgroundImage" key.
        style.setProperty( "backgroundImage", new FillImage(
                                                             new StaticImageReference(
                                                                                       "/com/inet/remote/gui/template/images/centerbg.jpg" ) ) );
        addStyle( ContainerEx.class, "login.maincontainer", style );

        style = new MutableStyle();
        // The logo is shown as a label icon, so the label needs no text for the image to appear.
        style.setProperty( Label.PROPERTY_ICON, new StaticImageReference(
                                                                          "/com/inet/remote/gui/template/images/i-net-logo.png" ) );
        addStyle( Label.class, "login.logo", style );
    }

    /**
     * start module styles.
     */
    private void addStartStyles() {
        MutableStyle style = null;

        // Same background image and logo as the login page, under "start." names, so each page can
        // be restyled on its own.
        style = new MutableStyle();
        style.setProperty( "backgroundImage", new FillImage(
                                                             new StaticImageReference(
                                                                                       "/com/inet/remote/gui/template/images/centerbg.jpg" ) ) );
        addStyle( ContainerEx.class, "start.maincontainer", style );

        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_ICON, new StaticImageReference(
                                                                          "/com/inet/remote/gui/template/images/i-net-logo.png" ) );
        addStyle( Label.class, "start.logo", style );

        // border for the module select area
        FillImageBorder fib = new FillImageBorder();
        // The module selection border is built like the window border: 18-pixel border and content
        // insets, with each image placed by its index rather than by call order.
        fib.setBorderInsets( new Insets( 18 ) );
        fib.setContentInsets( new Insets( 18 ) );
        // Indexes 0 to 2 are the top row: top-left corner, top edge and top-right corner.
        fib.setFillImage( 0, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_TL.png" ) ) );
        fib.setFillImage( 1, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_T.png" ) ) );
        fib.setFillImage( 2, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_TR.png" ) ) );
        // Index 4 is the right edge; indexes 7, 6 and 5 below fill the bottom row from right to
        // left.
        fib.setFillImage( 4, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_R.png" ) ) );
        fib.setFillImage( 7, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_BR.png" ) ) );
        fib.setFillImage( 6, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_B.png" ) ) );
        fib.setFillImage( 5, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_BL.png" ) ) );
        // Index 3, the left edge, is set last and completes the eight positions.
        fib.setFillImage( 3, new FillImage( new StaticImageReference(
                                                                      "/com/inet/remote/gui/template/images/start/SelectionContainer_L.png" ) ) );
        style = new MutableStyle();
        // The FillImageBorder is stored under the plain "border" key and applied to the custom
        // InetBorderPane type.
        style.setProperty( "border", fib );
        addStyle( InetBorderPane.class, "start.moduleselect", style );

        style = new MutableStyle();
        // The ContainerEx with the same name gets a stretched height, a scroll bar policy value of
        // 1 and the center image, filling the area inside the image border.
        style.setProperty( "heightStretched", Boolean.TRUE );
        style.setProperty( "scrollBarPolicy", 1 );
        // backgroundimage as tile to enlarge it
        style.setProperty( "backgroundImage", new FillImage(
                                                             new StaticImageReference(
                                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_C.png" ) ) );
        addStyle( ContainerEx.class, "start.moduleselect", style );

        // buttons to navigate thru the navigation buttons:
        style = new MutableStyle();
        // Previous and next arrows are narrow (20 by 105 pixels) with no insets, and their content
        // is centered both ways.
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 105 ) );
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 20 ) );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0 ) );
        style.setProperty( Button.PROPERTY_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_CENTER );
        // The same MutableStyle object is registered under two names. If addStyle merges an
        // external override into it for either name, the change is seen under both names.
        addStyle( Button.class, "start.prevbutton", style );
        addStyle( Button.class, "start.nextbutton", style );

        // navigation button style
        style = new MutableStyle();
        // Module buttons use 14 px Arial with the text centered under the icon.
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 14, Extent.PX ) ) );
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
        style.setProperty( Button.PROPERTY_ALIGNMENT, Alignment.ALIGN_CENTER );
        // The icon-to-text margin of 2 pixels sets the gap between the icon and the caption below
        // it.
        style.setProperty( Button.PROPERTY_ICON_TEXT_MARGIN, new Extent( 2 ) );// top-margin of text
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( new Extent( 0 ), new Extent( 2 ) ) );
        // Module buttons are 110 by 106 pixels, slightly taller than the 105-pixel arrow buttons
        // beside them.
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 106 ) );
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 110 ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        // On rollover the text turns light blue (180, 200, 230), and the background image swaps to
        // the rollover picture set below.
        style.setProperty( Button.PROPERTY_ROLLOVER_FOREGROUND, new Color( 180, 200, 230 ) );
        // The image is offset 5 pixels horizontally and 0 vertically, and is drawn once without
        // repeating.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                                 new StaticImageReference(
                                                                                                           "/com/inet/remote/gui/template/images/start/button.gif" ),
                                                                                 new Extent( 5 ), new Extent( 0 ),
                                                                                 FillImage.NO_REPEAT ) );
        // The rollover image uses the same 5 and 0 offsets and no repeat, so swapping images on
        // hover does not shift the picture.
        style.setProperty( Button.PROPERTY_ROLLOVER_BACKGROUND_IMAGE, new FillImage(
                                                                                     new StaticImageReference(
                                                                                                               "/com/inet/remote/gui/template/images/start/button_rollover.gif" ),
                                                                                     new Extent( 5 ),
                                                                                     new Extent( 0 ),
                                                                                     FillImage.NO_REPEAT ) );
        // Registered for plain Button, so a module button must carry the "start.modulebutton" name
        // to get this look.
        addStyle( Button.class, "start.modulebutton", style );

    }

    /**
     * Config-Manager styles
     */
    private void addConfigManagerStyles() {
        // Config-manager styles; all are named entries used by the configuration views.
        MutableStyle style = null;

        // for use for the whole subheader
        style = new MutableStyle();
        // Extent(75) is in pixels, so the subtitle split sits 75 pixels from its start.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 75 ) );
        addStyle( SplitPane.class, "configmanager.subtitle", style );
        // contentpane subheader in config-manager views

        style = new MutableStyle();
        // Insets(0, 0, 0, 5) add 5 pixels only at the bottom.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 0, 0, 0, 5 ) );
        addStyle( ContentPane.class, "configmanager.subtitle", style );

        // label for name of active configuration
        style = new MutableStyle();

        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "configmanager.activeconfig", style );

        // scope table style
        style = new MutableStyle();
        // The scope table uses SortableTable constants while the TableEx styles below use string
        // keys; both set white background, full width, and hover and selection colors from the
        // shared palette.
        style.setProperty( SortableTable.PROPERTY_BACKGROUND, Color.WHITE );
        style.setProperty( SortableTable.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );
        style.setProperty( SortableTable.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( SortableTable.PROPERTY_SELECTION_ENABLED, Boolean.TRUE );
        style.setProperty( SortableTable.PROPERTY_ROLLOVER_BACKGROUND, HoverBackgroundColor );
        style.setProperty( SortableTable.PROPERTY_SELECTION_BACKGROUND, PrimaryColor );
        style.setProperty( SortableTable.PROPERTY_SELECTION_FOREGROUND, Color.WHITE );
        addStyle( SortableTable.class, "configmanager.scopetable", style );

        // configuration table style
        style = new MutableStyle();
        // Same values as the server file chooser table, minus its insets and border entries.
        style.setProperty( "background", Color.WHITE );
        style.setProperty( "width", new Extent( 100, Extent.PERCENT ) );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "selectionEnabled", Boolean.TRUE );
        style.setProperty( "rolloverBackground", HoverBackgroundColor );
        style.setProperty( "selectionBackground", PrimaryColor );
        style.setProperty( "selectionForeground", Color.WHITE );
        addStyle( TableEx.class, "configmanager.repository", style );

        // configuration table style for disabled style
        style = new MutableStyle();
        // The disabled repository table keeps rollover and selection enabled, but switches to a
        // light gray background with dark gray text.
        style.setProperty( "background", Color.LIGHTGRAY );
        style.setProperty( "foreground", Color.DARKGRAY );
        style.setProperty( "width", new Extent( 100, Extent.PERCENT ) );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "selectionEnabled", Boolean.TRUE );
        style.setProperty( "rolloverBackground", HoverBackgroundColor );
        style.setProperty( "selectionBackground", PrimaryColor );
        style.setProperty( "selectionForeground", Color.WHITE );
        addStyle( TableEx.class, "configmanager.repository.disabled", style );

        // button in a conf-manager category
        style = new MutableStyle();
        // The category button copies the Button default's border states and insets, and adds a
        // black foreground.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                            new StaticImageReference(
                                                                                                      "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, "configmanager.catbutton", style );

        // selected category button in a conf-manager category
        style = new MutableStyle();
        // The selected category button differs in white text, a black resting border and the
        // active background image, so switching the style name marks the current category.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.WHITE );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE,
                           new FillImage( new StaticImageReference(
                                                                    "/com/inet/remote/gui/template/images/category_button_active.png" ) ) );
        addStyle( Button.class, "configmanager.catbuttonselected", style );

        // label for groups in conf-manager view
        style = new MutableStyle();
        // The same name is registered for Label and LabelEx as separate entries: Label gets the
        // bold font and LabelEx gets the groupline background image.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "configmanager.edit.group", style );

        style = new MutableStyle();
        style.setProperty( "backgroundImage",
                           new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/groupline.gif" ) ) );
        addStyle( LabelEx.class, "configmanager.edit.group", style );

        // link-like help button, underlined on rollover
        style = new MutableStyle();
        // Repeats the template close-help link styling: fixed white borders and blue text,
        // underlined only on rollover.
        style.setProperty( Button.PROPERTY_BACKGROUND, null );
        style.setProperty( Button.PROPERTY_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( new Extent( 1 ), Color.WHITE, 0 ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        style.setProperty( Button.PROPERTY_FOREGROUND, new Color( 0, 65, 183 ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_FONT, new Font( Font.ARIAL, Font.UNDERLINE, new Extent( 10, Extent.PT ) ) );

        addStyle( Button.class, "configmanager.needhelp", style );

    }

    /**
     * Repositorybrowser styles.
     */
    private void addRepositoryBrowserStyles() {
        // Repository-browser styles for the preview grid, the detail table, property editors, the
        // toolbar, the search bar and drop-down menus.
        MutableStyle style = null;

        // the preview button
        style = new MutableStyle();
        // The 2-pixel border has the same gray as the button background, so it stays invisible
        // until rollover turns it PrimaryColor or a press turns it light gray.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( Button.PROPERTY_BACKGROUND, GrayBackgroundColor );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 2, GrayBackgroundColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 2, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 2, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, true );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 0 ) );
        style.setProperty( Button.PROPERTY_LINE_WRAP, true );
        // Each preview is 120 by 129 pixels with no insets and wrapping captions.
        // Alignment(CENTER, BOTTOM) places icon and caption at the bottom center.
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 120 ) );
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 129 ) );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
        style.setProperty( Button.PROPERTY_ALIGNMENT, new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
        addStyle( Button.class, "repositorybrowser.previewView", style );

        // the spacer border for the preview button
        style = new MutableStyle();
        // The spacer grid has the same 120 by 129 size and 2-pixel gray border as a preview
        // button, so it takes up exactly one button's footprint.
        style.setProperty( Grid.PROPERTY_BORDER, new Border( 2, GrayBackgroundColor, Border.STYLE_SOLID ) );
        style.setProperty( Grid.PROPERTY_WIDTH, new Extent( 120 ) );
        style.setProperty( Grid.PROPERTY_HEIGHT, new Extent( 129 ) );
        addStyle( Grid.class, "repositorybrowser.previewView.spacer", style );

        // the preview button selected
        style = new MutableStyle();
        // The selected preview differs in white text, a PrimaryColor resting border and a black
        // rollover border; size and alignment match the normal preview.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.WHITE );
        style.setProperty( Button.PROPERTY_BACKGROUND, GrayBackgroundColor );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 2, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 2, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 2, Color.BLACK, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, true );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 0 ) );
        style.setProperty( Button.PROPERTY_LINE_WRAP, true );
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 120 ) );
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 129 ) );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
        style.setProperty( Button.PROPERTY_ALIGNMENT, new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
        addStyle( Button.class, "repositorybrowser.previewViewSelected", style );

        // the container for preview buttons
        style = new MutableStyle();
        // The surrounding pane uses the same gray as the buttons, so the invisible button borders
        // blend in.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, GrayBackgroundColor );
        addStyle( ContentPane.class, "repositorybrowser.previewView", style );

        // the grid for preview buttons
        style = new MutableStyle();
        // Grid size 5, full width and Insets(0, 5), which is 0 pixels horizontal and 5 pixels
        // vertical padding.
        style.setProperty( Grid.PROPERTY_BACKGROUND, GrayBackgroundColor );
        style.setProperty( Grid.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );
        style.setProperty( Grid.PROPERTY_SIZE, 5 );
        style.setProperty( Grid.PROPERTY_INSETS, new Insets( 0, 5 ) );
        addStyle( Grid.class, "repositorybrowser.previewView", style );

        // enabled grid background white
        style = new MutableStyle();
        // The enabled and disabled pane grids switch between white and light gray; only the
        // disabled one sets a foreground, in dark gray.
        style.setProperty( Grid.PROPERTY_BACKGROUND, Color.WHITE );
        addStyle( Grid.class, "pane.enabled", style );

        // disabled grid background gray
        style = new MutableStyle();
        style.setProperty( Grid.PROPERTY_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( Grid.PROPERTY_FOREGROUND, Color.DARKGRAY );
        addStyle( Grid.class, "pane.disabled", style );

        // table style
        style = new MutableStyle();
        // The detail table fills its parent (100% width and height), uses the light background and
        // zero insets, and gets light gray header and footer rows.
        style.setProperty( "background", LightBackgroundColor );
        style.setProperty( "border", new Border( 0, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( "width", new Extent( 100, Extent.PERCENT ) );
        style.setProperty( "height", new Extent( 100, Extent.PERCENT ) );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "selectionEnabled", Boolean.TRUE );
        style.setProperty( "rolloverBackground", HoverBackgroundColor );
        style.setProperty( "selectionBackground", PrimaryColor );
        style.setProperty( "selectionForeground", Color.WHITE );
        style.setProperty( "headerBackground", Color.LIGHTGRAY );
        style.setProperty( "footerBackground", Color.LIGHTGRAY );
        style.setProperty( "insets", new Insets( 0 ) );
        addStyle( SortableTable.class, "repositorybrowser.detailView", style );

        // TextField for properties
        style = new MutableStyle();
        // Property text fields sit flat on the light background with a border of width 0, so they
        // read as text rather than input boxes.
        style.setProperty( TextField.PROPERTY_BACKGROUND, LightBackgroundColor );
        style.setProperty( TextField.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( TextField.PROPERTY_BORDER, new Border( 0, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        addStyle( TextField.class, "repositorybrowser.properties", style );

        // TextArea for properties
        style = new MutableStyle();
        // The text area gets the same light background and black text as the text field above.
        style.setProperty( TextArea.PROPERTY_BACKGROUND, LightBackgroundColor );
        style.setProperty( TextArea.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( TextArea.PROPERTY_BORDER, new Border( 0, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( TextArea.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        addStyle( TextArea.class, "repositorybrowser.properties", style );

        // ContentPane for properties
        style = new MutableStyle();
        // The property pane background matches its text fields and text area, so they merge
        // visually.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, LightBackgroundColor );

        addStyle( ContentPane.class, "repositorybrowser.properties", style );

        // expandable button open
        style = new MutableStyle();
        // The open and closed expandable buttons differ only in their icon (navi_down when open,
        // navi_right when closed), so switching style names flips the arrow.
        style.setProperty( Button.PROPERTY_BACKGROUND, LightBackgroundColor );
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference(
                                                                           "/com/inet/remote/gui/template/images/navi_down.gif" ) );
        // Insets(5, 3) are 5 pixels horizontal and 3 vertical, with a one-pixel white border over
        // the category button image.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 3 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.WHITE, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                            new StaticImageReference(
                                                                                                      "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, "repositorybrowser.expandableButtonOpen", style );

        // expandable button closed
        style = new MutableStyle();
        style.setProperty( Button.PROPERTY_BACKGROUND, LightBackgroundColor );
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference(
                                                                           "/com/inet/remote/gui/template/images/navi_right.gif" ) );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 3 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.WHITE, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                            new StaticImageReference(
                                                                                                      "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, "repositorybrowser.expandableButtonClosed", style );

        // toolbar
        style = new MutableStyle();
        // The toolbar pane uses the category button image as its background, so the toolbar
        // buttons on it look continuous with it.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND_IMAGE, new FillImage(
                                                                                 new StaticImageReference(
                                                                                                           "/com/inet/remote/gui/template/images/category_button.png" ) ) );

        addStyle( ContentPane.class, "repositorybrowser.toolbar", style );

        style = new MutableStyle();
        // The resting border color (203, 210, 216) is reused for the split pane separator and the
        // search and drop-down borders, giving the repository browser one outline color.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        // Toolbar buttons use 9 pt Arial, the same size as the drop-down and its entries.
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        addStyle( Button.class, "repositorybrowser.toolbar", style );

        // splitpane separator
        style = new MutableStyle();
        // Only the separator color is set here; position and width keep their other values.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_COLOR, new Color( 203, 210, 216 ) );
        addStyle( SplitPane.class, "repositorybrowser.splitpane", style );

        // expandable button search closed
        style = new MutableStyle();
        // Insets(0, 2, 8, 2) mean left 0, top 2, right 8 and bottom 2. The zero-width border and
        // bold 10 pt font make this a plain heading-like toggle with a right-pointing arrow.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 2, 8, 2 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference( "/com/inet/remote/gui/template/images/navi_right.gif" ) );
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchClosed", style );

        // expandable button search open
        style = new MutableStyle();
        // The open variant is identical except for the down-pointing arrow icon.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 2, 8, 2 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        style.setProperty( Button.PROPERTY_ICON, new StaticImageReference( "/com/inet/remote/gui/template/images/navi_down.gif" ) );
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchOpen", style );

        // searchbar below toolbar
        style = new MutableStyle();
        // The double search button has no icon and uses the groupline image as background, like
        // the config-manager group label.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        style.setProperty( Button.PROPERTY_BACKGROUND_IMAGE,
                           new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/groupline.gif" ) ) );
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchDouble", style );

        // searchbar folderbutton
        style = new MutableStyle();
        // The folder button uses the toolbar button's border scheme, 9 pt font and insets.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        // keeps the border visible while disabled
        style.setProperty( Button.PROPERTY_DISABLED_BORDER, new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        addStyle( Button.class, "repositorybrowser.searchbarFolder", style );

        // dropdown
        style = new MutableStyle();
        // Drop-down settings go through string keys, including "rolloverRolloverBorder", used here
        // with a one-pixel PrimaryColor border.
        style.setProperty( "insets", new Insets( 0, 0 ) );
        style.setProperty( "border", new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( "rolloverRolloverBorder", new Border( 1, PrimaryColor, Border.STYLE_SOLID ) );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "font", new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );

        addStyle( DropDown.class, "repositorybrowser.toolbar", style );

        // dropdown entries
        style = new MutableStyle();
        // Menu entries turn to PrimaryColor with white text on rollover, matching table selection
        // colors. Their borders have width 0 in both states, so hovering does not shift the entry.
        style.setProperty( "insets", new Insets( 2, 0 ) );
        style.setProperty( "rolloverBackground", PrimaryColor );
        style.setProperty( "rolloverForeground", Color.WHITE );
        style.setProperty( "rolloverEnabled", Boolean.TRUE );
        style.setProperty( "rolloverBorder", new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        style.setProperty( "font", new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        style.setProperty( "border", new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        addStyle( MenuItem.class, "repositorybrowser.dropdownentry", style );
    }
}
