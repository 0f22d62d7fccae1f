/*
 * Builds the property panel for one or more selected report components by filling a shared
 * UIBuilder with groups of controls. buildProperties tests the selection with matchesAll and
 * matchesAny. For each property interface or class that every component implements, it opens a
 * group and adds controls through addProperty or setDefaultValue. Both helpers read the current
 * group field, so each group must be assigned before its controls are added. When the components
 * disagree on a value, the control is put into mixed state instead of getting a default. Outside
 * simple complexity, each formula-capable control is wrapped in a formula property holding the
 * components' formula text, and length fields use a lazily built unit list whose preselected unit
 * comes from the current user's ad hoc settings.
 */
package com.inet.report.adhoc.designer;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIColorProperty;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIOptions;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.BoxProperties;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.FieldPart;
import com.inet.report.FontProperties;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaField;
import com.inet.report.GeneralProperties;
import com.inet.report.HyperlinkProperties;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.LineProperties;
import com.inet.report.Paragraph;
import com.inet.report.ParagraphProperties;
import com.inet.report.Picture;
import com.inet.report.PictureProperties;
import com.inet.report.Region;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SignatureForm;
import com.inet.report.SignatureProperties;
import com.inet.report.SubreportProperties;
import com.inet.report.Text;
import com.inet.report.TextInterpretationProperties;
import com.inet.report.TextPart;
import com.inet.report.TextProperties;
import com.inet.report.ValueProperties;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The group and unit fields change while buildProperties runs and are not reset afterwards, so
 * state from one run carries into any later call on the same instance.
 */
class PropertyPanelBuilder {

    /**
     * Shared message bundle, used both by the UIBuilder created in the public constructor and for
     * the option labels built in this class.
     */
    @Nonnull
    private static final I18nMessages messages = new I18nMessages( "com.inet.report.adhoc.designer.i18n.Designer", AdHocServerPlugin.class );

    /**
     * Receives every group and control; the nested builder created for text parts writes into this
     * same instance.
     */
    @Nonnull
    private final UIBuilder builder;

    /**
     * The selected components; every value function is applied to each of them in list order and
     * the results are compared.
     */
    @Nonnull
    private final List<ReportComponent> components;

    /**
     * Decides whether controls are wrapped in formula properties and which JavaBean properties are
     * offered.
     */
    @Nonnull
    private final ComponentComplexity complexity;

    /**
     * Target of addProperty and of the direct group calls; reassigned at the start of each section
     * of buildProperties, so a control lands in whichever group was set last.
     */
    private UIGroup group;
    /**
     * Null until getMeasurementUnits first runs, then the cached list of length units.
     */
    private List<Unit> measurementUnits;

    /**
     * Unit preselected in length fields; set only as a side effect of getMeasurementUnits, and
     * stays null if the user's factor matches none of the listed units.
     */
    private Unit measurementUnit;

    /**
     * Starts a fresh UIBuilder that resolves its labels through the shared message bundle.
     */
    PropertyPanelBuilder( @Nonnull List<ReportComponent> components, @Nonnull ComponentComplexity complexity )
    {
        this( components, complexity, new UIBuilder( messages ) );
    }

    /**
     * Lets a nested builder reuse an existing UIBuilder, as the text part branch does, so that its
     * groups join the same panel.
     */
    private PropertyPanelBuilder( @Nonnull List<ReportComponent> components, @Nonnull ComponentComplexity complexity,
                                  @Nonnull UIBuilder builder )
    {
        this.components = components;
        this.complexity = complexity;
        this.builder = builder;
    }

