/*
 * Builds the application's one Echo2 style sheet. The constructor runs seven init methods. Each
 * one creates MutableStyle objects, fills them with property values and registers each one with
 * addStyle under a component class and a style name. A null name gives the default style for that
 * class. Any other name applies only to components that carry that style name. The two public
 * colors are shared by reference across many styles. Other colors and all image paths are repeated
 * as literals at each place they are used, so a change to one of those has to be made at every
 * copy.
 */
package com.inet.remote.gui.style;

import com.inet.remote.gui.echo2.InetBorderPane;

import echopointng.ContainerEx;
import echopointng.DropDown;
import echopointng.LabelEx;
import echopointng.TableEx;
import echopointng.table.SortableTable;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.MutableStyle;
import nextapp.echo2.app.MutableStyleSheet;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.extras.app.TabPane;

/**
 * The default style sheet of the web application.
 */
public class ApplicationStyleSheet extends MutableStyleSheet {

    /**
     * Accent color, given as red, green and blue components. It is used in the base, configuration
     * manager and repository browser styles for selection backgrounds, the active tab and rollover
     * and selected borders, so changing it recolors all of these together.
     */
    public final static Color accentColor = new Color( 81, 100, 146 );

    /**
     * Pale background for the upload selector, the tabpane content pane and most repository
     * browser areas. The WindowPane background is the separate literal (236, 236, 242), which does
     * not follow changes made here.
     */
    public final static Color lightBackground = new Color( 237, 238, 242 );

    /**
     * Creates the stylesheet.
     */
    public ApplicationStyleSheet() {
        // Text styles are registered before the base styles. No two addStyle calls in this class
        // share both a component class and a style name, so no registration replaces another, and
        // the order of these seven calls does not change the resulting sheet.
        initTextStyles();
        initBaseStyles();
        initTemplateStyles();
        initLoginStyles();
        initStartStyles();
        initConfigManagerStyles();
        initRepositoryBrowserStyles();
    }

    /**
     * The base style of the components.
     */
    private void initBaseStyles() {
        MutableStyle style;

        style = null;

        // Default Label style, with a null name: dark gray, 10pt Arial. The named Label styles set
        // their own font and, in some cases, their own color.
        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, null, style );

