/*
 * Builds a fixed catalogue of named Echo2 styles and registers them on a MutableStyleSheet. Each
 * constant's constructor parses a flat argument list into four parts: a style name, the component
 * classes the style binds to, its own property values, and its parent styles. createStyle looks
 * each parent up on the sheet, merges the parents in their listed order and then sets the
 * constant's own properties over them. applyToSheet registers that single style under every bound
 * class. applyAll walks the constants in declaration order, so any parent given as a constant is
 * already on the sheet when a child that names it is built.
 */
package com.inet.remote.gui.style;

import com.inet.remote.gui.StaticImageReference;

import echopointng.DropDown;
import echopointng.LabelEx;
import echopointng.Menu;
import echopointng.MenuButton;
import echopointng.MenuItem;
import echopointng.TableEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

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
import nextapp.echo2.app.MutableStyle;
import nextapp.echo2.app.MutableStyleSheet;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;

/**
 * 
 * Contains all AdHoc styles with their names and the ids and types of their properties. This helps to implement consistency
 * and reuse.
 * 
 */
public enum AdHocStyle {

    // default colors
    foregroundActive("adhoc.default.foreground.active", Component.class,
                                                                        "foreground",
                                                                        Color.BLACK),
    /**
     * Like the other default entries, this binds a single property to Component.class. When an
     * entry like this is named as a parent, it is looked up under Component.class, because that is
     * its first bound class, and its property is merged into the child.
     */
    foregroundInctive("adhoc.default.foreground.inactive", Component.class,
                                                                        "foreground",
                                                                        Color.DARKGRAY),
    /**
     * Many later constants name this as a parent, and it gives them background WHITE. A later
     * parent or the child's own "background" entry replaces it, as pageBackground does in
     * gridTableWrapperDisabled.
     */
    contentBackground("adHoc.default.contentBackground", Component.class,
                                                                        "background",
                                                                        Color.WHITE),
    /**
     * Named as parent by tableWrapperInnerDisabled, viewerBackground and reportSelectBackground.
     * Through it they get GrayBackgroundColor as their background.
     */
    contrastBackground("adHoc.default.contrastBackground", Component.class,
                                                                        "background",
                                                                        ApplicationStyleSheet.GrayBackgroundColor),
    /**
     * Named as parent by gridTableWrapperDisabled, wizardBackground, pagePanel and windowDialog.
     * In each of them its background is merged after any earlier parent.
     */
    pageBackground("adHoc.default.pageBackground", Component.class,
                                                                        "background",
                                                                        ApplicationStyleSheet.LightBackgroundColor),