    @Nonnull
    UIBuilder buildProperties()
    {
        // The general group is skipped as soon as any selected component is an
        // AbstractLineElement, even if all the others qualify.
        if( matchesAll( GeneralProperties.class ) && !matchesAny( AbstractLineElement.class ) )
        {
            group = builder.group( "general" );
            addProperty(o -> o.checkbox().create( "suppress" ),
                        GeneralProperties::isSuppress,
                        GeneralProperties::getSuppressFormula);
            addProperty(o -> o.checkbox().create( "suppress if duplicated" ),
                        GeneralProperties::isSuppressIfDuplicated,
                        GeneralProperties::getSuppressIfDuplicatedFormula);
            addProperty(o -> o.checkbox().create( "keep together" ),
                        GeneralProperties::isKeepTogether,
                        GeneralProperties::getKeepTogetherFormula);
            addProperty(o -> o.checkbox().create( "can grow" ),
                        GeneralProperties::isCanGrow,
                        GeneralProperties::getCanGrowFormula);
            // The count has no formula counterpart, so it is set directly on the group and is
            // never wrapped in a formula property.
            setDefaultValue(group.input().fixedNumber("can grow count"),
                            GeneralProperties::getCanGrowCount);
            addProperty(o -> o.input().text( "quick info text" ),
                        GeneralProperties::getToolTipsText,
                        GeneralProperties::getToolTipsTextFormula);
        }

        // Components that carry font properties themselves get the font group directly; otherwise,
        // when all of them are Text elements, fonts are gathered from their parts.
        if( matchesAll( FontProperties.class ) )
        {
            addFontProperties();
        }
        else if( matchesAll( Text.class ) )
        {
            // combine the font information from all the parts and add the individual properties to the panel. If the parts
            // are all the same, they are shown as default
            List<ReportComponent> parts = new ArrayList<>();
            // Walks every paragraph of every Text and collects each part, so two texts with three
            // parts between them yield three entries.
            for( ReportComponent reportComponent : components )
            {
                Text tx = (Text)reportComponent;
                for( int j = 0; j < tx.getParagraphCount(); j++ )
                {
                    Paragraph par = tx.getParagraph( j );
                    for( int k = 0; k < par.getPartCount(); k++ )
                    {
                        parts.add( par.getPart( k ) );
                    }
                }
            }
            // The nested builder shares this UIBuilder and complexity but has its own group and
            // unit fields; if a font value differs between any two parts, that control goes into
            // mixed state.
            new PropertyPanelBuilder( parts, complexity, builder ).addFontProperties();
        }
        if( matchesAll( TextProperties.class ) )
        {
            // The text group opens only when every component has text properties; the
            // interpretation and value controls inside it depend on further checks of the whole
            // selection.
            group = builder.group( "text" );
            if( matchesAll( TextInterpretationProperties.class ) )
            {
                // Values 0 to 5 become select options labelled from keys such as text
                // interpretation.3.
                List<SelectOption> interpretationTypes = createOptions( "text interpretation", 0, 1, 2, 3, 4, 5 );
                addProperty(o -> o.select().options("text interpretation", interpretationTypes),
                            TextInterpretationProperties::getTextInterpretation,
                            TextInterpretationProperties::getTextInterpretationFormula);
                addProperty(o -> o.input().text( "base url" ),
                            TextInterpretationProperties::getBaseUrl,
                            TextInterpretationProperties::getBaseUrlFormula);
            }

            if( matchesAll( ValueProperties.class ) )
            {
                setDefaultValue(group.input().fixedNumber("numeral language"),
                                ValueProperties::getNumeralLanguage);
                // Only the formula is offered for the manual format: with a null value function,
                // addProperty sets no default on the input.
                addProperty(o -> o.input().text( "manual format" ),
                            null,
                            ValueProperties::getManualFormatFormula);
            }

            // Text offers five horizontal options, 0 to 4, while the picture group further down
            // offers only 0 to 3.
            List<SelectOption> horizontalAlignment = createOptions( "horizontal align", 0, 1, 2, 3, 4 );
            addProperty(o -> o.select().options("horizontal align", horizontalAlignment),
                        GeneralProperties::getHorAlign,
                        GeneralProperties::getHorAlignFormula);

            // The engine of this build has no vertical alignment for text, only for pictures (section
            // below, 0 to 3).

            List<SelectOption> glyphOrientation = createOptions( "glyph orientation", 0, 1, 2, 3 );
            // Glyph orientation offers values 0 to 3, labelled through createOptions.
            addProperty(o -> o.select().options("glyph orientation", glyphOrientation),
                        TextProperties::getGlyphOrientation,
                        TextProperties::getGlyphOrientationFormula);

            List<SelectOption> rotation = new ArrayList<>();
            // Produces four options with values 0, 90, 180 and 270, labelled for example 90° for
            // the radio buttons.
            for( int i = 0; i < 360; i += 90 )
            {
                rotation.add( new SelectOption( Integer.toString( i ), i + "\u00B0" ) );
            }
            addProperty(o -> o.radiobutton().create( "text rotation", rotation ),
                        TextProperties::getTextRotation,
                        TextProperties::getTextRotationFormula);
        }

        if( matchesAll( ParagraphProperties.class ) )
        {
            // Indents and absolute spacing use the user's length units; relative spacing is a
            // plain float without units.
            group = builder.group( "paragraph" );
            // first line indent
            addProperty(o -> o.input().unitNumber("indent first line", getMeasurementUnits(), measurementUnit),
                        ParagraphProperties::getFirstLineIndent,
                        ParagraphProperties::getFirstLineIndentFormula);

            // left indent
            addProperty(o -> o.input().unitNumber("left indent", getMeasurementUnits(), measurementUnit),
                        ParagraphProperties::getLeftIndent,
                        ParagraphProperties::getLeftIndentFormula);

            // right indent
            addProperty(o -> o.input().unitNumber("right indent", getMeasurementUnits(), measurementUnit),
                        ParagraphProperties::getRightIndent,
                        ParagraphProperties::getRightIndentFormula);

            // line spacing (relative)
            addProperty(o -> o.input().floatNumber( "line spacing relative" ),
                        ParagraphProperties::getLineSpacingRelative,
                        ParagraphProperties::getLineSpacingRelativeFormula);

            // line spacing (absolute)
            addProperty(o -> o.input().unitNumber("line spacing absolute", getMeasurementUnits(), measurementUnit),
                        ParagraphProperties::getLineSpacingAbsolute,
                        ParagraphProperties::getLineSpacingAbsoluteFormula);
        }

        // Applies the same line element exclusion as the general group.
        if( matchesAll( BorderProperties.class ) && !matchesAny( AbstractLineElement.class ) )
        {
            group = builder.group( "border" );
            // All four sides use the option list from createBorderStyleSelect, labelled from keys
            // style.0 to style.4.
            addProperty(o -> createBorderStyleSelect(o, "left border"),
                        BorderProperties::getLeftLineStyle,
                        BorderProperties::getLeftLineStyleFormula);
            addProperty(o -> createBorderStyleSelect(o, "right border"),
                        BorderProperties::getRightLineStyle,
                        BorderProperties::getRightLineStyleFormula);
            addProperty(o -> createBorderStyleSelect(o,"top border"),
                        BorderProperties::getTopLineStyle,
                        BorderProperties::getTopLineStyleFormula);
            addProperty(o -> createBorderStyleSelect(o,"bottom border"),
                        BorderProperties::getBottomLineStyle,
                        BorderProperties::getBottomLineStyleFormula);
            addProperty(o -> o.chooser().color("border color", true),
                        BorderProperties::getForeColor,
                        BorderProperties::getForeColorFormula);
            addProperty(o -> o.chooser().color("background color", true),
                        BorderProperties::getBackColor,
                        BorderProperties::getBackColorFormula);
            addProperty(o -> o.checkbox().create("drop shadow"),
                        BorderProperties::isDropShadow,
                        BorderProperties::getDropShadowFormula);
            addProperty(o -> o.checkbox().create("close border on page break"),
                        BorderProperties::isCloseBorderOnPageBreak,
                        BorderProperties::getCloseBorderOnPageBreakFormula);
        }

        // Subreport settings are shown only when exactly one component is selected.
        if( matchesAll( SubreportProperties.class ) && components.size() == 1 )
        {
            group = builder.group( "subreport" );
            // The suppress and on demand flags have no formula here, so their checkboxes go
            // straight into the group.
            setDefaultValue(group.checkbox().create( "suppress empty section" ),
                            SubreportProperties::isSuppressIfBlank);
            setDefaultValue(group.checkbox().create("on demand"),
                            SubreportProperties::isOnDemand);
            // Both labels exist only as formulas; with no value function, the inputs get no
            // default.
            addProperty(o -> o.input().text( "on demand link label" ),
                        null,
                        SubreportProperties::getOnDemandLinkLabel);
            addProperty(o -> o.input().text( "on demand tab label" ),
                        null,
                        SubreportProperties::getOnDemandTabLabel);

            // tab 'subreport links': TODO not yet implemented
            builder.group("subreportLinks").label().text( "subreportLinksTodo", null, null, "TODO not yet implemented" );
        }

        if( matchesAll( ValueProperties.class ) )
        {
            // tab 'value format': TODO not yet implemented
            builder.group("valueFormat").label().text( "valueFormatTodo", null, null, "TODO not yet implemented" );
        }

        if( matchesAll( CrossTab.class ) )
        {
            // tab 'crosstab': TODO not yet implemented
            builder.group("crosstab").label().text( "crosstabTodo", null, null, "TODO not yet implemented" );
        }

        // The cast below relies on this check, which requires exactly one component that is a
        // JavaBean.
        if( components.size() == 1 && matchesAll( JavaBean.class ) )
        {
            group = builder.group( "javabean" );

            JavaBean javaBean = (JavaBean)components.get( 0 );
            try
            {
                // The first pass only finds whether any descriptor is marked preferred;
                // addBeanProperty needs that answer before it decides on each property in the
                // second pass.
                PropertyDescriptor[] beanPropertyDescriptorsForGUI = javaBean.getBeanPropertyDescriptorsForGUI();
                boolean hasPreferredProperty = false;
                for( PropertyDescriptor propertyDescriptor : beanPropertyDescriptorsForGUI )
                {
                    hasPreferredProperty |= propertyDescriptor.isPreferred();
                }
                for( PropertyDescriptor propertyDescriptor : beanPropertyDescriptorsForGUI )
                {
                    addBeanProperty( javaBean, propertyDescriptor, hasPreferredProperty );
                }
            }
            catch( ReportException e )
            {
                // The checked ReportException is passed to ErrorCode.throwAny and its result is
                // thrown, so a failure ends buildProperties.
                throw ErrorCode.throwAny( e );
            }

            List<String> paintPreviewKeys = List.of( "javaBeanCaptureScreenshot", "javaBeanCaptureMapCalls" );
            // The boolean flag maps onto one of the two radio keys: true to the screenshot key,
            // false to the map calls key.
            setDefaultValue(group.radiobutton().createFromKeys( "paintToImage", paintPreviewKeys ),
                            bean -> ((JavaBean)bean).isPaintToImage() ? "javaBeanCaptureScreenshot" : "javaBeanCaptureMapCalls");

            List<Unit> scaleUnits = List.of( new Unit( 1, "%" ) );
            // The scale is read as a fraction and shown in percent, so 0.75 appears as 75 with the
            // % unit of factor 1.
            addProperty(o -> o.input().unitNumber("scale", scaleUnits),
                        bean -> ((JavaBean)bean).getScale() * 100,
                        bean -> ((JavaBean)bean).getScaleFormula());
        }

        if( matchesAll( PictureProperties.class ) )
        {
            group = builder.group( "picture" );

            // Four scaling options, values 0 to 3, labelled from dedicated message keys instead of
            // through createOptions.
            List<SelectOption> scalingOptions = new ArrayList<>();
            scalingOptions.add( new SelectOption( Integer.toString( 0 ),
                                                  messages.getMsg( "scale_fit_to_frame" ) ) );
            scalingOptions.add( new SelectOption( Integer.toString( 1 ),
                                                  messages.getMsg( "scale_use_factor" ) ) );
            scalingOptions.add( new SelectOption( Integer.toString( 2 ),
                                                  messages.getMsg( "scale_fit_width" ) ) );
            scalingOptions.add( new SelectOption( Integer.toString( 3 ),
                                                  messages.getMsg( "scale_fit_height" ) ) );
            setDefaultValue(group.select().options( "scale option", scalingOptions ),
                            PictureProperties::getScalingOption);

            List<Unit> scaleUnits = List.of( new Unit( 1, "%" ) );
            // Width and height factors are shown as percent in the same way, so 1.5 becomes 150;
            // neither has a formula.
            setDefaultValue(group.input().unitNumber("scale width", scaleUnits),
                            picture -> ((PictureProperties)picture).getWidthScalingFactor() * 100);
            setDefaultValue(group.input().unitNumber("scale height", scaleUnits),
                            picture -> ((PictureProperties)picture).getHeightScalingFactor() * 100);

            addProperty(o -> o.checkbox().create("can grow"),
                        PictureProperties::isCanGrow,
                        PictureProperties::getCanGrowFormula);
            addProperty(o -> o.checkbox().create("can shrink"),
                        PictureProperties::isCanShrink,
                        PictureProperties::getCanShrinkFormula);

            // Pictures take both alignments, each with values 0 to 3.
            List<SelectOption> horizontalAlignment = createOptions( "horizontal align", 0, 1, 2, 3 );
            addProperty(o -> o.select().options("horizontal align", horizontalAlignment),
                        PictureProperties::getHorAlign,
                        PictureProperties::getHorAlignFormula);

            List<SelectOption> verticalAlignment = createOptions( "vertical align", 0, 1, 2, 3 );
            addProperty(o -> o.select().options("vertical align", verticalAlignment),
                        PictureProperties::getVerAlign,
                        PictureProperties::getVerAlignFormula);

            // Cropping values use the user's length units and are set without formula wrapping.
            setDefaultValue(group.input().unitNumber("cropping top", getMeasurementUnits(), measurementUnit),
                            PictureProperties::getTopCropping);
            setDefaultValue(group.input().unitNumber("cropping bottom", getMeasurementUnits(), measurementUnit),
                            PictureProperties::getBottomCropping);
            setDefaultValue(group.input().unitNumber("cropping left", getMeasurementUnits(), measurementUnit),
                            PictureProperties::getLeftCropping);
            setDefaultValue(group.input().unitNumber("cropping right", getMeasurementUnits(), measurementUnit),
                            PictureProperties::getRightCropping);

            // The image key label has no value function and so no default of its own; outside
            // simple complexity, the formula text is set on its wrapper.
            addProperty(o -> o.label().text( "image key" ),
                        null,
                        PictureProperties::getImageKeyFormula);

            // Image location is added only when every component is a Picture, not merely an
            // implementer of PictureProperties.
            if( matchesAll( Picture.class ) )
            {
                addProperty(o -> o.label().text( "image location" ),
                                 null,
                                 Picture::getImageLocationFormula);
            }
        }

        if( matchesAll( BoxProperties.class ) )
        {
            group = builder.group( "box" );
            addProperty(o -> o.checkbox().create("drop shadow"),
                        BoxProperties::isDropShadow,
                        BoxProperties::getDropShadowFormula);
            addProperty(o -> o.checkbox().create("close border on page break"),
                        BoxProperties::isCloseBorderOnPageBreak,
                        BoxProperties::getCloseBorderOnPageBreakFormula);
            addProperty(o -> o.chooser().color("background color", true ),
                        BoxProperties::getBackColor,
                        BoxProperties::getBackColorFormula);
            // Only the corner ellipse height is read, and it is shown in a single field.
            setDefaultValue(group.input().unitNumber("corner ellipse", getMeasurementUnits(), measurementUnit),
                            BoxProperties::getCornerEllipseHeight);
        }

        if( matchesAll( LineProperties.class ) )
        {
            // LineProperties
            group = builder.group( "line" );
            // Line style reuses the border style options from createBorderStyleSelect under the
            // key style.
            setDefaultValue(createBorderStyleSelect(group, "style"), LineProperties::getLineStyle);

            // Width values are in twips: 0 is the hairline, then 10 to 90 in steps of 10. Each
            // label divides by 20, so 10 reads 0.5 pt and 90 reads 4.5 pt, giving ten options in
            // all.
            List<SelectOption> widthOptions = new ArrayList<>(10);
            widthOptions.add( new SelectOption( "0", messages.getMsg( "hairline" ) ) );
            for( int i = 10; i < 100; i += 10 )
            {
                widthOptions.add( new SelectOption( String.valueOf( i ), (((double)i) / 20.0) + " pt" ) );
            }
            // The width becomes a string default, so a width of 30 preselects the option valued
            // 30.
            setDefaultValue(group.select().options( "line width", widthOptions ), LineProperties::getLineWidth);

            setDefaultValue(group.chooser().color( "color", true ), LineProperties::getForeColor);
            setDefaultValue(group.checkbox().createWithLabel( "expand to bottom of page when printing" ),
                            LineProperties::isExtendToBottomOfSectionWhenPrinting);
            addProperty(o -> o.checkbox().create("suppress"),
                        LineProperties::isSuppress,
                        LineProperties::getSuppressFormula);
        }

        if( matchesAll( SignatureProperties.class ) )
        {
            group = builder.group( "signature" );
            // The signature options are flags without formulas, each set straight on the group.
            setDefaultValue(group.checkbox().create("signatureShowName" ),
                            SignatureProperties::getShowSubjectName);
            setDefaultValue(group.checkbox().create("signatureDescription" ),
                            SignatureProperties::getWriteCertificateLabels);
            setDefaultValue(group.checkbox().create("signatureDivide" ),
                            SignatureProperties::getDivideField);

            // The TextPosition enum name serves as both the message key prefix and the select key;
            // the options are 0 and 1.
            List<SelectOption> textAlignment = createOptions(SignatureForm.SignatureFormProps.TextPosition.name(), 0, 1 );
            setDefaultValue(group.select().options(SignatureForm.SignatureFormProps.TextPosition.name(), textAlignment ),
                            SignatureProperties::getTextPosition);
            setDefaultValue(group.checkbox().create("signatureName" ),
                            SignatureProperties::getWriteCertificateSubjectName);
            setDefaultValue(group.checkbox().create("signatureLocation" ),
                            SignatureProperties::getWriteCertificateLocation);
            setDefaultValue(group.checkbox().create("signatureCharacteristicName" ),
                            SignatureProperties::getWriteCertificateDistinguishedName);
            setDefaultValue(group.checkbox().create("signatureDate" ),
                            SignatureProperties::getWriteCertificateDate);
            setDefaultValue(group.checkbox().create("signatureReason" ),
                            SignatureProperties::getWriteCertificateReason);
        }

        if( matchesAll( FormFieldElement.class ) )
        {
            group = builder.group( "formField" );
            // Form field types 0 to 4; the type and the name take values only, without formulas.
            List<SelectOption> formFieldTypes = createOptions( "formFieldType", 0, 1, 2, 3, 4 );
            setDefaultValue(group.select().options( "formFieldType", formFieldTypes ),
                            FormFieldElement::getFormFieldType);
            setDefaultValue(group.input().text( "formFieldName" ),
                            FormFieldElement::getName);

            // The value function always returns null, so the input gets no default; outside simple
            // complexity, the item labels formula goes to the formula wrapper.
            addProperty(o -> o.input().text( "form field items" ),
                        formField -> null,
                        FormFieldElement::getItemLabelsFormula );
        }

        if( matchesAll( InteractiveSorting.class ) )
        {
            // tab 'interactive sorting': TODO not yet implemented
            builder.group("interactiveSorting").label().text( "interactiveSortingTodo", null, null, "TODO not yet implemented" );
        }

        if( matchesAll( Region.class ) )
        {
            // Suppress and keep together come from ReportComponent, the remaining flags from
            // Region.
            group = builder.group( "section" );

            addProperty(o -> o.checkbox().create("suppress"),
                        ReportComponent::isSuppress,
                        ReportComponent::getSuppressFormula);

            addProperty(o -> o.checkbox().create("drill down"),
                        Region::isSuppressOnDrillDown,
                        Region::getSuppressOnDrillDownFormula);
            addProperty(o -> o.checkbox().create("print at bottom of page"),
                        Region::isAtBottomOfPage,
                        Region::getAtBottomOfPageFormula);
            addProperty(o -> o.checkbox().create("new page before"),
                        Region::isNewPageBefore,
                        Region::getNewPageBeforeFormula);
            addProperty(o -> o.checkbox().create("new page after"),
                        Region::isNewPageAfter,
                        Region::getNewPageAfterFormula);
            addProperty(o -> o.checkbox().create("reset pagenumber after"),
                        Region::isResetPageNumber,
                        Region::getResetPageNumberFormula);
            addProperty(o -> o.checkbox().create("keep together"),
                        ReportComponent::isKeepTogether,
                        ReportComponent::getKeepTogetherFormula);
            // properties only for Section
            if( matchesAll( Section.class ) )
            {
                // Blank suppression, underlay and background color are added only when every
                // Region is also a Section.
                addProperty(o -> o.checkbox().create("suppress empty section"),
                            Section::getSuppressIfBlank,
                            Section::getSuppressIfBlankFormula);
                addProperty(o -> o.checkbox().create("underlay following section"),
                            Section::getUnderlayFollow,
                            Section::getUnderlayFollowFormula);
                addProperty(o -> o.chooser().color("background color", true),
                            ReportComponent::getBackColor,
                            ReportComponent::getBackColorFormula);
            }
        }

        if( matchesAll( Section.class ) )
        {
            // Sections get a position group with height only.
            group = builder.group( "position" );
            setDefaultValue(group.input().unitNumber("height", getMeasurementUnits(), measurementUnit),
                            ReportComponent::getHeight);
        }
        // Positioned elements get x, y, width and height; the group is skipped as soon as a text
        // part, field part or paragraph is in the selection.
        if( matchesAll( Element.class ) && !matchesAny( TextPart.class ) && !matchesAny( FieldPart.class ) &&
            !matchesAny( Paragraph.class ) )
        {
            group = builder.group( "position" );
            setDefaultValue(group.input().unitNumber("x_position", getMeasurementUnits(), measurementUnit),
                            ReportComponent::getX);
            setDefaultValue(group.input().unitNumber("y_position", getMeasurementUnits(), measurementUnit),
                            ReportComponent::getY);
            setDefaultValue(group.input().unitNumber("width", getMeasurementUnits(), measurementUnit),
                            ReportComponent::getWidth);
            setDefaultValue(group.input().unitNumber("height", getMeasurementUnits(), measurementUnit),
                            ReportComponent::getHeight);
        }

        // No hyperlink field is added when any component is a Line.
        if( matchesAll( HyperlinkProperties.class ) && !matchesAny( Line.class )  )
        {
            group = builder.group( "hyperlink" );
            addProperty(o -> o.input().text( "url" ),
                        HyperlinkProperties::getHyperlinkUrl,
                        HyperlinkProperties::getHyperlinkUrlFormula);
        }

        // The same builder, now holding every group added above, including those from the nested
        // text part builder.
        return builder;
    }