        style = new MutableStyle();
        style.setProperty( LabelEx.PROPERTY_FOREGROUND, new Color( 50, 50, 50 ) );
        // Literal key rather than a constant. It has an effect only if it matches, character for
        // character, a property name that LabelEx reads, and the compiler cannot check that.
        style.setProperty( "disabledForeground", new Color( 150, 150, 150 ) );
        style.setProperty( LabelEx.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( LabelEx.class, null, style );

        style = new MutableStyle();
        // Style properties are keyed by their string names, so these SelectField constants act on
        // text components only through their text. Registering on TextComponent, the common
        // superclass of the Echo2 text inputs, lets one entry serve text fields and text areas
        // wherever style lookup walks up to superclasses.
        style.setProperty( SelectField.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( SelectField.PROPERTY_DISABLED_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( SelectField.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        style.setProperty( SelectField.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        addStyle( TextComponent.class, null, style );

        style = new MutableStyle();
        // Repeats the four text component settings in a different order, so select fields look
        // like text inputs. A change to either block has to be copied to the other to keep them
        // alike.
        style.setProperty( SelectField.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( SelectField.PROPERTY_DISABLED_BACKGROUND, Color.LIGHTGRAY );
        style.setProperty( SelectField.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        style.setProperty( SelectField.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( SelectField.class, null, style );

        style = new MutableStyle();
        // Checkboxes get only the base font and a dark gray disabled color. They have no border
        // entry, unlike text and select fields.
        style.setProperty( CheckBox.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        style.setProperty( CheckBox.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
        addStyle( CheckBox.class, null, style );

        style = new MutableStyle();
        // Thin dark gray border that turns light gray while pressed and accent-colored on
        // rollover. The pressed and rollover borders are tied to the two enable flags set below.
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        // Insets(5, 2) means 5px horizontal and 2px vertical padding.
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        // The same category_button.png fill is reused by the category button, the expandable
        // buttons and the repository toolbar pane, so replacing the image affects all of them.
        style.setProperty(
                          Button.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, null, style );

        style = new MutableStyle();
        {
            // Inactive tabs use tab_inakt_bg.png on white with dark gray text.
            style.setProperty(
                              TabPane.PROPERTY_TAB_INACTIVE_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/tab_inakt_bg.png" ) ) );
            // Extent(0) makes the inactive tab border zero wide.
            style.setProperty(
                              TabPane.PROPERTY_TAB_INACTIVE_BORDER,
                              new Border( new Extent( 0 ), new Color( 190, 190, 200 ), Border.STYLE_SOLID ) );
            style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_BACKGROUND, Color.WHITE );
            style.setProperty( TabPane.PROPERTY_TAB_INACTIVE_FOREGROUND, Color.DARKGRAY );

            // The active tab uses tab_akt_bg.png over an accent background, with black text and a
            // 1px accent border.
            style.setProperty(
                              TabPane.PROPERTY_TAB_ACTIVE_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/tab_akt_bg.png" ) ) );
            style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_BACKGROUND, accentColor );
            style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_FOREGROUND, Color.BLACK );
            style.setProperty( TabPane.PROPERTY_TAB_ACTIVE_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
        }

        addStyle( TabPane.class, null, style );

        style = new MutableStyle();
        {
            // Window border built from eight edge images plus a separate title image, all under
            // template/images/window.
            FillImageBorder fib = new FillImageBorder();
            // Border and content insets are both 18px horizontally and 18px vertically.
            fib.setBorderInsets( new Insets( new Extent( 18, Extent.PX ), new Extent( 18, Extent.PX ) ) );
            fib.setContentInsets( new Insets( new Extent( 18, Extent.PX ), new Extent( 18, Extent.PX ) ) );
            // Indices follow Echo2's FillImageBorder positions: 0 top-left, 1 top, 2 top-right, 3
            // left, 4 right, 5 bottom-left, 6 bottom, 7 bottom-right. The calls below are not in
            // numeric order, but each file name matches the edge its index stands for.
            fib.setFillImage(
                             0,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_TL.png" ) ) );
            fib.setFillImage(
                             1,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_T.png" ) ) );
            fib.setFillImage(
                             2,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_TR.png" ) ) );
            fib.setFillImage(
                             4,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_R.png" ) ) );
            fib.setFillImage(
                             7,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_BR.png" ) ) );
            fib.setFillImage(
                             6,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_B.png" ) ) );
            fib.setFillImage(
                             5,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_BL.png" ) ) );
            fib.setFillImage(
                             3,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/window/border_L.png" ) ) );
            style.setProperty( WindowPane.PROPERTY_BORDER, fib );

            // Literal color, not lightBackground, so windows keep this shade even if that constant
            // changes.
            style.setProperty( WindowPane.PROPERTY_BACKGROUND, new Color( 236, 236, 242 ) );

            // border_C.png is used as the title bar fill, not as one of the eight edge images.
            style.setProperty(
                              WindowPane.PROPERTY_TITLE_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference(
                                                                        "/com/inet/remote/gui/template/images/window/border_C.png" ) ) );

            // Bold 11pt white title text drawn over the title image.
            style.setProperty( WindowPane.PROPERTY_TITLE_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 11, Extent.PT ) ) );
            style.setProperty( WindowPane.PROPERTY_TITLE_FOREGROUND, Color.WHITE );
            // Peer-level render flag written as a literal string. It has an effect only if it
            // matches the key the WindowPane peer reads, and no compile-time check guards the
            // spelling.
            style.setProperty( "nextapp.echo2.webcontainer.syncpeer.WindowPanePeer.ieAlphaRenderBorder", Boolean.TRUE );
        }
        addStyle( WindowPane.class, null, style );

        style = new MutableStyle();
        {
            // Applies only to TableEx components named serverfilechooser. Full width, white, with
            // 3px horizontal and 1px vertical cell insets.
            style.setProperty( TableEx.PROPERTY_BACKGROUND, Color.WHITE );
            style.setProperty( TableEx.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );
            style.setProperty( TableEx.PROPERTY_INSETS, new Insets( 3, 1 ) );

            // The border is zero wide and STYLE_NONE, so the accent color given here is not drawn.
            style.setProperty( TableEx.PROPERTY_BORDER, new Border( 0, accentColor, Border.STYLE_NONE ) );

            // Rollover and selection are switched on, so the gray rollover row and the accent row
            // with white text for the selection appear.
            style.setProperty( TableEx.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( TableEx.PROPERTY_SELECTION_ENABLED, Boolean.TRUE );
            style.setProperty( TableEx.PROPERTY_ROLLOVER_BACKGROUND, new Color( 190, 190, 200 ) );
            style.setProperty( TableEx.PROPERTY_SELECTION_BACKGROUND, accentColor );
            style.setProperty( TableEx.PROPERTY_SELECTION_FOREGROUND, Color.WHITE );
        }

        addStyle( TableEx.class, "serverfilechooser", style );

        style = new MutableStyle();
        {
            // Default for every UploadSelect: only the light background.
            style.setProperty( UploadSelect.PROPERTY_BACKGROUND, lightBackground );
        }

        addStyle( UploadSelect.class, null, style );
    }

    /**
     * Text styles.
     */
    private void initTextStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        // The heading scale is heading1 16pt, heading2 12pt and heading3 11pt, all bold Arial.
        // These named styles set only the font, not the foreground.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 16, Extent.PT ) ) );
        addStyle( Label.class, "heading1", style );

        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 12, Extent.PT ) ) );
        addStyle( Label.class, "heading2", style );

        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 11, Extent.PT ) ) );
        addStyle( Label.class, "heading3", style );

        style = new MutableStyle();
        // Same size as the base label font, only bold.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "bold", style );

        style = new MutableStyle();
        // light.small and light.small.bold share 9pt and the gray (150, 150, 150) and differ only
        // in weight.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 150, 150, 150 ) );
        addStyle( Label.class, "light.small", style );

        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 9, Extent.PT ) ) );
        style.setProperty( Label.PROPERTY_FOREGROUND, new Color( 150, 150, 150 ) );
        addStyle( Label.class, "light.small.bold", style );

        style = new MutableStyle();
        // Monospaced Courier New at the base 10pt size, for code-like text.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.COURIER_NEW, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
        addStyle( Label.class, "code", style );

        style = new MutableStyle();
        // Registered on Component with the literal key "border", so any component type given the
        // name bordered can find this style through a superclass lookup. It shows only on types
        // that read a property named border.
        style.setProperty( "border", new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        addStyle( Component.class, "bordered", style );

        style = new MutableStyle();
        // Also registered on Component, so errormessage can turn any component's foreground red,
        // regardless of its type.
        style.setProperty( Component.PROPERTY_FOREGROUND, Color.RED );
        addStyle( Component.class, "errormessage", style );

        style = new MutableStyle();
        // Content pane variant with the shared light background.
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, lightBackground );
        addStyle( ContentPane.class, "tabpane", style );

    }

    /**
     * The general template style.
     */
    private void initTemplateStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        // headerHighlightLeft and headerHighlightRight differ only in their background image. The
        // same names are also used for SplitPane registrations, which is allowed because the class
        // is part of the key.
        style.setProperty(
                          ContentPane.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/header-right-bg.png" ) ) );
        addStyle( ContentPane.class, "template.headerHighlightLeft", style );

        style = new MutableStyle();
        style.setProperty(
                          ContentPane.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/header-right-right-bg.png" ) ) );
        addStyle( ContentPane.class, "template.headerHighlightRight", style );

        style = new MutableStyle();
        // A separator 300px from the start, zero wide and not resizable, makes a fixed split that
        // cannot be seen.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 300, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 0 ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.FALSE );
        addStyle( SplitPane.class, "template.headerHighlightRight", style );

        style = new MutableStyle();
        // Same fixed, invisible split as headerHighlightRight, but at 150px.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 150, Extent.PX ) );
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 0 ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.FALSE );
        addStyle( SplitPane.class, "template.headerHighlightCenter", style );

        style = new MutableStyle();
        style.setProperty(
                          ContentPane.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/header-bg.png" ) ) );
        // Header background image with no padding, so nested panes reach the edges of the image.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 0 ) );
        addStyle( ContentPane.class, "template.header", style );

        style = new MutableStyle();
        // Only the 110px position is set. Separator width and resizability are left to whatever
        // else applies, unlike the highlight split panes above.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 110, Extent.PX ) );
        addStyle( SplitPane.class, "template.header", style );

        style = new MutableStyle();
        // The header label is 14pt bold, between heading2 and heading1 in size.
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 14, Extent.PT ) ) );
        addStyle( Label.class, "template.header", style );

        style = new MutableStyle();
        // Description pane: 10px horizontal and 0px vertical padding.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 10, 0 ) );
        addStyle( ContentPane.class, "template.description", style );

        style = new MutableStyle();
        // The description split has a visible 2px separator that users can drag.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_WIDTH, new Extent( 2 ) );
        style.setProperty( SplitPane.PROPERTY_RESIZABLE, Boolean.TRUE );
        addStyle( SplitPane.class, "template.description", style );

        style = new MutableStyle();
        // Content pane: 10px padding on all four sides.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 10 ) );
        addStyle( ContentPane.class, "template.content", style );

        style = new MutableStyle();
        // The four-value Insets order is left, top, right, bottom, so here left 5, top 0, right 5
        // and bottom 5.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 5, 0, 5, 5 ) );
        addStyle( ContentPane.class, "template.spacing", style );

        style = new MutableStyle();
        // Each of the three template buttons sets only an icon. None of them repeats the border,
        // insets or background image of the default Button style.
        style.setProperty(
                          Button.PROPERTY_ICON,
                          new ResourceImageReference( "/com/inet/remote/gui/template/images/help_24.gif" ) );
        addStyle( Button.class, "template.button.help", style );

        style = new MutableStyle();
        style.setProperty(
                          Button.PROPERTY_ICON,
                          new ResourceImageReference( "/com/inet/remote/gui/template/images/home_24.gif" ) );
        addStyle( Button.class, "template.button.home", style );

        style = new MutableStyle();
        style.setProperty(
                          Button.PROPERTY_ICON,
                          new ResourceImageReference( "/com/inet/remote/gui/template/images/logout_24.gif" ) );
        addStyle( Button.class, "template.button.logout", style );
    }

    /**
     * The standard login style.
     */
    private void initLoginStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        // The same centerbg.png background is used for start.maincontainer, so both pages change
        // together if it is replaced.
        style.setProperty(
                          ContainerEx.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/centerbg.png" ) ) );
        addStyle( ContainerEx.class, "login.maincontainer", style );

        style = new MutableStyle();
        // Logo shown as a label icon, with no text styling. start.logo uses the same image.
        style.setProperty(
                          Label.PROPERTY_ICON,
                          new ResourceImageReference( "/com/inet/remote/gui/template/images/i-net-logo.png" ) );
        addStyle( Label.class, "login.logo", style );
    }

    /**
     * The standard start page style.
     */
    private void initStartStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        style.setProperty(
                          ContainerEx.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/centerbg.png" ) ) );
        addStyle( ContainerEx.class, "start.maincontainer", style );

        style = new MutableStyle();
        style.setProperty(
                          Label.PROPERTY_ICON,
                          new ResourceImageReference( "/com/inet/remote/gui/template/images/i-net-logo.png" ) );
        addStyle( Label.class, "start.logo", style );

        // A second FillImageBorder with the same 18px insets and the same 0 to 7 position mapping
        // as the window border, but with images from template/images/start. It is built first and
        // attached to a style afterwards.
        FillImageBorder fib = new FillImageBorder();
        {

            fib.setBorderInsets( new Insets( new Extent( 18, Extent.PX ), new Extent( 18, Extent.PX ) ) );
            fib.setContentInsets( new Insets( new Extent( 18, Extent.PX ), new Extent( 18, Extent.PX ) ) );
            fib.setFillImage(
                             0,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_TL.png" ) ) );
            fib.setFillImage(
                             1,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_T.png" ) ) );
            fib.setFillImage(
                             2,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_TR.png" ) ) );
            fib.setFillImage(
                             4,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_R.png" ) ) );
            fib.setFillImage(
                             7,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_BR.png" ) ) );
            fib.setFillImage(
                             6,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_B.png" ) ) );
            fib.setFillImage(
                             5,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_BL.png" ) ) );
            fib.setFillImage(
                             3,
                             new FillImage( new ResourceImageReference(
                                                                       "/com/inet/remote/gui/template/images/start/SelectionContainer_L.png" ) ) );
        }

        style = new MutableStyle();
        // The literal key "border" must match the property InetBorderPane reads. That class
        // belongs to this application, not to Echo2.
        style.setProperty( "border", fib );
        addStyle( InetBorderPane.class, "start.moduleselect", style );

        style = new MutableStyle();
        // ContainerEx shares the name start.moduleselect with the border pane. This entry supplies
        // the center image SelectionContainer_C and stretches to full height. The literal true is
        // boxed to Boolean.TRUE.
        style.setProperty( ContainerEx.PROPERTY_HEIGHT_STRETCHED, true );
        style.setProperty( ContainerEx.PROPERTY_SCROLL_BAR_POLICY, 1 );

        style.setProperty(
                          ContainerEx.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/start/SelectionContainer_C.png" ) ) );
        addStyle( ContainerEx.class, "start.moduleselect", style );

        style = new MutableStyle();
        // Narrow paging buttons, 20px wide and 105px tall, with no padding and their content
        // centered in both directions.
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 105, Extent.PX ) );
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 20, Extent.PX ) );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 0 ) );
        style.setProperty( Button.PROPERTY_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_CENTER );
        // One MutableStyle object is registered under both names, so any later change to it
        // affects the previous and next buttons alike.
        addStyle( Button.class, "start.prevbutton", style );
        addStyle( Button.class, "start.nextbutton", style );

        style = new MutableStyle();
        // Module buttons are 110 by 106px, with the icon above centered text, a 2px gap between
        // icon and text, and 0px horizontal and 2px vertical insets.
        style.setProperty( Button.PROPERTY_TEXT_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
        style.setProperty( Button.PROPERTY_ALIGNMENT, Alignment.ALIGN_CENTER );
        style.setProperty( Button.PROPERTY_ICON_TEXT_MARGIN, new Extent( 2 ) );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( new Extent( 0 ), new Extent( 2 ) ) );
        style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 106, Extent.PX ) );
        style.setProperty( Button.PROPERTY_WIDTH, new Extent( 110, Extent.PX ) );
        // The rollover foreground and rollover image below take effect only because rollover is
        // enabled here.
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
        style.setProperty( Button.PROPERTY_ROLLOVER_FOREGROUND, new Color( 180, 200, 230 ) );
        // FillImage arguments are the image, horizontal offset 5px, vertical offset 0px, and no
        // tiling. The rollover image uses identical offsets, so swapping images on hover does not
        // shift the picture.
        style.setProperty(
                          Button.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage(
                                        new ResourceImageReference( "/com/inet/remote/gui/template/images/start/button.gif" ),
                                        new Extent( 5, Extent.PX ),
                                        new Extent( 0, Extent.PX ),
                                        FillImage.NO_REPEAT ) );
        style.setProperty(
                          Button.PROPERTY_ROLLOVER_BACKGROUND_IMAGE,
                          new FillImage(
                                        new ResourceImageReference(
                                                                   "/com/inet/remote/gui/template/images/start/button_rollover.gif" ),
                                        new Extent( 5, Extent.PX ),
                                        new Extent( 0, Extent.PX ),
                                        FillImage.NO_REPEAT ) );
        addStyle( Button.class, "start.modulebutton", style );

    }

    /**
     * The configuration manager style.
     */
    private void initConfigManagerStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        // Extent(75) has no unit, which gives pixels, so the subtitle split sits 75px from the
        // start.
        style.setProperty( SplitPane.PROPERTY_SEPARATOR_POSITION, new Extent( 75 ) );
        addStyle( SplitPane.class, "configmanager.subtitle", style );

        style = new MutableStyle();
        // In left, top, right, bottom order, this leaves only 5px of bottom padding.
        style.setProperty( ContentPane.PROPERTY_INSETS, new Insets( 0, 0, 0, 5 ) );
        addStyle( ContentPane.class, "configmanager.subtitle", style );

        style = new MutableStyle();
        style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        // Bold 10pt, the same font as the bold text style, registered under its own name.
        addStyle( Label.class, "configmanager.activeconfig", style );

        style = new MutableStyle();
        {
            // Scope table: white, full width, gray rollover and accent selection. Unlike
            // serverfilechooser, it sets no insets or border.
            style.setProperty( SortableTable.PROPERTY_BACKGROUND, Color.WHITE );
            style.setProperty( SortableTable.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );

            style.setProperty( SortableTable.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( SortableTable.PROPERTY_SELECTION_ENABLED, Boolean.TRUE );
            style.setProperty( SortableTable.PROPERTY_ROLLOVER_BACKGROUND, new Color( 190, 190, 200 ) );
            style.setProperty( SortableTable.PROPERTY_SELECTION_BACKGROUND, accentColor );
            style.setProperty( SortableTable.PROPERTY_SELECTION_FOREGROUND, Color.WHITE );
        }
        addStyle( SortableTable.class, "configmanager.scopetable", style );

        style = new MutableStyle();
        {
            // Repository TableEx repeats the scope table settings on a different class.
            style.setProperty( TableEx.PROPERTY_BACKGROUND, Color.WHITE );
            style.setProperty( TableEx.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );

            style.setProperty( TableEx.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( TableEx.PROPERTY_SELECTION_ENABLED, Boolean.TRUE );
            style.setProperty( TableEx.PROPERTY_ROLLOVER_BACKGROUND, new Color( 190, 190, 200 ) );
            style.setProperty( TableEx.PROPERTY_SELECTION_BACKGROUND, accentColor );
            style.setProperty( TableEx.PROPERTY_SELECTION_FOREGROUND, Color.WHITE );
        }

        addStyle( TableEx.class, "configmanager.repository", style );

        style = new MutableStyle();
        // Repeats the default Button border, rollover, insets and image settings instead of
        // relying on them, adds a black foreground and leaves out centered text alignment.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.DARKGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty(
                          Button.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        addStyle( Button.class, "configmanager.catbutton", style );

        style = new MutableStyle();
        // The selected category button differs from catbutton only in its white text, black border
        // and the category_button_active.png image. Switching a button between the two names
        // changes exactly these.
        style.setProperty( Button.PROPERTY_FOREGROUND, Color.WHITE );
        style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
        style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
        style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.LIGHTGRAY );
        style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 2 ) );
        style.setProperty(
                          Button.PROPERTY_BACKGROUND_IMAGE,
                          new FillImage( new ResourceImageReference(
                                                                    "/com/inet/remote/gui/template/images/category_button_active.png" ) ) );
        addStyle( Button.class, "configmanager.catbuttonselected", style );

        style = new MutableStyle();
        {
            // Bold group heading for labels. LabelEx under the same name gets the groupline image
            // instead, because the class keeps the two registrations apart.
            style.setProperty( Label.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        }
        addStyle( Label.class, "configmanager.edit.group", style );

        style = new MutableStyle();
        {
            style.setProperty(
                              LabelEx.PROPERTY_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference(
                                                                        "/com/inet/remote/gui/template/images/groupline.gif" ) ) );
        }
        addStyle( LabelEx.class, "configmanager.edit.group", style );
    }

    /**
     * Repository browser styles: preview tiles, detail table, property panes, expandable section
     * buttons, toolbar controls and search bar. The gray (203, 210, 216) appears as a literal in
     * several of them and has to be changed at each place.
     */
    private void initRepositoryBrowserStyles() {
        MutableStyle style;

        style = null;

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_FOREGROUND, Color.BLACK );
            // Preview tile, 120 by 129px with no padding, text at the bottom, content aligned
            // center-bottom and wrapping on. The 2px border has the same color as the background,
            // so it blends in until rollover turns it accent-colored.
            style.setProperty( Button.PROPERTY_BACKGROUND, lightBackground );

            style.setProperty( Button.PROPERTY_BORDER, new Border( 2, lightBackground, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 2, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 2, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 0 ) );
            style.setProperty( Button.PROPERTY_LINE_WRAP, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_WIDTH, new Extent( 120 ) );
            style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 129 ) );
            style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
            style.setProperty( Button.PROPERTY_ALIGNMENT, new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
        }
        addStyle( Button.class, "repositorybrowser.previewView", style );

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_FOREGROUND, Color.BLACK );
            style.setProperty( Button.PROPERTY_BACKGROUND, lightBackground );

            // The selected tile matches previewView except for an accent border at rest and a
            // black one on rollover, so selection changes only the outline.
            style.setProperty( Button.PROPERTY_BORDER, new Border( 2, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 2, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 2, Color.BLACK, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_PRESSED_ENABLED, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 0 ) );
            style.setProperty( Button.PROPERTY_LINE_WRAP, Boolean.TRUE );
            style.setProperty( Button.PROPERTY_WIDTH, new Extent( 120 ) );
            style.setProperty( Button.PROPERTY_HEIGHT, new Extent( 129 ) );
            style.setProperty( Button.PROPERTY_TEXT_POSITION, Alignment.ALIGN_BOTTOM );
            style.setProperty( Button.PROPERTY_ALIGNMENT, new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
        }
        addStyle( Button.class, "repositorybrowser.previewViewSelected", style );

        style = new MutableStyle();
        {
            style.setProperty( Grid.PROPERTY_BACKGROUND, lightBackground );
            style.setProperty( Grid.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );
            // The grid is full width with 5 as its size. In Grid's default horizontal orientation
            // that gives five tiles per row, with 0px horizontal and 5px vertical insets.
            style.setProperty( Grid.PROPERTY_SIZE, 5 );
            style.setProperty( Grid.PROPERTY_INSETS, new Insets( 0, 5 ) );
        }
        addStyle( Grid.class, "repositorybrowser.previewView", style );

        style = new MutableStyle();
        {
            // Detail table fills its parent in both width and height, has no padding and a
            // zero-wide border, and puts a light gray band on the header and footer.
            style.setProperty( SortableTable.PROPERTY_BACKGROUND, lightBackground );
            style.setProperty( SortableTable.PROPERTY_BORDER, new Border( 0, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
            style.setProperty( SortableTable.PROPERTY_WIDTH, new Extent( 100, Extent.PERCENT ) );
            style.setProperty( SortableTable.PROPERTY_HEIGHT, new Extent( 100, Extent.PERCENT ) );

            style.setProperty( SortableTable.PROPERTY_ROLLOVER_ENABLED, Boolean.TRUE );
            style.setProperty( SortableTable.PROPERTY_SELECTION_ENABLED, Boolean.TRUE );
            style.setProperty( SortableTable.PROPERTY_ROLLOVER_BACKGROUND, new Color( 190, 190, 200 ) );
            style.setProperty( SortableTable.PROPERTY_SELECTION_BACKGROUND, accentColor );
            style.setProperty( SortableTable.PROPERTY_SELECTION_FOREGROUND, Color.WHITE );

            style.setProperty( SortableTable.PROPERTY_HEADER_BACKGROUND, Color.LIGHTGRAY );
            style.setProperty( SortableTable.PROPERTY_FOOTER_BACKGROUND, Color.LIGHTGRAY );
            style.setProperty( SortableTable.PROPERTY_INSETS, new Insets( 0 ) );
        }

        addStyle( SortableTable.class, "repositorybrowser.detailView", style );

        style = new MutableStyle();
        // A borderless field on the light background, so property values blend into the matching
        // content pane registered next.
        style.setProperty( TextField.PROPERTY_BACKGROUND, lightBackground );
        style.setProperty( TextField.PROPERTY_FOREGROUND, Color.BLACK );
        style.setProperty( TextField.PROPERTY_BORDER, new Border( 0, Color.LIGHTGRAY, Border.STYLE_SOLID ) );
        addStyle( TextField.class, "repositorybrowser.properties", style );

        style = new MutableStyle();
        style.setProperty( ContentPane.PROPERTY_BACKGROUND, lightBackground );
        addStyle( ContentPane.class, "repositorybrowser.properties", style );

        style = new MutableStyle();
        {
            // Open and closed expandable buttons differ only in their icon, navi_down.gif or
            // navi_right.gif. Swapping the name swaps the arrow.
            style.setProperty( Button.PROPERTY_BACKGROUND, lightBackground );
            style.setProperty(
                              Button.PROPERTY_ICON,
                              new ResourceImageReference( "/com/inet/remote/gui/template/images/navi_down.gif" ) );
            // 5px horizontal and 3px vertical padding, with a 1px white border.
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 3 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.WHITE, Border.STYLE_SOLID ) );

            style.setProperty(
                              Button.PROPERTY_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        }
        addStyle( Button.class, "repositorybrowser.expandableButtonOpen", style );

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_BACKGROUND, lightBackground );
            style.setProperty(
                              Button.PROPERTY_ICON,
                              new ResourceImageReference( "/com/inet/remote/gui/template/images/navi_right.gif" ) );
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 5, 3 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 1, Color.WHITE, Border.STYLE_SOLID ) );

            style.setProperty(
                              Button.PROPERTY_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/category_button.png" ) ) );
        }
        addStyle( Button.class, "repositorybrowser.expandableButtonClosed", style );

        style = new MutableStyle();
        {
            // The toolbar pane uses the same category_button.png fill as the buttons.
            style.setProperty(
                              ContentPane.PROPERTY_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/category_button.png" ) ) );

        }
        addStyle( ContentPane.class, "repositorybrowser.toolbar", style );

        style = new MutableStyle();
        {
            // Toolbar buttons have 2px padding, a 1px gray border that turns black while pressed
            // and accent-colored on rollover, and 9pt text.
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
            style.setProperty( Button.PROPERTY_PRESSED_ENABLED, true );
            style.setProperty( Button.PROPERTY_DISABLED_FOREGROUND, Color.DARKGRAY );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        }
        addStyle( Button.class, "repositorybrowser.toolbar", style );

        style = new MutableStyle();
        {
            // Only the separator color is set. Position and width come from elsewhere.
            style.setProperty( SplitPane.PROPERTY_SEPARATOR_COLOR, new Color( 203, 210, 216 ) );
        }
        addStyle( SplitPane.class, "repositorybrowser.splitpane", style );

        //repositorybrowser.expandableButtonSearchClosed
        style = new MutableStyle();
        {
            // Four-value insets: left 0, top 2, right 8, bottom 2. The border is zero wide and the
            // text bold 10pt. The open variant below differs only in its icon.
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 2, 8, 2 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
            style.setProperty(
                              Button.PROPERTY_ICON,
                              new ResourceImageReference( "/com/inet/remote/gui/template/images/navi_right.gif" ) );
        }
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchClosed", style );

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 0, 2, 8, 2 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
            style.setProperty(
                              Button.PROPERTY_ICON,
                              new ResourceImageReference( "/com/inet/remote/gui/template/images/navi_down.gif" ) );
        }
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchOpen", style );

        style = new MutableStyle();
        {
            // Double search button: no icon, a groupline.gif background and 2px padding on every
            // side.
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
            style.setProperty( Button.PROPERTY_BORDER, new Border( 0, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
            style.setProperty(
                              Button.PROPERTY_BACKGROUND_IMAGE,
                              new FillImage( new ResourceImageReference( "/com/inet/remote/gui/template/images/groupline.gif" ) ) );
        }
        addStyle( Button.class, "repositorybrowser.expandableButtonSearchDouble", style );

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );
            // Like the toolbar button, but it sets an accent border for the disabled state instead
            // of a disabled foreground color.
            style.setProperty( Button.PROPERTY_BORDER, new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );

            style.setProperty( Button.PROPERTY_PRESSED_BORDER, new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
            style.setProperty( Button.PROPERTY_PRESSED_ENABLED, true );
            style.setProperty( Button.PROPERTY_DISABLED_BORDER, new Border( 1, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        }
        addStyle( Button.class, "repositorybrowser.searchbarFolder", style );

        style = new MutableStyle();
        {
            style.setProperty( DropDown.PROPERTY_INSETS, new Insets( 0, 0 ) );
            style.setProperty( DropDown.PROPERTY_BORDER, new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
            // Literal key, so the DropDown rollover border appears only if DropDown reads a
            // property with exactly this name.
            style.setProperty( "rolloverRolloverBorder", new Border( 1, accentColor, Border.STYLE_SOLID ) );
            style.setProperty( DropDown.PROPERTY_ROLLOVER_ENABLED, true );
            style.setProperty( DropDown.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        }
        addStyle( DropDown.class, "repositorybrowser.toolbar", style );

        style = new MutableStyle();
        {
            style.setProperty( Button.PROPERTY_INSETS, new Insets( 2, 2 ) );

            // Drop-down entries turn accent-colored with white text on hover. This requires the
            // rollover flag set below.
            style.setProperty( Button.PROPERTY_ROLLOVER_BACKGROUND, accentColor );
            style.setProperty( Button.PROPERTY_ROLLOVER_FOREGROUND, Color.WHITE );
            style.setProperty( Button.PROPERTY_ROLLOVER_ENABLED, true );
            style.setProperty( Button.PROPERTY_FONT, new Font( Font.ARIAL, Font.PLAIN, new Extent( 9, Extent.PT ) ) );
        }
        addStyle( Button.class, "repositorybrowser.dropdownentry", style );
    }

}