    // Toolbar //
    toolbarHelperSplit("adhoc.toolbar.helperSplit", SplitPane.class, 
                                                                    "separatorPosition",
                                                                    new Extent(130),
                                                                    "separatorWidth",
                                                                    new Extent(0)),
    /**
     * The same three keys appear in toolbarHelperRow below. The two differ only in the second
     * Insets argument (3 here, 18 there) and in the alignment (left/center here, right/bottom
     * there).
     */
    toolbarRow("adhoc.toolbar.row", Row.class,
                                                                    "insets",
                                                                    new Insets(3, 3, 3, 2),
                                                                    "cellSpacing",
                                                                    new Extent(2),
                                                                    "alignment",
                                                                    new Alignment(Alignment.LEFT,Alignment.CENTER)),
    /**
     * Background images are wrapped in a FillImage, while the button "icon" values further down
     * are passed as bare StaticImageReference objects.
     */
    toolbarBgImage("adhoc.toolbar.bgImage", ContentPane.class,
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/adhoc/base/images/bar_bg_50.png")) ),
    /**
     * Same key and component class as toolbarBgImage, but with a different image. Components
     * choose between the two by the registered name.
     */
    toolbarBgImageSmall("adhoc.toolbar.bgImageSmall", ContentPane.class,
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/adhoc/base/images/bar_bg_40.png")) ),
    toolbarHelperRow("adhoc.toolbar.helperRow", Row.class,
                                                                    "insets",
                                                                    new Insets(3, 18, 3, 2),
                                                                    "cellSpacing",
                                                                    new Extent(2),
                                                                    "alignment",
                                                                    new Alignment(Alignment.RIGHT,Alignment.BOTTOM)),
    

    // Buttons //
    buttonToolbarDefault("adhoc.button.toolbarDefault", Button.class,
                                                                    "insets",
                                                                    new Insets(2, 2),
                                                                    "border",
                                                                    new Border( 1, new Color(203,210,216), Border.STYLE_SOLID),
                                                                    "pressedBorder",
                                                                    new Border( 1, Color.BLACK, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "pressedEnabled",
                                                                    Boolean.TRUE,
                                                                    "disabledForeground",
                                                                    Color.DARKGRAY,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.PLAIN, new Extent(9,Extent.PT))),
    /**
     * Has no own properties, so everything comes from the sheet's Button.class style registered
     * under this StyleKey's name. If that style is not on the sheet when this entry is applied,
     * the resulting style is empty and no error is raised.
     */
    buttonSmall("adhoc.button.small", Button.class, new StyleKey("",Button.class)),
    /**
     * Traced through createStyle: buttonToolbarDefault's properties are merged first, then
     * "pressedEnabled" is set to TRUE again. The result therefore holds the same values as the
     * parent, registered under a second name.
     */
    buttonToolbar("adhoc.toolbar.button", Button.class,
                                                                    "pressedEnabled", 
                                                                    Boolean.TRUE,
                                                                    buttonToolbarDefault),
    /**
     * Adds a background image on top of everything from buttonToolbarDefault. Because no parent
     * sets "backgroundImage", nothing is overridden here.
     */
    buttonToolbarActive("adhoc.toolbar.button.active", Button.class,
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/adhoc/base/images/toolbar/background.png")),
                                                                    buttonToolbarDefault),
    /**
     * The navigation, export and snapshot buttons all follow one pattern: an "icon" and
     * "disabledIcon" pair plus buttonToolbarDefault as the single parent. Adding another such
     * button only needs a new name and two image paths.
     */
    buttonFirst("adhoc.button.first", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/start.gif"),
                                                                    "disabledIcon", new StaticImageReference("/com/inet/adhoc/base/images/start_disabled.gif"),
                                                                    buttonToolbarDefault ),
    buttonPrev("adhoc.button.prev", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/back.gif"),
                                                                    "disabledIcon", new StaticImageReference("/com/inet/adhoc/base/images/back_disabled.gif"),
                                                                    buttonToolbarDefault ),
    buttonNext("adhoc.button.next", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/next.gif"),
                                                                    "disabledIcon", new StaticImageReference("/com/inet/adhoc/base/images/next_disabled.gif"),
                                                                    buttonToolbarDefault ),
    /**
     * The key and value are split over two lines here, but the constructor only counts argument
     * positions, so layout has no effect.
     */
    buttonLast("adhoc.button.last", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/end.gif"),
                                                                    "disabledIcon",
                                                                    new StaticImageReference("/com/inet/adhoc/base/images/end_disabled.gif"),
                                                                    buttonToolbarDefault ),
    buttonExport("adhoc.button.export", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/export.png"),
                                                                    "disabledIcon",
                                                                    new StaticImageReference("/com/inet/adhoc/base/images/export_disabled.png"),
                                                                    buttonToolbarDefault ),
    buttonSnapshot("adhoc.button.snapshot", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/snapshot.png"),
                                                                    "disabledIcon",
                                                                    new StaticImageReference("/com/inet/adhoc/base/images/snapshot_disabled.png"),
                                                                    buttonToolbarDefault ),
    /**
     * Has no parent, so every property comes from this list. The null value for "backgroundImage"
     * is stored in the map like any other value. It does not end the key/value loop, because null
     * is neither an AdHocStyle nor a StyleKey.
     */
    buttonWarning("adhoc.button.warning", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/warning.gif"),
                                                                    "border",
                                                                     new Border( 1, ApplicationStyleSheet.LightBackgroundColor, Border.STYLE_NONE),
                                                                    "pressedBorder",
                                                                    new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_NONE),
                                                                    "rolloverBorder",
                                                                    new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_NONE),
                                                                    "pressedEnabled",
                                                                    Boolean.FALSE,
                                                                    "rolloverEnabled",
                                                                    Boolean.FALSE,
                                                                    "insets", 
                                                                    new Insets(0),
                                                                    "foreground",
                                                                    Color.RED,
                                                                    "backgroundImage",
                                                                    null,
                                                                    "lineWrap",
                                                                    Boolean.FALSE,
                                                                    "iconTextMargin",
                                                                    new Extent(5)),
    /**
     * Like buttonWarning, this has no parent and stores explicit null values, here for both
     * "foreground" and "backgroundImage". The fixed 32 by 32 extents are its own values, not
     * inherited ones.
     */
    buttonVerify("adhoc.button.verify", Button.class,
                                                                    "icon", new StaticImageReference("/com/inet/adhoc/base/images/verify.gif"),
                                                                    "border",
                                                                     new Border(1, ApplicationStyleSheet.LightBackgroundColor, Border.STYLE_SOLID),
                                                                    "pressedBorder",
                                                                    new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
                                                                    "pressedEnabled",
                                                                    Boolean.TRUE,
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "insets", 
                                                                    new Insets(0),
                                                                    "foreground",
                                                                    null,
                                                                    "backgroundImage",
                                                                    null,
                                                                    "height",
                                                                    new Extent(32),
                                                                    "width",
                                                                    new Extent(32)),
    /**
     * "textPosition" takes the Alignment constant ALIGN_BOTTOM, while "alignment" takes a new
     * Alignment built from two components. The map holds each value exactly as given.
     */
    buttonPictogram("adhoc.button.pictogram", Button.class,
                                                                    "border",
                                                                    new Border(2, ApplicationStyleSheet.GrayBackgroundColor, Border.STYLE_SOLID),
                                                                    "pressedBorder",
                                                                    new Border(2, Color.LIGHTGRAY, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border(2, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
                                                                    "pressedEnabled",
                                                                    Boolean.TRUE,
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "insets", 
                                                                    new Insets(0,0),
                                                                    "lineWrap",
                                                                    Boolean.TRUE,
                                                                    "width",
                                                                    new Extent(120),
                                                                    "height",
                                                                    new Extent(129),
                                                                    "textPosition",
                                                                    Alignment.ALIGN_BOTTOM,
                                                                    "alignment",
                                                                    new Alignment(Alignment.CENTER, Alignment.BOTTOM)),
    /**
     * Parent buttonPictogram is merged first. This entry's own "border" and "rolloverBorder" then
     * replace the parent's, and "foreground" is added. The parent's pressedBorder, insets, size,
     * lineWrap and text position are kept unchanged.
     */
    buttonPictogramSelected("adhoc.button.pictogram.selected", Button.class,
                                                                    "foreground",
                                                                    Color.WHITE,
                                                                    "border",
                                                                    new Border(2, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border(2, Color.BLACK, Border.STYLE_SOLID),
                                                                    buttonPictogram),
    /**
     * Components select a style by the registered string, so getName on this constant yields
     * "adhoc.button.columnSource", not a name derived from the constant.
     */
    buttonAddColumn("adhoc.button.columnSource", Button.class,
                                                                    "border",
                                                                    new Border( 0, Color.LIGHTGRAY, Border.STYLE_NONE),
                                                                    "rolloverBackground",
                                                                    ApplicationStyleSheet.PrimaryColor),
     /**
      * The leading space before this constant is only layout; the constructor sees the same
      * arguments either way.
      */
     buttonChartSelect("adhoc.button.chartSelect", Button.class,
                                                                    "insets", 
                                                                    new Insets(0),
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "background",
                                                                    Color.WHITE,
                                                                    "border",
                                                                    new Border( 1, Color.WHITE, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border( 1, new Color(239,190,153), Border.STYLE_SOLID) ),
    /**
     * Both "border" and "rolloverBorder" are set to the same orange border, and they replace
     * buttonChartSelect's white and peach borders. A selected button therefore keeps the same
     * border when the pointer rolls over it.
     */
    buttonChartSelectSelected("adhoc.button.chartSelect.selected", Button.class,
                                                                    "border",
                                                                    new Border(1, ApplicationStyleSheet.OrangeColor, Border.STYLE_SOLID),
                                                                    "rolloverBorder",
                                                                    new Border(1, ApplicationStyleSheet.OrangeColor, Border.STYLE_SOLID),
                                                                    buttonChartSelect),
     /**
      * Base for buttonSortUp and buttonSortDown, which each add only an "icon".
      */
     buttonSort("adhoc.button.sort", Button.class,
                                                                    "border",
                                                                    new Border( 0, Color.LIGHTGRAY, Border.STYLE_NONE),
                                                                    "insets", 
                                                                    new Insets(0,0),
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "rolloverBackground",
                                                                    ApplicationStyleSheet.PrimaryColor),
    /**
     * Own "icon" is added to buttonSort's four properties; nothing from the parent is replaced.
     */
    buttonSortUp("adhoc.button.sort.up", Button.class,
                                                                    "icon",
                                                                    new StaticImageReference("/com/inet/adhoc/base/images/move_up.gif"),
                                                                    buttonSort),
    buttonSortDown("adhoc.button.sort.down", Button.class,
                                                                    "icon",
                                                                    new StaticImageReference("/com/inet/adhoc/base/images/move_down.gif"),
                                                                    buttonSort),
	
	/**
	 * A standalone style with no parent. Its background image comes from the template image folder
	 * rather than the base images folder used by the toolbar buttons.
	 */
	buttonCsvUpload("adhoc.button.csvUpload", Button.class,
																	"border",
																	new Border(2, ApplicationStyleSheet.LightBackgroundColor, Border.STYLE_SOLID),
																	"pressedBorder",
																	new Border(2, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
																	"rolloverBorder",
																	new Border(2, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID),
																	"pressedEnabled",
																	Boolean.TRUE,
																	"rolloverEnabled",
																	Boolean.TRUE,
																	"lineWrap",
																	Boolean.FALSE,
																	"disabledForeground",
																	Color.LIGHTGRAY,
																	"insets", 
																	new Insets(4,1),
																	"textAlignment",
																	Alignment.ALIGN_CENTER,
																	"foreground",
																	Color.WHITE,
																	"font",
																	new Font(Font.ARIAL, Font.BOLD, new Extent(10,Extent.PT)),
																	"backgroundImage",
																	new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/category_button_active.png")) ),
    
    /**
     * Carries no own properties; its content is whatever the sheet holds for Label.class under
     * this StyleKey's name when applyAll reaches it. Several later label styles name this constant
     * as a parent.
     */
    labelOnPageBG("adhoc.label.pageBG", Label.class, new StyleKey("",Label.class)),
    /**
     * Two parents, merged in order: first labelOnPageBG, then the sheet's "bold" Label style. Any
     * property that both of them set takes the value from "bold".
     */
    labelOnPageBGBold("adhoc.label.pageBG.bold", Label.class, labelOnPageBG,
                                    new StyleKey("bold",Label.class)),

    /**
     * Same pattern as labelOnPageBGBold, with the sheet's "heading1" Label style merged last, so
     * its values win over labelOnPageBG's.
     */
    labelOnPageBGheading1("adhoc.label.pageBG.H1", Label.class, labelOnPageBG,
                                    new StyleKey("heading1",Label.class)),
    
    /**
     * A standalone label style that sets only font and foreground. It has no parent, so it does
     * not take on labelOnPageBG's content.
     */
    labelHint("adhoc.label.hint", Label.class,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.BOLD, new Extent(12,Extent.PT)),
                                                                    "foreground",
                                                                    Color.LIGHTGRAY),
    /**
     * Like labelOnPageBG, this has no own properties and relies entirely on the sheet's
     * CheckBox.class style being present when applyAll runs.
     */
    checkBox("adhoc.checkbox", CheckBox.class, new StyleKey("",CheckBox.class)),
    /**
     * Two classes are given, so applyToSheet registers the same style object under both Label and
     * LabelEx with this name. If another entry named this one as a parent, it would be looked up
     * under Label, the first class.
     */
    exportGroup("adhoc.export.group", Label.class, LabelEx.class,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.ITALIC, new Extent(10,Extent.PT)),
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/groupline.gif")),
                                                                    labelOnPageBG),
    /**
     * Its font uses pixel units, whereas most fonts here use points. This own "font" replaces any
     * font merged in from labelOnPageBG.
     */
    rulerUnits("adhoc.ruler.units", Label.class,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.PLAIN, new Extent(12,Extent.PX)),
                                                                    labelOnPageBG),
    /**
     * Identical in structure to labelHintSmallError. The two differ only in foreground, DARKGRAY
     * here and RED there.
     */
    labelHintSmall("adhoc.label.hint.small", Label.class,
                                                                    "foreground",
                                                                    Color.DARKGRAY,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.BOLD, new Extent(9,Extent.PT))),
    labelHintSmallError("adhoc.label.hint.small.error", Label.class,
                                                                    "foreground",
                                                                    Color.RED,
                                                                    "font",
                                                                    new Font(Font.ARIAL, Font.BOLD, new Extent(9,Extent.PT))),
    /**
     * Parent contentBackground supplies background WHITE beside the own black border.
     */
    columPageCount("adhoc.column.pagecount", Column.class,
                                                                    "border",
                                                                    new Border(1, Color.BLACK, Border.STYLE_SOLID),
                                                                    contentBackground),

    /**
     * Sets its background directly and names no parent, so it does not pick up contentBackground's
     * white.
     */
    columPageCountInactive("adhoc.column.pagecount.inactive", Column.class,
                                                                    "border",
                                                                    new Border(1, Color.DARKGRAY, Border.STYLE_SOLID),
                                                                    "background",
                                                                    Color.LIGHTGRAY),													
	/**
	 * The value 5 is autoboxed to an Integer and stored under "size" as is. The width is a
	 * percentage Extent rather than a pixel one.
	 */
	gridPictograms("adhoc.grid.pictograms", Grid.class,
                                                                    "width",
                                                                    new Extent(97, Extent.PERCENT),
                                                                    "size",
                                                                    5,
                                                                    "insets",
                                                                    new Insets(0,0)),
	/**
	 * Result after createStyle: "insets", "border" and background WHITE from contentBackground.
	 */
	gridTableWrapper("adhoc.grid.tablewrapper", Grid.class,
                                                                    "insets",
                                                                    new Insets(1),
                                                                    "border",
                                                                    new Border(1, Color.BLACK, Border.STYLE_SOLID),
                                                                    contentBackground),
    /**
     * Worked trace: gridTableWrapper is merged first (insets 1, black border, background WHITE),
     * then pageBackground. pageBackground's LightBackgroundColor replaces WHITE, and the insets
     * and border are kept.
     */
    gridTableWrapperDisabled("adhoc.grid.tablewrapper.disabled", Grid.class, gridTableWrapper,
                                                            pageBackground),
    /**
     * A standalone Grid style with fixed pixel width and height and no parent.
     */
    gridPreviewSpacer("adhoc.grid.spacer", Grid.class, 
                                                                    "width",
                                                                    new Extent(124),
                                                                    "height",
                                                                    new Extent(133)),
    // Misc manager styles //
    textAreaDefault("adhoc.textarea.default",TextArea.class,contentBackground,new StyleKey("",TextArea.class)),
    /**
     * contentBackground is merged before the sheet's TextField style, so if that sheet style
     * defines a background, it wins over WHITE. The same order applies to textAreaDefault just
     * above.
     */
    textFieldDefault("adhoc.textfield.default",TextField.class, contentBackground, new StyleKey("",TextField.class)),
    
    // Tables //
    tableRolloverBase("adhoc.default.table", Table.class,
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "rolloverBackground",
                                                                    ApplicationStyleSheet.HoverBackgroundColor,
                                                                    "rolloverForeground",
                                                                    Color.BLACK,
                                                                    "selectionEnabled",
                                                                    Boolean.TRUE,
                                                                    "selectionBackground",
                                                                    ApplicationStyleSheet.PrimaryColor,
                                                                    "selectionForeground",
                                                                    Color.WHITE,
                                                                    "width",
                                                                    new Extent(99, Extent.PERCENT)),
    /**
     * contentBackground supplies the background and tableRolloverBase supplies the rollover,
     * selection and width settings. They set no common key, so their merge order does not matter
     * here.
     */
    tableList("adhoc.table.list", Table.class, contentBackground, tableRolloverBase),
	/**
	 * Bound to both Table and TableEx. Parents are tableRolloverBase and then contentBackground;
	 * the own border and insets are set after both.
	 */
	tableChartCrossTab("adhoc.table.chartCrosstab", Table.class, TableEx.class,
									"border",
									new Border(1, Color.WHITE, Border.STYLE_NONE),
									"insets",
									new Insets(0),
									tableRolloverBase,
									contentBackground),
	
    /**
     * The own "selectionEnabled" FALSE is set after tableRolloverBase's TRUE and so replaces it.
     * The selection colours from the base still end up in the style.
     */
    tableRollover("adhoc.table.rollover", Table.class, TableEx.class,
                                                                    "border",
                                                                    new Border(1, Color.WHITE, Border.STYLE_NONE),
                                                                    "selectionEnabled",
                                                                    Boolean.FALSE,
                                                                    "insets",
                                                                    new Insets(3, 1),
                                                                    contentBackground,
                                                                    tableRolloverBase),
    /**
     * Bound only to TableEx, but parent tableRolloverBase is still found, because parent lookup
     * uses the parent's first class, Table, under which it was registered.
     */
    tableUpload("adhoc.table.upload", TableEx.class,
                                                                    "border",
                                                                    new Border(new Extent(1), Color.WHITE, Border.STYLE_NONE),
                                                                    contentBackground,
                                                                    tableRolloverBase),
    /**
     * Common base for the three table wrapper panes that follow. Each of them inherits insets of 1
     * from here.
     */
    tableWrapperBase("adhoc.table.wrapper.base", ContentPane.class,
                                                                    "insets",
                                                                    new Insets(1)),
    /**
     * Result: background BLACK plus insets 1 from tableWrapperBase.
     */
    tableWrapperOuter("adhoc.table.wrapper.outer", ContentPane.class,
                                                                    "background",
                                                                    Color.BLACK,
                                                                    tableWrapperBase),
    /**
     * Result: insets 1 from tableWrapperBase, then background WHITE from contentBackground, merged
     * second.
     */
    tableWrapperInner("adhoc.table.wrapper.inner", ContentPane.class,
                                                                    tableWrapperBase,
                                                                    contentBackground),  
    /**
     * Differs from tableWrapperInner only in its second parent, so the background becomes
     * GrayBackgroundColor instead of WHITE.
     */
    tableWrapperInnerDisabled("adhoc.table.wrapper.inner.disabled", ContentPane.class,
                                                                    tableWrapperBase,
                                                                    contrastBackground),
    /**
     * No own properties; the whole style is the sheet's "bold" Label style registered under this
     * new name.
     */
    tableWrapperHeader("adhoc.table.wrapper.header", Label.class,
                                                                    new StyleKey("bold",Label.class)),
                                                                    
    // Splits
    splitDefault("adhoc.split", SplitPane.class,
                                                                    "separatorColor",
                                                                    ApplicationStyleSheet.LightBackgroundColor,
                                                                    "separatorWidth",
                                                                    new Extent(5),
                                                                    "separatorHeight",
                                                                    new Extent(5)),
    /**
     * Uses the same separator image for both orientations, with splitDefault's colour and 5-pixel
     * separator sizes underneath.
     */
    splitViewer("adhoc.split.viewer", SplitPane.class,
                                                                    "separatorHorizontalImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/separator.jpg") ),
                                                                    "separatorVerticalImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/separator.jpg") ),
                                                                    splitDefault),
    /**
     * Both ruler marker styles set the same two keys without a parent. They differ in whether the
     * horizontal separator image is present and in the separator colour.
     */
    splitRulerMarkerImage("adhoc.split.rulerMarker.image", SplitPane.class,
                                                                    "separatorHorizontalImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/markerEcho.gif") ),
                                                                    "separatorColor",
                                                                    ApplicationStyleSheet.LightBackgroundColor),
    /**
     * The null "separatorHorizontalImage" is stored and passed on to setProperty like any other
     * value.
     */
    splitRulerMarkerNoImage("adhoc.split.rulerMarker.noimage", SplitPane.class,
                                                                    "separatorHorizontalImage",
                                                                    null,
                                                                    "separatorColor",
                                                                    ApplicationStyleSheet.GrayBackgroundColor),
    /**
     * Holds the same properties as splitHeader below (white separator over splitDefault), but
     * components select it by a different name.
     */
    tableWrapperSplit("adhoc.table.wrapper.split", SplitPane.class,
                                                                    "separatorColor",
                                                                    Color.WHITE,
                                                                    splitDefault),                                            
    splitHeader("adhoc.split.header", SplitPane.class,
                                                                    "separatorColor",
                                                                    Color.WHITE,
                                                                    splitDefault),                                                
    /**
     * Adds a separator position of 200 and resizing on top of splitDefault's separator colour and
     * sizes.
     */
    splitReportSelect("adhoc.split.reportSelect", SplitPane.class,
                                                                    "separatorPosition",
                                                                    new Extent(200),
                                                                    "resizable",
                                                                    Boolean.TRUE,
                                                                    splitDefault),                                    
    
    // DropDowns and Menus
    defaultDropDown("adhoc.dropDown.default", MenuItem.class,
                                                                    "border",
                                                                    new Border(0,Color.BLACK,Border.STYLE_NONE),
                                                                    "insets",
                                                                    new Insets(0, 0),
                                                                    "rolloverEnabled",
                                                                    Boolean.TRUE,
                                                                    "rolloverBorder",
                                                                    new Border(0, Color.BLACK,Border.STYLE_NONE),
                                                                    "rolloverBackground",
                                                                    ApplicationStyleSheet.PrimaryColor,
                                                                    "outsets",
                                                                    new Insets(0, 0),
                                                                    contentBackground),

    // Select Drop Down Menu style
    defaultDropDownButton("adhoc.dropDown.default.button", MenuButton.class, Menu.class,
                                                                    "submenuImage",
                                                                    null,
                                                                    "menuBackgroundImage",
                                                                    null,
                                                                    "rolloverEnabled",
                                                                    Boolean.FALSE,
                                                                    defaultDropDown,
                                                                    contentBackground),
    // SelectField used as ChartTypeMenu
    menuChartSelect("adhoc.chart.selectMenu", SelectField.class, contentBackground),

    /**
     * A two-level chain: buttonSmall was built from the sheet's Button style, and this entry
     * merges buttonSmall's result. That works because buttonSmall is applied before this entry in
     * declaration order.
     */
    buttonInTable("adhoc.button.inTable", Button.class, buttonSmall),
    /**
     * Own "disabledForeground" BLACK is added on top of whatever buttonSmall carried, and replaces
     * any value for that key it already had.
     */
    buttonInTableHeader("adhoc.button.inTableHeader", Button.class, "disabledForeground",Color.BLACK, buttonSmall),

    //Chart Type Buttons
    dropDownChartSelect("adhoc.dropDown.chartSelect", DropDown.class,
                                                                    "outsets",
                                                                    new Insets(2),
                                                                    "insets",
                                                                    new Insets(0),
                                                                    "border",
                                                                    new Border(1,Color.BLACK,Border.STYLE_SOLID),
                                                                    "rolloverEnabled",
                                                                    Boolean.FALSE,
                                                                    "background",
                                                                    Color.WHITE,
                                                                    "popUpLeftOffset",
                                                                    -1,
                                                                    "popUpBorder",
                                                                    new Border(1,Color.BLACK,Border.STYLE_SOLID)),
    /**
     * Own "outsets" and "insets" of 0 replace dropDownChartSelect's values, and the own "border"
     * replaces the parent's black border. The parent's background, popUpLeftOffset and popUpBorder
     * are kept.
     */
    dropDownChartSelectActive("adhoc.dropDown.chartSelect.active", DropDown.class,
                                                                    "outsets",
                                                                    new Insets(0),
                                                                    "insets",
                                                                    new Insets(0),
                                                                    "border",
                                                                    new Border(3,ApplicationStyleSheet.OrangeColor,6),
                                                                    dropDownChartSelect),
    // Select drop down style
    defaultSelect("adhoc.select.default", SelectField.class, 
                                                                    "border",
                                                                    new Border(1,Color.LIGHTGRAY,Border.STYLE_SOLID),
                                                                    "background",
                                                                    Color.WHITE,
                                                                    "insets",
                                                                    new Insets(0, 0),
                                                                    "width",
                                                                    new Extent(99, Extent.PERCENT)
                                                                    ),
    // Panes                                                                
    viewerBackground("adhoc.panel.viewer", ContentPane.class,
                                                                    contrastBackground),
    /**
     * Same single parent as viewerBackground, so both carry the same background under different
     * names.
     */
    reportSelectBackground("adhoc.panel.reportSelect", ContentPane.class,
                                                                    contrastBackground),
    /**
     * Sets the same colour that contrastBackground holds, but directly rather than through a
     * parent.
     */
    rulerMarkerBackground("adhoc.panel.rulerMarker", ContentPane.class,
                                                                    "background",
                                                                    ApplicationStyleSheet.GrayBackgroundColor),
    /**
     * Its only content comes from pageBackground.
     */
    wizardBackground("adhoc.panel.wizard", ContentPane.class,
                                                                    pageBackground),
    /**
     * A one-property style with no parent.
     */
    errorBackground("adhoc.panel.error", ContentPane.class,
                                                                    "background",
                                                                    Color.RED),
    /**
     * Combines own insets with pageBackground's background.
     */
    pagePanel("adhoc.panel.page", ContentPane.class,
                                                                    "insets",
                                                                    new Insets(5,5),
                                                                    pageBackground),
    /**
     * paneRulerMM and paneRulerInch differ only in their background image.
     */
    paneRulerMM("adhoc.pane.ruler.mm", ContentPane.class,
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/adhoc/base/images/ruler.gif"))),
    paneRulerInch("adhoc.pane.ruler.inch", ContentPane.class,
                                                                    "backgroundImage",
                                                                    new FillImage( new StaticImageReference("/com/inet/adhoc/base/images/rulerIN.gif"))),
   /**
    * The border here is a FillImageBorder rather than a Border. contentBackground is merged first
    * and the own properties are set after it.
    */
   windowVisualLinking("adhoc.window.visualLinking", WindowPane.class,
                                                                   "border", 
                                                                   new FillImageBorder(new Color(0x80,0x80,0x80), new Insets(2,1,2,2), new Insets(2,1,2,2)),
                                                                   "insets",
                                                                   new Insets(2,2),
                                                                   "titleBackgroundImage",
                                                                   new FillImage( new StaticImageReference("/com/inet/remote/gui/template/images/VOTableHeader.png")),
                                                                   contentBackground),

   /**
    * The sheet's WindowPane style is merged first and pageBackground second, so pageBackground's
    * background replaces any background the sheet style holds. As the final constant, this is
    * followed by the semicolon that ends the constant list.
    */
   windowDialog("adhoc.window.dialog", WindowPane.class,new StyleKey("",WindowPane.class), pageBackground)
                                                                 ;


    /**
     * Own property values keyed by property name. A key given twice in one constant keeps its last
     * value. The HashMap's iteration order doesn't affect the result, because each key is set
     * once.
     */
    private final HashMap<String,Object> properties = new HashMap<String, Object>();
    /**
     * The registration name on the sheet. When this constant serves as a parent, this name is also
     * used to look it up.
     */
    private String                       name;
    /**
     * Bound classes in argument order. The constructor rejects an empty list and nothing else
     * changes it, so index 0 always exists after construction.
     */
    private List<Class<?>>               componentClasses = new ArrayList<Class<?>>();
    /**
     * Parents in argument order; createStyle merges them in exactly this order, so later parents
     * override earlier ones.
     */
    private List<StyleKey>               parentKeys       = new ArrayList<StyleKey>();

    /**
     * Parses four phases from the varargs in this order: name, classes, key/value pairs, parents.
     * Trace for toolbarHelperSplit: index 0 is the name, index 1 is SplitPane.class, indices 2 and
     * 4 are keys with values at 3 and 5, and the parent loop sees nothing. Any exception thrown
     * here occurs during the enum's static initialisation, so it surfaces as an
     * ExceptionInInitializerError and the whole enum becomes unusable.
     */
    private AdHocStyle( Object... args ) {
        // An empty argument list is rejected before args[0] is read.
        if( args.length == 0 ) {
            throw new IllegalArgumentException( "Style name and parameters required" );
        }
        // The name must come first; any other type at index 0 falls through to the final else.
        if( args[0] instanceof String ) {
            name = (String)args[0];
            int i;
            // Collects every consecutive Class argument; the first non-Class argument ends the
            // class phase, and i then points at it.
            for( i = 1; i < args.length && (args[i] instanceof Class); i++ ) {
                componentClasses.add( (Class)args[i] );
            }
            // A constant needs at least one class, because applyToSheet registers only under these
            // classes and parent lookup uses the first one.
            if( componentClasses.size() == 0 ) {
                throw new IllegalArgumentException( "At least one component class to bind to has to be defined" );
            }
            // Steps two at a time over key/value pairs and stops when a key position holds an
            // AdHocStyle or StyleKey. Only key positions are tested, so a value slot may hold any
            // object, including null.
            for( ; i < args.length && !(args[i] instanceof AdHocStyle) && !(args[i] instanceof StyleKey); i += 2 ) {
                // A non-String key position that is neither a parent type means the pairs are
                // misaligned, for example a value given without its key.
                if( !(args[i] instanceof String) ) {
                    throw new IllegalArgumentException( "Every odd parameter after the classes has to be a key name(String)" );
                }
                // Catches an odd number of pair arguments, where the final key would have no value
                // and args[i + 1] would be out of range.
                if( i + 1 == args.length ) {
                    throw new IllegalArgumentException( "Missing property value for the last key( " + args[i] + ")" );
                }
                // put replaces an earlier value when the same key appears twice in one constant.
                properties.put( (String)args[i], args[i + 1] );
            }
            // Once the first parent is reached, every remaining argument must be a parent; a
            // String or value after a parent is rejected.
            for( ; i < args.length; i++ ) {
                if( args[i] instanceof AdHocStyle ) {
                    AdHocStyle parent = (AdHocStyle)args[i];
                    // Turns the parent constant into a StyleKey of its name and first class. The
                    // parent has already been constructed, since it is passed as an argument, so
                    // its fields are filled.
                    parentKeys.add( new StyleKey( parent.getName(), parent.componentClasses.get( 0 ) ) );
                } else if( args[i] instanceof StyleKey ) {
                    parentKeys.add( (StyleKey)args[i] );
                } else {
                    // Reached when a non-parent argument follows a parent; the message reports the
                    // index of the offending argument.
                    throw new IllegalArgumentException( "Parent AdHocStyle key expected at index " + i );
                }
            }
        } else {
            // Reached when the first argument is not a String.
            throw new IllegalArgumentException( "Style name required as parameter 1" );
        }
    }

    /**
     * Returns the string passed first to the constructor, not the constant's Java name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the first bound class, which is the same class used when this constant is named as
     * another style's parent.
     */
    public Class<?> getComponentClass() {
        if( componentClasses.size() > 0 ) {
            return componentClasses.get( 0 );
        }
        return Component.class;
    }
    
    /**
     * Creates a new style on each call. Parents are resolved against the given sheet at call time
     * and merged in parentKeys order, then own properties are set last so they win over all
     * parents. Example: for tableRollover, contentBackground and tableRolloverBase are merged,
     * then selectionEnabled FALSE replaces the base's TRUE.
     */
    public MutableStyle createStyle(MutableStyleSheet sheet) {
    	MutableStyle style = new MutableStyle();
    	for( StyleKey key : parentKeys ) {
            // A parent is found only if it was registered on this sheet under the same class and
            // name before this call.
            Style parentStyle = sheet.getStyle(key.getRefClass(), key.getStyleName());
            // A parent that isn't on the sheet is skipped without error, so the style just lacks
            // that parent's properties.
            if (parentStyle != null)
            	style.addStyleContent(parentStyle);
        }
    	
        // Own properties are applied after all parents, so a key set here replaces the same key
        // from any parent.
        Iterator<Entry<String,Object>> iterator = properties.entrySet().iterator();
        while( iterator.hasNext() ) {
            Entry<String,Object> entry = iterator.next();
            style.setProperty( entry.getKey(), entry.getValue() );
        }
        return style;
    }
    
    /**
     * Builds the style once and registers that one object under every bound class with the same
     * name, so exportGroup's Label and LabelEx entries share it.
     */
    public void applyToSheet( MutableStyleSheet sheet ) {
    	// Parents must already be on the sheet at this point; applyAll's declaration order
    	// guarantees this for parents given as constants.
    	MutableStyle style = createStyle(sheet);
        for( Class<?> componentClass : componentClasses ) {
            sheet.addStyle( componentClass, name, style );
        }
    }

    /**
     * Applies every constant in declaration order. Because each constant's constant parents are
     * declared above it, they are registered before they are looked up. Parents given only as a
     * StyleKey must be on the sheet before this call.
     */
    public static void applyAll( MutableStyleSheet sheet ) {
        AdHocStyle[] styles = AdHocStyle.values();
        for( AdHocStyle style : styles ) {
            style.applyToSheet( sheet );
        }
    }

    /**
     * Identifies a style on the sheet by class and name. Constant parents are converted into this
     * form, and it is also used directly to name sheet styles defined outside this enum.
     */
    private static class StyleKey {
	private final String   styleName;
	private final Class<?> refClass;

	/**
	 * Both values are stored as given; the constructor performs no check on either of them.
	 */
	public StyleKey( String styleName, Class<?> componentClass ) {
	    this.styleName = styleName;
	    this.refClass = componentClass;
	}

	public String getStyleName() {
	    return styleName;
	}

	/**
	 * createStyle passes this as the class argument of the sheet lookup.
	 */
	public Class<?> getRefClass() {
	    return refClass;
	}
    }

}