    /**
     * Adds the font group for this builder's components; called either on this builder or on a
     * nested one holding text parts.
     */
    private void addFontProperties()
    {
        group = builder.group( "font" );
        addProperty(o -> o.select().filter( "font name", "options.font" ),
                    FontProperties::getFontName,
                    FontProperties::getFontNameFormula);
        List<SelectOption> fontStyles = createOptions( "font style", 0, 1, 2, 3 );
        // Only the lowest two bits of the style are compared, matching options 0 to 3, so a style
        // of 6 is shown as 2.
        addProperty(o -> o.select().options("font style", fontStyles),
                    component -> ((FontProperties)component).getFontStyle() & 3,
                    FontProperties::getFontStyleFormula);
        // Font size is read in twips, with points as the first and preselected unit; at 20 twips
        // per point, a 12 pt size is stored as 240.
        List<Unit> fontSizeUnits = getFontSizeUnits();
        addProperty(o -> o.input().unitNumber("font size", fontSizeUnits, fontSizeUnits.get(0) /*points*/),
                    FontProperties::getFontSizeTwips,
                    FontProperties::getFontSizeFormula);
        addProperty(o -> o.chooser().color( "font color", true ),
                    FontProperties::getFontColor,
                    FontProperties::getFontColorFormula);
        addProperty(o -> o.checkbox().create("underline"),
                    FontProperties::isUnderline,
                    FontProperties::getUnderlineFormula);
        addProperty(o -> o.checkbox().create("strikeout"),
                    FontProperties::isStrikeout,
                    FontProperties::getStrikeoutFormula);
    }

    /**
     * Adds one control for a bean property unless its descriptor flags exclude it; the control
     * type follows the property's Java type.
     */
    private void addBeanProperty( @Nonnull JavaBean javaBean, @Nonnull PropertyDescriptor propertyDescriptor,
                                  boolean hasPreferredProperty )
    {
        // Hidden descriptors never appear, whatever the complexity.
        if( propertyDescriptor.isHidden() )
        {
            return;
        }

        // Expert properties appear only in complex mode.
        if( propertyDescriptor.isExpert() && complexity != ComponentComplexity.complex )
        {
            return;
        }

        // In simple mode, once any descriptor is preferred, only the preferred ones are shown; if
        // none is preferred, all remaining ones stay.
        if( hasPreferredProperty && !propertyDescriptor.isPreferred() && complexity == ComponentComplexity.simple )
        {
            return;
        }

        String key = propertyDescriptor.getName();

        String displayName = propertyDescriptor.getDisplayName();
        String description = propertyDescriptor.getShortDescription();
        // The display name is used only when it is set and differs from the short description;
        // otherwise the property name is the label.
        String label = displayName != null && !Objects.equals( displayName, description ) ? displayName : key;

        Function <UIPropertyContainer, UIProperty> type;
        // Cases are tested top to bottom, so the floating types must precede the Number case,
        // which would otherwise also catch Double, Float and BigDecimal as fixed numbers.
        switch( propertyDescriptor.getPropertyType() )
        {
            case Class<?> propertyType when propertyType == boolean.class || propertyType == Boolean.class:
                type = o -> o.checkbox().create( key, label, description );
                break;

            case Class<?> propertyType when propertyType == Color.class:
                type = o -> o.chooser().color( key, label, description, null, true );
                break;

            case Class<?> propertyType when propertyType == Double.class || propertyType == Float.class
                                            || propertyType == BigDecimal.class || propertyType == double.class
                                            || propertyType == float.class:
                type = o -> o.input().floatNumber( key, label, description );
                break;

            case Class<?> propertyType when Number.class.isAssignableFrom( propertyType ) || propertyType == int.class
                                            || propertyType == long.class || propertyType == short.class
                                            || propertyType == byte.class:
                type = o -> o.input().fixedNumber( key, label, description );
                break;

            // A null type and every other type, such as String, get a plain text input.
            case null, default:
                type = o -> o.input().text( key, label, description );
        }

        // Both functions ignore their argument and query the captured bean by property name. A
        // ReportException is passed to ErrorCode.throwAny and its result thrown, because
        // Function.apply cannot throw checked exceptions.
        addProperty( type,
                     bean -> {
                         try
                         {
                             return javaBean.getBeanPropertyValue( key );
                         }
                         catch( ReportException e )
                         {
                             throw ErrorCode.throwAny( e );
                         }
                     },
                     bean -> {
                         try
                         {
                             return javaBean.getBeanPropertyFormula( key );
                         }
                         catch( ReportException e )
                         {
                             throw ErrorCode.throwAny( e );
                         }
                     });
    }

    /**
     * Builds the unit list once and picks the user's unit on that first call; later calls return
     * the cached list without touching measurementUnit.
     */
    private @Nonnull List<Unit> getMeasurementUnits()
    {
        if (measurementUnits == null) {
            AdHocUserSettings settings = null;
            // Without a current user, or without stored settings, the default measuring unit
            // factor is used.
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            if (currentUser != null) {
                settings = currentUser.getValue(AdHocServerPlugin.USERFIELD_ADHOC_SETTINGS);
            }
            double factor = settings != null ? settings.getMeasuringUnit() : AdHocUserSettings.getDefaultMeasuringUnit();

            // Each factor expresses one twip in that unit, with twips at 1.0: an inch is 1440
            // twips, hence 1/1440, and a point is 20 twips, hence 1/20.
            measurementUnits = List.of( new Unit( 1.0 / 1440.0, messages.getMsg( "inch" ) ),
                                        new Unit( 0.0017638888888888888, messages.getMsg( "cm" ) ),
                                        new Unit( 0.017638888888888888, messages.getMsg( "mm" ) ),
                                        new Unit( 1.0 / 20.0, messages.getMsg( "point" ) ),
                                        new Unit( 1.0 / 15.0, messages.getMsg( "pixel" ) ),
                                        new Unit( 1.0, messages.getMsg( "twips" ) ) );

            for(Unit u : measurementUnits) {
                // Doubles are compared with a tolerance of 1e-6, so a stored factor of 0.05
                // matches the point unit; with no match, measurementUnit stays null.
                if (Math.abs(factor - u.getFactor()) < 0.000001d) {
                    measurementUnit = u;
                    break;
                }
            }
        }
        return measurementUnits;
    }

    /**
     * Font sizes offer only points, pixels and twips; a new list is built on each call, and its
     * first entry is the default unit.
     */
    private static @Nonnull List<Unit> getFontSizeUnits()
    {
        return List.of( new Unit( 1.0 / 20.0, messages.getMsg( "point" ) ),
                        new Unit( 1.0 / 15.0, messages.getMsg( "pixel" ) ),
                        new Unit( 1.0, messages.getMsg( "twips" ) ) );
    }

    /**
     * Pairs each value with a label looked up under prefix, dot and value; prefix font style with
     * value 2 gives option value 2 labelled by key font style.2.
     */
    private @Nonnull List<SelectOption> createOptions( String prefix, Object @Nonnull ... values )
    {
        List<SelectOption> options = new ArrayList<>();
        for( Object value : values )
        {
            options.add( new SelectOption( String.valueOf( value ), messages.getMsg( prefix + "." + value ) ) );
        }
        return options;
    }

    /**
     * Builds a fresh five-option style select, values 0 to 4, under the given key in the given
     * container.
     */
    private @Nonnull UIProperty createBorderStyleSelect( @Nonnull UIPropertyContainer container, @Nonnull String key )
    {
        List<SelectOption> options = createOptions( "style", 0, 1, 2, 3, 4 );
        return container.select().options( key, options );
    }

    /**
     * Checks the runtime class, so a component matches any class or interface it extends or
     * implements; an empty list returns true.
     */
    private boolean matchesAll( Class<?> clazz )
    {
        for( int i = 0; i < components.size(); i++ )
        {
            if( !clazz.isAssignableFrom( components.get( i ).getClass() ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty list.
     */
    private boolean matchesAny( Class<?> clazz )
    {
        for( int i = 0; i < components.size(); i++ )
        {
            if( clazz.isAssignableFrom( components.get( i ).getClass() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * In simple complexity the control goes straight into group. Otherwise a UIFormulaProperty is
     * added to group first, its default is set to the shared formula text, and the control is
     * created inside it. A null value function adds the control without a default.
     */
    private <T extends ReportComponent> void addProperty(
            @Nonnull Function<@Nonnull UIPropertyContainer, @Nonnull UIProperty> buildingFunction,
            @Nullable Function<T, Object> valueFunction,
            @Nonnull Function<T, FormulaField> formulaFunction )
    {
        UIPropertyContainer parentProperty;
        if( complexity == ComponentComplexity.simple )
        {
            parentProperty = group;
        }
        else
        {
            UIFormulaProperty formula = new UIFormulaProperty( group );
            setDefaultValue( group.custom( formula ),
                             (T component) -> {
                                 FormulaField formulaField = formulaFunction.apply( component );
                                 // A component without a formula contributes null, so a selection
                                 // mixing formula and no formula yields mixed state on the
                                 // wrapper.
                                 return formulaField != null ? formulaField.getFormula() : null;
                             } );
            parentProperty = formula;
        }
        UIProperty property = buildingFunction.apply( parentProperty );
        if( valueFunction != null )
        {
            setDefaultValue( property, valueFunction );
        }
    }

    /**
     * Applies the value function to every component; the first result becomes the candidate, and
     * any later difference marks the property mixed and stops.
     */
    @SuppressWarnings( "unchecked" )
    private <T extends ReportComponent> void setDefaultValue( @Nonnull UIProperty property,
                                                              @Nonnull Function<T, Object> valueFunction )
    {
        Object defaultValue = null;
        for( int i = 0; i < components.size(); i++ )
        {
            Object value = valueFunction.apply( (T)components.get( i ) );
            // With values 2, 2 and 3, the candidate survives the second component and mixed state
            // is set at the third.
            if( i > 0 && !Objects.equals( value, defaultValue ) )
            {
                builder.mixedState( property );
                return;
            }
            defaultValue = value;
        }

        // A shared null, or an empty components list, leaves the property without a default.
        if( defaultValue != null )
        {
            if( property instanceof UIOptions )
            {
                // Select and radio option values are strings, so an Integer 2 becomes the text 2,
                // matching String.valueOf in createOptions.
                defaultValue = defaultValue.toString();
            }
            else if( property instanceof UIColorProperty )
            {
                // Color values are cast to Integer and turned into an upper-case HTML color
                // string.
                defaultValue = ColorUtils.convertAbgrToHtmlColor( (Integer)defaultValue ).toUpperCase();
            }
            builder.defaultValue( property, defaultValue );
        }
    }

}
