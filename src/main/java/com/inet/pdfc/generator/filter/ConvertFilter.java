/*
 * Turns one page of raw drawable elements into the element model the comparison works on.
 * sortOrFilterPage drives the work. It builds per-style text metrics, splits unrotated text by
 * kerning, sets rotated text aside by angle, records annotation highlights and may merge images.
 * It then sorts, converts text into words and shapes into lines or curves, may combine lines,
 * turns detected underlines into word styles, adjusts text-linked annotations, sorts again and
 * inserts rebuilt rotated text lines. Flags read in the constructor steer each step. The mode
 * setters, init and the highlight collector carry state across calls, and finalizeFilterPage is a
 * separate public pass over line elements.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.convert.ImageGroup;
import com.inet.pdfc.generator.filter.convert.TextElementGroup;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.filter.line.LineCombineSorterOld;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight.Appearance;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.plugin.pdfparser.PdfAnnotation;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementCluster;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.LocationUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.utils.UmlautsUtils;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Convert the raw elements into the model elements. Group text and merge the images if required. After this filter, the elements are
 * ready for the compare.
 */
@InternalApi
public class ConvertFilter extends SortFilterBase
{

    /**
     * The name of this filter
     */
    public final static String FILTER_NAME = "convert";

    /**
     * Key for annotations
     */
    public static final String ANNOTATIONS_KEY = "ANNOTATION";

    /**
     * Tolerance for comparing double values
     */
    public static final double DOUBLE_TOLERANCE = 0.05;

    /**
     * Read once from the profile. In underline detection it widens the search rectangle on both
     * ends of a horizontal line and limits how far word edges may sit from the line's ends.
     */
    private double lineTolerance;

    /**
     * Passed to ElementSorter.alignAndSort in both sorts of sortOrFilterPage, the one before
     * conversion and the one after underline filtering.
     */
    private double textAlignRatio;

    /**
     * Receives every analyze call and combines the split line elements after conversion when
     * combineLines is set. The implementation is picked in the constructor from the
     * "LineCombineSorter" profile value.
     */
    private LineCombineSorter lineCombiner;

    /**
     * True only when the continuous-compare setting equals "STRICT" in any letter case. When set,
     * filterUnderlines keeps a detected underline in the page instead of removing it.
     */
    private boolean strictContinuous;

    /**
     * Collects the annotation highlights of each page and side. sortOrFilterPage fills it and
     * getHighlightProvider hands out this same instance.
     */
    private AnnotationHighlightData highlightData = new AnnotationHighlightData();

    /**
     * May be null; then custom annotation appearances are not stored and image groups render with
     * a null cache. Set by the constructor and replaced by init.
     */
    private transient PdfcRenderCache renderCache;

    /**
     * Inverse of the case-sensitive compare setting. When true, and not in recommendations mode,
     * convertElements rewrites each word with umlauts replaced and lower-cased.
     */
    private boolean caseInsensitive;

    /**
     * True when images are a configured compare type; enables mergeImages outside recommendations
     * mode.
     */
    private boolean compareImages;

    /**
     * Decides whether shapes are split into single line and curve segments and whether the line
     * combiner runs. It is set when lines are compared, when text styles are compared together
     * with text, or when the filter list contains "BASELINETABLE".
     */
    private boolean combineLines;

    /**
     * Gates adjustLinkedAnnotations; without annotation comparing the list passes through
     * untouched.
     */
    private boolean compareAnnotations;

    /**
     * Requires both the invisible-elements plugin and "INVISIBLEELEMENTS" in the filter list. It
     * turns on tiny-line removal after line combining.
     */
    private boolean hideInvisible;

    /**
     * Set only from the plugin being loaded, never from the profile. In recommendations mode it
     * keeps rotated text that isExcluded would otherwise drop.
     */
    private final boolean hideRotation;

    /**
     * Set once by setTextSelectionMode and given as the third argument to the final alignAndSort
     * of each page.
     */
    private boolean textSelection;

    /**
     * Set once by setRecommendationsMode. It excludes annotations and, unless hideRotation,
     * rotated text. It also drops curves and diagonal lines, keeps images unmerged and unchanged,
     * and skips case folding.
     */
    private boolean recommendations;

    /**
     * Only read by finalizeFilterPage, which does nothing when lines are not compared.
     */
    private boolean compareLines;

    /**
     * When false, sortOrFilterPage flattens structure elements before any other step.
     */
    private boolean useStructure;

    /**
     * @param config the config
     * @param storeMap the stored data
     */
    public ConvertFilter( IProfile config, PdfcRenderCache storeMap )
    {
        // The render cache can be null here and set later through init.
        super( FILTER_NAME );
        this.renderCache = storeMap;
        lineTolerance = config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE );
        textAlignRatio = config.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
        // Calling equalsIgnoreCase on the constant makes a missing setting count as not strict.
        strictContinuous = "STRICT".equalsIgnoreCase( config.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
        caseInsensitive = !config.getBool( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE );
        List<CompareType> compareTypes = EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TYPES, CompareType.class );
        List<TextStyleType> compareTextStyles = EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.class );
        compareImages = compareTypes.contains( CompareType.IMAGE );
        compareLines = compareTypes.contains( CompareType.LINE );
        compareAnnotations = compareTypes.contains( CompareType.ANNOTATION );
        // The filter list is matched by substring, so any filter name containing "BASELINETABLE"
        // also turns line combining on.
        combineLines = compareTypes.contains( CompareType.LINE )
            || ( compareTextStyles.contains( TextStyleType.STYLES ) && compareTypes.contains( CompareType.TEXT ) )
            || config.getString( PDFCProperty.FILTERS ).contains( "BASELINETABLE" );
        useStructure = SettingUtil.isUseStructureInFilters( config );
        ServerPluginManager instance = ServerPluginManager.getInstance();
        // Both the plugin check and the filter list must agree; the second line only narrows the
        // first.
        hideInvisible = instance.isPluginLoaded( "filter.invisibleelements" );
        hideInvisible &= config.getString( PDFCProperty.FILTERS ).contains( "INVISIBLEELEMENTS" );
        hideRotation = instance.isPluginLoaded( "filter.hiderotation" );
        // Only the exact value "old" picks the older sorter; any other value, including none,
        // gives the current one.
        if( "old".equals( config.getString( "LineCombineSorter" ) ) )
        {
            lineCombiner = new LineCombineSorterOld();
        }
        else
        {
            lineCombiner = new LineCombineSorter();
        }
        // Filled shapes are never combined, whichever sorter was chosen.
        lineCombiner.setCombineFilledShapes( false );
    }

    @Override
    public List<FeatureKey> getAcceptedPreAnalyzeFeatures()
    {
        // The list is empty unless the language analysis plugin is loaded; then it holds only the
        // language detection feature.
        List<FeatureKey> result = new ArrayList<>();
        if( ServerPluginManager.getInstance().isPluginLoaded( "analysis.language" ) )
        {
            result.add( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION );
        }
        return result;
    }

    /**
     * Enable the text selection mode.
     */
    public void setTextSelectionMode()
    {
        // One-way switch; nothing in the class turns text selection mode off again.
        textSelection = true;
    }

    /**
     * Enable the recommendations mode, which excludes annotations and rotated text.
     */
    public void setRecommendationsMode()
    {
        // One-way switch read by isExcluded, convertElements, convertShape, splitShapeIntoLines
        // and sortOrFilterPage.
        recommendations = true;
    }

    /**
     * @param dre the filtered DrawableElement
     * @return true if the DrawableElement should be excluded
     */
    private boolean isExcluded( DrawableElement dre )
    {
        // Outside recommendations mode no element is ever excluded.
        if( !recommendations )
        {
            return false;
        }
        // Annotations are checked before hideRotation, so that plugin never keeps annotations in
        // recommendations mode.
        if( dre.getType() == ElementType.Annotation )
        {
            return true;
        }
        if( hideRotation )
        {
            return false;
        }
        // Only text and word elements with a non-zero rotation are excluded; rotated shapes and
        // images stay.
        return dre.getRotation() != 0 && ( dre instanceof TextElement || dre instanceof WordElement );
    }

    @Override
    public void analyze( int pageIndex, Dimension pageSize, List<@Nonnull DrawableElement> pageElements, boolean source )
    {
        // The line combiner gets the same analyze call as the base class, so it has seen the page
        // before sortOrFilterPage hands it the converted elements.
        super.analyze( pageIndex, pageSize, pageElements, source );
        lineCombiner.analyze( pageIndex, pageSize, pageElements, source );
    }

    /**
     * Transform the RawElements to DrawableElement. Group elements for the compare.
     */
    @Nonnull
    @Override
    public List<@Nonnull DrawableElement> sortOrFilterPage( int pageIndex, @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                            boolean source, List<CompareDiffGroup> diffGroups )
    {
        if( !useStructure )
        {
            // With structures disabled, all later steps work on a flat list.
            pageElements = StructureElement.unpack( pageElements );
        }

        //calculate styles
        Map<TextStyle, List<TextElement>> elementsPerStyle = new HashMap<>();
        // Groups the non-excluded text elements by equal TextStyle. The kerning and space-width
        // averages are then computed per group, before the split and conversion steps that follow.
        pageElements.stream().filter( dre -> dre.getType() == ElementType.Text && !isExcluded( dre ) ).forEach( dre -> {
            TextElement te = (TextElement)dre;
            List<TextElement> elements = elementsPerStyle.get( te.getStyle() );
            if( elements == null )
            {
                elements = new ArrayList<>();
                elementsPerStyle.put( te.getStyle(), elements );
            }
            elements.add( te );
        } );
        elementsPerStyle.forEach( ( style, elements ) -> {
            TextModuleUtils.calculateAverageKerning( elements );
            TextModuleUtils.calculateActualSpaceWidth( elements );
        } );

        // Sized to the page because most elements pass through one-to-one; kerning splits can only
        // make it grow.
        List<@Nonnull DrawableElement> splittedText = new ArrayList<>( pageElements.size() );
        // Keyed by the exact rotation value, so text at slightly different angles ends up in
        // separate groups.
        Map<Double, TextElementGroup> rotatedText = new HashMap<>();
        List<HighlightData.Highlight> highlights = null;
        // The bound is fixed before the loop; the loop never changes pageElements.
        int lastElement = pageElements.size();
        for( int i = 0; i < lastElement; i++ )
        {
            DrawableElement dre = pageElements.get( i );
            if( isExcluded( dre ) )
            {
                continue;
            }
            double rotation = dre.getRotation();
            if( dre.getType() == ElementType.Text )
            {
                // Text whose rotation is a multiple of π stays in the normal flow. For example,
                // rotation π gives (2π) % π = 0 and is not set aside, while rotation π/2 gives
                // π/2, above 0.01, and goes to the rotated groups. Only TextElement instances are
                // grouped; other text-typed elements fall through to the normal branch.
                if( rotation != 0 && Math.abs( ( rotation + Math.PI ) % Math.PI ) > 0.01 && dre instanceof TextElement )
                {
                    TextElementGroup group = rotatedText.get( Double.valueOf( rotation ) );
                    if( group == null )
                    {
                        group = new TextElementGroup( (TextElement)dre );
                        rotatedText.put( Double.valueOf( rotation ), group );
                    }
                    else
                    {
                        group.add( (TextElement)dre );
                    }
                }
                else
                {
                    if( dre instanceof TextElement )
                    {
                        // A null result means the element needs no split and is kept as it is.
                        List<? extends DrawableElement> list = TextModuleUtils.splitByKerning( (TextElement)dre );
                        if( list != null )
                        {
                            splittedText.addAll( list );
                        }
                        else
                        {
                            splittedText.add( dre );
                        }
                    }
                    else
                    {
                        splittedText.add( dre );
                    }
                }

            }
            else
            {
                splittedText.add( dre );
            }

            // The annotation element itself stays in the page list; the code below only adds a
            // highlight for it.
            if( !( dre instanceof AnnotationElement ) )
            {
                continue;
            }

            AnnotationElement anno = (AnnotationElement)dre;
            Appearance appearance = getHighlightAppearance( anno );
            // Popups, zero-size annotations and subtypes without a mapped appearance produce no
            // highlight.
            if( "Popup".equals( anno.getSubtype() ) || appearance == null )
            {
                continue;
            }
            Rectangle rect = LocationUtils.getOutline( dre );
            AnnotationHighlight highlight = new AnnotationHighlight( rect, anno );
            highlight.setType( anno.getSubtype() );
            // Created lazily, so a page without highlightable annotations stores nothing in
            // highlightData.
            if( highlights == null )
            {
                highlights = new ArrayList<>();
            }
            // Custom appearances are only cached when the annotation has its own appearance and a
            // render cache exists; the cache of the current side is used.
            if( appearance == Appearance.CUSTOM && anno.hasAppearance() && renderCache != null )
            {
                DocumentCache usedCache = renderCache.get( source );
                PersistenceKey key;
                // PDF annotations are keyed by their appearance id, so an appearance already
                // cached under that key is not stored again. Other annotations always get a new
                // key from putCustomPage.
                if( dre instanceof PdfAnnotation )
                {
                    PdfAnnotation pdfAnnotation = (PdfAnnotation)dre;
                    key = PersistenceKey.create( "annotation" + pdfAnnotation.getAppearanceId() );
                    if( !usedCache.hasKey( key ) )
                    {
                        usedCache.putCustomPage( anno.getAppearance(), key );
                    }
                }
                else
                {
                    key = usedCache.putCustomPage( anno.getAppearance() );
                }
                highlight.setRenderCacheKey( key.keyValue() );
            }
            highlights.add( highlight );
        }
        if( highlights != null )
        {
            // Stored per page index and side, and only when at least one highlight was built.
            highlightData.put( pageIndex, source, highlights );
        }

        // image merge not in recommendation mode
        if( compareImages && !recommendations )
        {
            // Image merging runs before the first sort because mergeImages moves all images to the
            // end of the list.
            splittedText = mergeImages( splittedText, source );
        }
        // Text conversion consumes runs of consecutive elements, so this sort decides which text
        // elements convertText sees together.
        ElementSorter.alignAndSort( splittedText, textAlignRatio, true );
        // Defaults to true. Only a PdfcSession whose "filter.nobreakiterator" property parses to
        // true turns it off; any other value keeps it on.
        boolean newItLocale = true;
        if( SessionLocator.exists() )
        {
            if( SessionLocator.getCurrent() instanceof PdfcSession )
            {
                PdfcSession session = (PdfcSession)SessionLocator.getCurrent();
                String value = session.getSessionProperties().getProperty( "filter.nobreakiterator" );
                if( value != null )
                {
                    newItLocale = !( Boolean.valueOf( value ).booleanValue() );
                }
            }
        }

        // From here on the list holds words, line and curve segments, images and rebuilt
        // structures instead of raw elements.
        @Nonnull
        List<@Nonnull DrawableElement> result = convertElements( splittedText, pageIndex, source, newItLocale );

        // Now drawable elements are splitted into lines and the lines can be combined
        if( combineLines )
        {
            // remove tiny lines before the lines are combined
            if( recommendations || result.size() > 1000000 && hideInvisible )
            {
                // Runs in recommendations mode, or when hideInvisible is set and the page holds
                // more than one million elements.
                result = removeTinyLines( result );
            }
            // The combiner gets no diff groups here.
            result = lineCombiner.sortOrFilterPage( pageIndex, result, source, null );
            // remove tiny lines again
            if( !recommendations && result.size() > 0 && hideInvisible )
            {
                // Outside recommendations mode, lines that are still tiny after combining are
                // removed when hideInvisible is set.
                result = removeTinyLines( result );
            }
        }

        // Underlines are resolved first, so annotation adjusting sees the words with their new
        // styles and without the removed lines.
        result = adjustLinkedAnnotations( filterUnderlines( result ) );

        // Runs after every removal so the order reflects the final element set.
        ElementSorter.alignAndSort( result, textAlignRatio, textSelection );
        if( rotatedText.size() > 0 )
        {
            // Rotated lines are inserted by binary search with ElementSorter.YX_COMPARATOR, so
            // this has to follow the final sort.
            mergeRotatedText( rotatedText, result, pageIndex, source, newItLocale );
        }
        return result;
    }

    /**
     * Remove filled lines whose both sides have the same paint.
     *
     * @param pageIndex the index of the page
     * @param pageElements the elements of the page
     * @param source true, if it is the source
     * @return the remaining elements
     */
    @Nonnull
    public List<@Nonnull DrawableElement> finalizeFilterPage( int pageIndex, @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                              boolean source )
    {
        // Returns the same list instance, not a copy.
        if( !compareLines )
        {
            // no line processing
            return pageElements;
        }
        // remove fill lines with same color to prevent invalid differences
        List<DrawableElement> result = new ArrayList<>( pageElements.size() );
        for( DrawableElement element : pageElements )
        {
            switch( element.getType() )
            {
                case Line:
                case LineHorizontal:
                case LineVertical:
                case Curve:
                    // Only line and curve types reach this cast.
                    GeomShape geom = (GeomShape)element;
                    // Only elements without a visible stroke are candidates. One whose
                    // TwoSidedPaint has equal, non-null paints on both sides marks no edge between
                    // differently painted areas and is dropped.
                    if( geom.getStroke() == null || geom.getStrokePaint() == null )
                    {
                        if( geom.getFillPaint() instanceof TwoSidedPaint )
                        {
                            TwoSidedPaint fillPaint = (TwoSidedPaint)geom.getFillPaint();
                            Paint side1 = fillPaint.getPaint( true );
                            Paint side2 = fillPaint.getPaint( false );
                            if( side1 != null && side2 != null && side1.equals( side2 ) )
                            {
                                continue;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            result.add( element );
        }
        return result;
    }

    /**
     * Adjust the bounds of annotations that are linked to text, so that they end at the text below them.
     *
     * @param list the elements of the page
     * @return the result
     */
    @Nonnull
    private List<@Nonnull DrawableElement> adjustLinkedAnnotations( @Nonnull List<@Nonnull DrawableElement> list )
    {
        // Without annotation comparing the list is returned as it came.
        if( !compareAnnotations )
        {
            return list;
        }

        // Built at most once per call over the whole list, and only when an annotation taller than
        // twice its text needs merged bounds. A recursive call on structure children builds its
        // own cluster.
        ElementCluster cluster = null;
        int size = list.size();
        for( int i = 0; i < size; i++ )
        {
            DrawableElement e = list.get( i );
            // Annotations inside structures are adjusted in place; the returned child list is the
            // same one.
            if( e.getType().isStructuralType() )
            {
                adjustLinkedAnnotations( ( (StructureElement)e ).getChildren() );
            }
            if( e.getType() != ElementType.Annotation )
            {
                continue;
            }
            AnnotationElement anno = (AnnotationElement)e;
            if( !anno.isLinkedToText() )
            {
                continue;
            }

            // enlarge the annotation bounds by an eighth of its height to find the text below
            Rectangle2D bounds = LocationUtils.getNormedBounds( anno );
            Rectangle2D compareRect = LocationUtils.resize( bounds, bounds.getHeight() / 8 );

            // The scan runs backwards from the annotation. Words are expected before it in the
            // sorted list, and the scan stops at the first word that lies wholly above the
            // enlarged rectangle.
            double minY = compareRect.getY();
            for( int j = i - 1; j >= 0; j-- )
            {
                e = list.get( j );
                if( e.getType() != ElementType.TextWord )
                {
                    continue;
                }

                Rectangle2D text = LocationUtils.getNormedBounds( e.getBounds() );
                if( text.getMaxY() < minY )
                {
                    // The text is too far away, so we take the next annotation
                    break;
                }

                // Only words that lie entirely inside the enlarged rectangle can anchor the
                // annotation.
                if( !compareRect.contains( text ) )
                {
                    continue;
                }
                // A taller annotation covers more than one line, so its bounds are rebuilt from
                // the covered words and images instead of being cut to this one word.
                if( bounds.getHeight() > 2 * text.getHeight() )
                {
                    // The annotation is higher as the text, so we have only to change its size
                    if( cluster == null )
                    {
                        cluster = new ElementCluster( list, true );
                    }
                    mergeAnnotationBounds( cluster, anno, bounds );
                    break;
                }

                // Keeps the annotation's top, width and x, the last shifted left by 0.05, and
                // moves its bottom to the word's bottom. The negative height puts the origin at
                // the bottom. Example: top 100 and word bottom 110 give y 110, height -10,
                // spanning 100 to 110.
                anno.setBounds( new Rectangle2D.Double( bounds.getX() - 0.05, text.getMaxY(), bounds.getWidth(),
                                                        -( text.getMaxY() - bounds.getY() ) ) );
                break;
            }
        }
        return list;
    }

    /**
     * If the annotation is higher as the one line text bellow, its bounds are set to the areas of the covered text and images.
     */
    private void mergeAnnotationBounds( ElementCluster cluster, AnnotationElement anno, Rectangle2D bounds )
    {
        // Sorted in Y then X order so rows are met top to bottom and each new row starts a new
        // area.
        List<DrawableElement> compareElements = cluster.getElementsInArea( bounds, false );
        Collections.sort( compareElements, ElementSorter.YX_COMPARATOR );
        Rectangle2D area = null;
        List<Rectangle2D> areas = new ArrayList<>( 2 );
        // Words and images that lie at least 80 percent inside the annotation are joined into
        // rows. An element not reaching below the current row's bottom is merged into it; a lower
        // one closes the row and starts the next. Example: words ending at y 20, 20 and 35 give
        // rows ending at 20 and 35.
        for( DrawableElement e2 : compareElements )
        {
            if( e2.getType() != ElementType.TextWord && e2.getType() != ElementType.Image )
            {
                continue;
            }
            Rectangle2D b = e2.getBounds();
            if( !overlapsEnough( bounds, b ) )
            {
                continue;
            }
            if( area == null )
            {
                area = b;
            }
            else if( LocationUtils.getMaxY( area ) >= LocationUtils.getMaxY( b ) )
            {
                area = LocationUtils.union( b, area );
            }
            else
            {
                areas.add( area );
                area = b;
            }
        }
        if( area != null )
        {
            areas.add( area );
        }
        if( areas.isEmpty() )
        {
            return;
        }
        // Several rows keep the first as the main bounds, shifted left by 0.05, and put every
        // further row into the additional bounds.
        if( areas.size() > 1 )
        {
            // Hack: set the first bounds in the normal bounds and the others into the additional bounds
            anno.setBounds( areas.get( 0 ) );
            anno.setX( anno.getX() - 0.05 );
            anno.setAdditionalBounds( areas.subList( 1, areas.size() )
                                           .stream()
                                           .map( r -> new AdditionalBoundsInfo( LocationUtils.getDoubleBounds( r ), 0 ) )
                                           .toArray( AdditionalBoundsInfo[]::new ) );
        }
        else
        {
            // With a single row, the annotation keeps its own top, x and width and only its bottom
            // moves to the row's bottom, written with a negative height.
            Rectangle2D b = LocationUtils.getNormedBounds( anno );
            double maxY = LocationUtils.getMaxY( areas.get( 0 ) );
            anno.setBounds( new Rectangle2D.Double( b.getX() - 0.05, maxY, b.getWidth(), -( maxY - b.getY() ) ) );
        }
    }

    /**
     * Negative heights are normalized first. The result is true when area2 lies inside area1 or
     * the overlap is more than 80 percent of area2's area. Example: a 10 by 10 area2 with a 9 by
     * 10 overlap gives 90 > 80, true; an 8 by 10 overlap gives exactly 80, false.
     */
    private boolean overlapsEnough( Rectangle2D area1, Rectangle2D area2 )
    {
        if( area1.getHeight() < 0 )
        {
            area1 = LocationUtils.getNormedBounds( area1 );
        }
        if( area2.getHeight() < 0 )
        {
            area2 = LocationUtils.getNormedBounds( area2 );
        }
        if( area1.contains( area2 ) )
        {
            return true;
        }
        Rectangle2D.Double intersection = new Rectangle2D.Double();
        Rectangle2D.intersect( area1, area2, intersection );
        double size2 = area2.getWidth() * area2.getHeight();
        return intersection.getWidth() * intersection.getHeight() > size2 * 0.8;
    }

    /**
     * Remove lines that are too small to be visible, including their stroke width.
     *
     * @param result the elements
     * @return the elements without the tiny lines
     */
    @Nonnull
    protected List<@Nonnull DrawableElement> removeTinyLines( @Nonnull List<@Nonnull DrawableElement> result )
    {
        // Copy on first removal: the new list is only created when the first tiny line is found,
        // and the elements before it are copied in bulk. With nothing removed, the input list
        // itself is returned.
        List<DrawableElement> ret = null;
        for( int i = 0; i < result.size(); i++ )
        {
            DrawableElement element = result.get( i );
            // Applies to curves and to every type whose base type is Line.
            if( element.getType() == ElementType.Curve || element.getType().getBaseType() == ElementType.Line )
            {
                Rectangle2D bounds = LocationUtils.getNormedBounds( element );
                double w = bounds.getWidth();
                double h = bounds.getHeight();
                // Size is measured as the diagonal of the normalized bounds.
                double l = Math.sqrt( w * w + h * h );
                // A short line gets a second chance with its stroke width added to both sides; a
                // stroke only counts when it has a paint. Example: a 0.3 by 0.3 line has diagonal
                // 0.42; a stroke of 0.5 makes it 0.8 by 0.8 with diagonal 1.13, so it stays, while
                // without a stroke it is removed.
                if( l <= 0.75 )
                {
                    GeomShape geo = (GeomShape)element;
                    double sw = 0;
                    if( geo.getStroke() != null && geo.getStrokePaint() != null )
                    {
                        sw = geo.getStroke().getLineWidth();
                    }
                    w += sw;
                    h += sw;
                    l = Math.sqrt( w * w + h * h );
                    if( l > 0.75 )
                    {
                        if( ret != null )
                        {
                            ret.add( element );
                        }
                    }
                    else if( ret == null )
                    {
                        // At least one element is dropped, hence the capacity of one less than the
                        // input.
                        ret = new ArrayList<>( result.size() - 1 );
                        if( i > 0 )
                        {
                            ret.addAll( result.subList( 0, i ) );
                        }
                    }
                }
                else if( ret != null )
                {
                    ret.add( element );
                }
            }
            else if( ret != null )
            {
                ret.add( element );
            }
        }
        if( ret != null )
        {
            return ret;
        }
        return result;
    }

    /**
     * Put all images into a list and merge them if possible. The merged images are added to the returned list.
     *
     * @return the elements with the merged images, or the given list if it contains no images
     */
    private List<DrawableElement> mergeImages( List<@Nonnull DrawableElement> old, boolean source )
    {
        // Same copy-on-first-hit approach as removeTinyLines. All images are taken out, and the
        // merged groups are appended at the end of the returned list. With no images the input
        // list is returned unchanged.
        List<ImageElement> images = new ArrayList<>( 64 );

        // Collect the images and remove them from the old elements
        List<DrawableElement> result = null;
        for( int i = 0; i < old.size(); i++ )
        {
            DrawableElement element = old.get( i );
            if( element instanceof ImageElement )
            {
                if( result == null )
                {
                    result = new ArrayList<>( old.size() );
                    result.addAll( old.subList( 0, i ) );
                }
                images.add( (ImageElement)element );
            }
            else if( result != null )
            {
                result.add( element );
            }
        }
        if( result == null )
        {
            return old;
        }
        mergeImageElements( images, result, source );
        return result;
    }

    /**
     * Merge adjacent images in every merge direction and add the rendered groups to the result.
     *
     * @param imageElements the image elements
     */
    private void mergeImageElements( List<@Nonnull ImageElement> imageElements, List<@Nonnull DrawableElement> result,
                                     boolean source )
    {
        // For hRect, the inner loop stops at the first following non-null group that cannot merge,
        // which relies on this Y then X order.
        Collections.sort( imageElements, ElementSorter.YX_COMPARATOR );
        List<ImageGroup> imageGroups =
            imageElements.stream().map( e -> new ImageGroup( e, source ) ).collect( Collectors.toList() );
        // Each merge direction is applied in enum order. Within a direction, passes repeat until
        // one makes no merge, because a grown group can then reach groups it did not touch before.
        for( ImageGroup.MergeDirection md : ImageGroup.MergeDirection.values() )
        {
            for( ;; )
            {
                int merges = 0;
                for( int i = 0; i < imageGroups.size(); i++ )
                {
                    ImageGroup group = imageGroups.get( i );
                    if( group == null )
                    {
                        continue;
                    }
                    for( int j = i + 1; j < imageGroups.size(); j++ )
                    {
                        ImageGroup g = imageGroups.get( j );
                        if( g != null && g.canMerge( group, md ) )
                        {
                            group.merge( g );
                            // A merged group is set to null instead of removed, so indices stay
                            // valid during the pass; the null slots are skipped afterwards.
                            imageGroups.set( j, null );
                            merges++;
                        }
                        else if( md == ImageGroup.MergeDirection.hRect && g != null )
                        {
                            break;
                        }
                    }
                }
                // The list is compacted only when a pass merged more than two thirds of it, using
                // integer division. Example: 30 groups with 21 merges exceed 20 and shrink to 9
                // entries; with 20 merges the null slots remain.
                if( merges > imageGroups.size() * 2 / 3 )
                {
                    List<ImageGroup> list = new ArrayList<>( imageGroups.size() - merges );
                    for( int i = 0; i < imageGroups.size(); i++ )
                    {
                        ImageGroup group = imageGroups.get( i );
                        if( group == null )
                        {
                            continue;
                        }
                        list.add( group );
                    }
                    imageGroups = list;
                }
                if( merges <= 0 )
                {
                    break;
                }
            }
        }
        for( ImageGroup group : imageGroups )
        {
            if( group == null )
            {
                continue;
            }
            // A group whose rendering gives null is left out, so its images do not reach the
            // result at all.
            ImageElement renderedGroup = group.render( renderCache );
            if( renderedGroup != null )
            {
                result.add( renderedGroup );
            }
        }
    }

    /**
     * Transform the bsElements to DrawableElements.
     */
    @Nonnull
    private List<@Nonnull DrawableElement> convertElements( List<@Nonnull DrawableElement> pageElements, int pageIndex,
                                                                  boolean source, boolean newItLocale )
    {
        List<DrawableElement> result = new ArrayList<>( pageElements.size() );
        // An empty input gives a new, empty list and skips the language lookup.
        if( pageElements.size() < 1 )
        {
            return result;
        }

        // The country of the language for this side is handed to every text conversion of this
        // call.
        String country = LanguageManager.getInstance().getLanguage( source ).getCountry();
        // One style state is shared by all text runs in this call, so it carries over from one run
        // to the next.
        TextModuleUtils.StyleState state = new TextModuleUtils.StyleState();
        for( int i = 0; i < pageElements.size(); i++ )
        {
            DrawableElement de = pageElements.get( i );
            if( isExcluded( de ) )
            {
                continue;
            }
            ElementType elementType = de.getType();
            switch( elementType )
            {
                case Text:
                    // convertText returns how many elements it consumed starting at i; one is
                    // subtracted because the loop adds one. Example: at i = 5 a return of 3 sets i
                    // to 7, and the next pass reads element 8.
                    i += TextModuleUtils.convertText( i, pageElements, result, state, country, newItLocale ) - 1;
                    break;
                case Shape:
                    // The shape is split into line segments exactly when combineLines is set.
                    convertShape( de, combineLines, getPageSize( pageIndex, source ), result );
                    break;
                case Image:
                    if( recommendations )
                    {
                        // images are kept unchanged in recommendation mode
                        result.add( de );
                        break;
                    }
                    ImageElement iel = (ImageElement)de;
                    //for caching the image markup in compare, key is needed in compared elements from cache
                    PersistenceKey cacheKey = iel.getCacheKey();
                    if( cacheKey != null )
                    {
                        iel.setCacheKey( PersistenceKey.create( cacheKey.keyValue(), source ) );
                    }
                default:
                    // Structure elements are converted recursively on their children and rebuilt
                    // with the converted children, the same id and tag element. A structure
                    // without bounds is dropped.
                    if( elementType.isStructuralType() )
                    {
                        @Nonnull List<@Nonnull DrawableElement> children =
                            convertElements( ((StructureElement)de).getChildren(), de.getPageIndex(), source, newItLocale );
                        Rectangle2D bounds = de.getBounds();
                        if( bounds != null )
                        {
                            // Paragraphs, text lines and table cells with raw text children, and
                            // all tables and rows, take their bounds from the converted children
                            // and are dropped when none are left. Other structures keep their old
                            // bounds even when empty.
                            if( ( elementType == ElementType.Paragraph || elementType == ElementType.TextLine
                                || elementType == ElementType.TableCell )
                                    && ((StructureElement)de).getChildren().stream()
                                    .filter( la -> la.getType() == ElementType.Text ).findAny().isPresent()
                                || elementType == ElementType.Table || elementType == ElementType.TableRow )
                            {
                                if( children.size() == 0 )
                                {
                                    continue;
                                }
                                bounds = LocationUtils.getJoinedBounds( children );
                            }
                            result.add( new StructureElement( elementType, bounds, children, de.getPageIndex(), de.getElementID(),
                                ((StructureElement)de).getTagElement() ) );
                        }
                    }
                    else
                    {
                        result.add( de );
                    }
                    break;
            }
        }
        // Word fixes run after conversion, over the top-level words of this call only.
        for( DrawableElement e : result )
        {
            if( e.getType() == ElementType.TextWord )
            {
                if( e.getLabel().indexOf( '\u00AD' ) >= 0 )
                {
                    // replace soft hyphen with hyphen
                    WordElement we = (WordElement)e;
                    // Soft hyphens become plain hyphens in the compare word.
                    we.setWord( we.getCompareWord().replace( '\u00AD', '-' ), true );
                }
                if( caseInsensitive && !recommendations )
                {
                    WordElement we = (WordElement)e;
                    // The word is only rewritten when the folded form differs, for example a
                    // capital letter or an umlaut.
                    String newWord = UmlautsUtils.replaceUmlauts( we.getCompareWord() ).toLowerCase();
                    if( !newWord.equals( we.getCompareWord() ) )
                    {
                        we.setWord( newWord, true );
                    }
                }
            }
        }
        return result;
    }

    /**
     * True for a horizontal line wider than 3 at any depth of the structure tree; filterUnderlines
     * uses it to skip pages with no such line.
     */
    private boolean containsLongLine( List<@Nonnull DrawableElement> elements )
    {
        for( DrawableElement e : elements )
        {
            if( e.getType() == ElementType.LineHorizontal && e.getBounds().getWidth() > 3 )
            {
                return true;
            }
            else if( e.getType().isStructuralType() && e instanceof StructureElement
                && containsLongLine( ( (StructureElement)e ).getChildren() ) )
            {
                // the structure has to be checked too
                return true;
            }
        }
        return false;
    }

    /**
     * Ensure that the line is not an underline by searching the corresponding text.
     *
     * @param elements the elements of the page
     * @return the result
     */
    @Nonnull
    private List<@Nonnull DrawableElement> filterUnderlines( @Nonnull List<@Nonnull DrawableElement> elements )
    {
        if( !containsLongLine( elements ) )
        {
            return elements;
        }
        // Searching works on a flat view, while removal later works on the original nested list.
        List<DrawableElement> plainLines = elements;
        if( StructureElement.hasStructures( elements ) )
        {
            plainLines = StructureElement.unpack( elements );
        }
        List<LineShape> horizontalLinesInGroup = new ArrayList<>();
        // Vertical lines are indexed once; with none, the index stays null and no end-point test
        // is made.
        List<LineShape> verticalLines = plainLines.stream().filter( e -> e.getType() == ElementType.LineVertical )
                                                  .map( e -> (LineShape)e )
                                                  .collect( Collectors.toList() );
        ElementSearch<DrawableElement> verticalSearch =
            verticalLines.isEmpty() ? null : new ElementSearch<DrawableElement>( LocationUtils.getJoinedBounds( verticalLines ) ).addAll( verticalLines );
        List<DrawableElement> searchLines = new ArrayList<>();
        Set<DrawableElement> remove = new HashSet<>();
        // Zero-size diagonal lines are marked for removal. Horizontal lines wider than 2 and all
        // words go into the search index, and only the horizontal lines that pass the test below
        // become underline candidates.
        for( DrawableElement e : plainLines )
        {
            switch( e.getType() )
            {
                case Line:
                    Rectangle2D bounds = e.getBounds();
                    if( bounds.getWidth() == 0 && bounds.getHeight() == 0 )
                    {
                        // remove lines without size
                        remove.add( e );
                    }
                    break;
                case LineHorizontal:
                    if( e.getBounds().getWidth() > 2 )
                    {
                        LineShape lineshape = (LineShape)e;
                        searchLines.add( e );
                        // A line counts as visible with a painted stroke, with a fill that is not
                        // two-sided, or with a two-sided fill whose side, chosen by drawing
                        // direction, has a paint. Both end points are tested against vertical
                        // lines.
                        if( (lineshape.getStroke() != null && lineshape.getStrokePaint() != null || !( lineshape.getFillPaint() instanceof TwoSidedPaint) || ((TwoSidedPaint)lineshape.getFillPaint()).getPaint( lineshape.getLine().getX1() > lineshape.getLine().getX2() ) != null) 
                            && (verticalSearch == null
                                || !hasVerticalLineAt( lineshape.getLine().getP1(), verticalSearch )
                                && !hasVerticalLineAt( lineshape.getLine().getP2(), verticalSearch ) ) )
                        {
                            // a visible line that does not touch a vertical line is an underline candidate
                            horizontalLinesInGroup.add( lineshape );
                        }
                    }
                    break;
                case TextWord:
                    searchLines.add( e );
                    break;
            }
        }
        // With no candidate the input list is returned unchanged.
        if( horizontalLinesInGroup.isEmpty() )
        {
            return elements;
        }
        // The index covers the joined bounds of all words and long horizontal lines.
        ElementSearch<DrawableElement> linesSearch = new ElementSearch<>( LocationUtils.getJoinedBounds( searchLines ) );
        linesSearch.addAll( searchLines );

        List<UnderlineCandidate> underlineCandidates = new ArrayList<>();
        // Holds lines that have a near-identical partner with a different paint; such lines are
        // never used as underlines.
        Set<LineShape> parallelLines = new HashSet<>();
        // Created lazily, with the color tolerance set to "0", so only exactly equal paints count
        // as equal.
        PaintComparator pc = null;
        for( LineShape line : horizontalLinesInGroup )
        {
            if( parallelLines.contains( line ) )
            {
                continue;
            }
            Rectangle2D bounds = line.getBounds();
            // The search area runs from 6 above to 6 below the line and reaches lineTolerance
            // beyond each end. Example: a line from x 100 to 200 at y 300 with tolerance 2
            // searches x 98 to 202, y 294 to 306.
            List<DrawableElement> list = linesSearch.getElementsInAreaAsList( new Rectangle2D.Double( bounds.getMinX()
                - lineTolerance, bounds.getY() - 6, bounds.getWidth() + lineTolerance * 2, 12 ), true );
            boolean hLeft = false, hRight = false, hOnLeft = false, above = false, parallel = false;
            for( DrawableElement e : list )
            {
                if( e == line )
                {
                    continue;
                }
                if( e.getType() == ElementType.LineHorizontal )
                {
                    Rectangle2D bounds2 = e.getBounds();
                    // Another horizontal line is parallel when both of its ends lie within
                    // lineTolerance of this line's ends and it is less than 6 away vertically.
                    if( Math.abs( bounds2.getMinX() - bounds.getMinX() ) < lineTolerance
                        && Math.abs( bounds2.getMaxX() - bounds.getMaxX() ) < lineTolerance
                        && Math.abs( bounds2.getY() - bounds.getY() ) < 6 )
                    {
                        // parallel lines with a different paint are no underlines
                        if( pc == null )
                        {
                            DefaultProfile profile = new DefaultProfile();
                            profile.putValue( PDFCProperty.TOLERANCE_COLOR, "0" );
                            pc = new PaintComparator( profile );
                        }
                        LineShape belowLine = (LineShape)e;
                        if( pc.isEqual( line.getFillPaint(), belowLine.getFillPaint() ) )
                        {
                            if( pc.isEqual( line.getStrokePaint(), belowLine.getStrokePaint() ) )
                            {
                                // a parallel line with the same paint is ignored
                                continue;
                            }
                        }
                        // Both lines are added to parallelLines, so a partner met later in the
                        // outer loop is skipped entirely.
                        if( !parallel )
                        {
                            parallelLines.add( line );
                        }
                        parallelLines.add( belowLine );
                        parallel = true;
                    }
                    continue;
                }
                else if( !remove.contains( e ) && !parallel && ( !hLeft || !hRight ) )
                {
                    Rectangle2D bounds2 = e.getBounds();
                    // d is the gap from the word's bottom to the line. Example: height 9 with
                    // bottom 299 over a line at 300 gives d 1.001, below 3, so the text sits
                    // above. A line at 295 with bottom 300 gives d -4.999, between -6.3 and -2.25,
                    // so the line runs through the word.
                    double d = bounds.getY() - LocationUtils.getMaxY( bounds2 ) + 0.001;
                    double a = Math.abs( bounds2.getHeight() );
                    if( d >= 0 && d < a / 3 )
                    {
                        // positive value is text above line
                        above = true;
                    }
                    else if( d < -a * 0.25 && d > -0.7 * a )
                    {
                        // negative value is text below line
                        above = false;
                    }
                    else
                    {
                        continue;
                    }

                    if( !hLeft )
                    {
                        // The left end is found when a word starts within lineTolerance of the
                        // line's start.
                        if( Math.abs( bounds.getMinX() - bounds2.getMinX() ) < lineTolerance )
                        {
                            hLeft = true;
                        }
                        else
                        {
                            // A line shorter than two scaled space widths that starts right after
                            // a word's right edge, within the smaller of lineTolerance and 3, also
                            // counts; the following right-end check then starts from the line's
                            // start.
                            double ws = ( (WordElement)e ).getStyle().getWsWidthScaled();
                            if( Math.abs( bounds.getMinX() - bounds2.getMaxX() ) < Math.min( lineTolerance, 3 )
                                && bounds.getWidth() < ws * 2 )
                            {
                                hLeft = true;
                                hOnLeft = true;
                            }
                        }
                    }
                    if( hLeft )
                    {
                        // The right end is found when a word ends inside a window around the
                        // line's end, widened by half the word height plus the larger of its space
                        // width and lineTolerance. Example: end 200, height 9, width 3 gives 192.5
                        // to 207.5. Left and right may come from different words.
                        double ws = Math.max( ( (WordElement)e ).getStyle().getWsWidthScaled(), lineTolerance );
                        double min = ( hOnLeft ? bounds.getMinX() : bounds.getMaxX() ) - a / 2 - ws;
                        double max = bounds.getMaxX() + a / 2 + ws;
                        double maxX = bounds2.getMaxX();
                        if( min < maxX && max > maxX )
                        {
                            hRight = true;
                        }
                    }
                }
            }
            // The above flag of the last matching word decides later between underline and
            // strikethrough.
            if( hLeft && hRight && !parallel )
            {
                line.setUnderline( true );
                underlineCandidates.add( new UnderlineCandidate( line, above ) );
            }
        }

        nextCandidate: for( UnderlineCandidate candidate : underlineCandidates )
        {
            LineShape line = candidate.line;
            boolean underline = line.isUnderline();
            // Lines marked parallel after this candidate was recorded are dropped here too.
            boolean removeUnderline = remove.contains( line ) || parallelLines.contains( line );
            if( !underline || removeUnderline )
            {
                continue;
            }
            double maxLineHeight = 0;
            // If the line is one side of a four-line box, all four lines are taken out and the
            // thickest border sets the thickness limit for the words.
            List<LineShape> findBorderLines = findBorderLines( line, horizontalLinesInGroup, verticalLines );
            if( findBorderLines != null )
            {
                for( LineShape lineShape : findBorderLines )
                {
                    maxLineHeight = Math.max( maxLineHeight, lineShape.getBounds().getHeight() );
                    double min = line.getBounds().getMinY();
                    if( lineShape.getBounds().getMinY() < min )
                    {
                        // border is above the text, this cannot be an underline, so we check the next candidate
                        line.setUnderline( false );
                        continue nextCandidate;
                    }
                }
                // All border lines are removed; only the candidate itself survives in strict mode.
                remove.addAll( findBorderLines );
                if( strictContinuous )
                {
                    // in strict continuous mode the underline itself is kept
                    remove.remove( line );
                }
            }
            else
            {
                // a single line without stroke is no underline
                if( line.getStrokePaint() == null || line.getStroke() == null )
                {
                    line.setUnderline( false );
                    continue;
                }
                // A single stroked line uses its stroke width as the thickness limit.
                maxLineHeight = line.getStroke().getLineWidth();
                if( !strictContinuous )
                {
                    // line must be removed if not in strict continuous mode
                    remove.add( line );
                }
            }
            Rectangle2D bounds = line.getBounds();
            // The same area as in the first pass is searched again to apply the styles.
            Collection<DrawableElement> searchElements = linesSearch.getElementsInArea( new Rectangle2D.Double( bounds.getMinX()
                - lineTolerance, bounds.getY() - 6, bounds.getWidth() + lineTolerance * 2, 12 ), false );
            TextStyle lastStyleFrom = null;
            TextStyle lastStyleTo = null;
            for( DrawableElement e : searchElements )
            {
                if( e.getType() != ElementType.TextWord )
                {
                    continue;
                }
                Rectangle2D bounds2 = LocationUtils.getNormedBounds( e );
                double d = bounds.getY() - LocationUtils.getMaxY( bounds2 );
                double a = Math.abs( bounds2.getHeight() );
                // Same bands as before: text just above the line, or a line crossing the word's
                // middle.
                if( d >= 0 && d < a / 3 || d < -a * 0.25 && d > -0.7 * a )
                {
                    // text is under the line
                    if( maxLineHeight > bounds2.getHeight() / 2 )
                    {
                        continue;
                    }
                    // check that the text is in range between the horizontal lines
                    if( bounds2.getMinX() <= bounds.getMinX() - lineTolerance
                        || bounds2.getMaxX() >= bounds.getMaxX() + lineTolerance )
                    {
                        continue;
                    }
                    // text is under this line
                    WordElement wordElement = (WordElement)e;
                    TextStyle style = wordElement.getStyle();
                    // Consecutive words with the same style including colors share one new style
                    // instance; a new copy is made only when the style changes.
                    if( !style.equalsWithColors( lastStyleFrom ) || lastStyleTo == null )
                    {
                        lastStyleTo = new TextStyle( style );
                        // Text above the line, and superscript text, becomes underlined; any other
                        // match becomes strikethrough.
                        if( candidate.isUnderline || style.isSuperscript() )
                        {
                            lastStyleTo.setUnderlined();
                        }
                        else
                        {
                            lastStyleTo.setStrikethrough();
                        }
                    }
                    wordElement.setStyle( lastStyleTo );
                    lastStyleFrom = style;
                }
            }
            // The underline flag is cleared when no word took the style; the removal marks made
            // above stay.
            if( lastStyleTo == null )
            {
                // not under text found, so this line is no underline
                line.setUnderline( false );
            }
        }

        // Without anything to remove, the input list is returned unchanged.
        if( remove.size() == 0 )
        {
            return elements;
        }
        List<DrawableElement> result = new ArrayList<>( Math.max( 16, elements.size() - remove.size() ) );
        for( DrawableElement element : elements )
        {
            if( remove.contains( element ) )
            {
                continue;
            }
            // Removed elements inside structures are pruned from the children, and a structure
            // left with no children is dropped.
            if( element.getType().isStructuralType() )
            {
                if( removeFromStructure( (StructureElement)element, remove ) )
                {
                    result.add( element );
                }
            }
            else
            {
                result.add( element );
            }
        }
        return result;
    }

    /**
     * Check if there ist any vertical line at the given point. This point is on the start point of an underline, so there is
     * normally no vertical line there.
     */
    private boolean hasVerticalLineAt( Point2D point, ElementSearch<? extends DrawableElement> verticalSearch )
    {
        // Resets the shared index's tolerance to 0 on every call and searches a 4 by 4 box centred
        // on the point.
        verticalSearch.setSearchAreaTolerance( 0 );
        Collection<? extends DrawableElement> result = verticalSearch.getElementsInArea( new Rectangle2D.Double( point.getX() - 2, point.getY() - 2, 4, 4 ) );
        for( DrawableElement verticalLine : result )
        {
            if( verticalLine.getType() != ElementType.LineVertical )
            {
                continue;
            }
            // Only vertical lines taller than 6 count. One without a painted stroke always counts;
            // a stroked one counts only when the point lies within 0.6 of its stroke width from
            // the line's x. Example: stroke 5 allows a distance of 3.
            if( verticalLine.getBounds().getHeight() > 6 )
            {
                LineShape l = (LineShape)verticalLine;
                if( l.getStroke() == null || l.getStrokePaint() == null
                    || Math.abs( point.getX() - l.getX() ) <= l.getStroke().getLineWidth() * 0.6 )
                {
                    // a junction with a thick stroke far from the point is ignored
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs a detected line with the side its text was found on: true means text above the line,
     * which becomes an underline; false means a strikethrough.
     */
    private static class UnderlineCandidate
    {
        private LineShape line;

        private boolean isUnderline;

        public UnderlineCandidate( LineShape line, boolean isUnderline )
        {
            this.line = line;
            this.isUnderline = isUnderline;
        }
    }

    /**
     * Remove elements from the structure which are found in the remove set. If all elements removed from a structure element, the
     * structure element is also removed.
     */
    private boolean removeFromStructure( StructureElement structureElement, Set<DrawableElement> remove )
    {
        // Works on direct children only and changes the children list in place. It returns true
        // when nothing was removed or some children remain.
        List<DrawableElement> children = structureElement.getChildren();
        if( !children.stream().filter( element -> remove.contains( element ) ).findAny().isPresent() )
        {
            return true;
        }
        List<DrawableElement> res = children.stream().filter( element -> !remove.contains( element ) )
                                            .collect( Collectors.toList() );
        children.clear();
        children.addAll( res );
        return children.size() > 0;
    }

    /**
     * Search for another set of lines. The four lines belong to a square.
     */
    private List<LineShape> findBorderLines( LineShape lineFrom, List<LineShape> linesInGroup,
                                             List<LineShape> verticalLinesInGroup )
    {
        // Looks for two vertical lines, each with one end at the candidate's y, standing at its
        // left and right x. It then looks for a second horizontal line at their other end with the
        // same x range. All comparisons use the stroke-aware isSimilar, and null means no box was
        // found.
        LineShape upperLineToTest = null;
        LineShape bottomLineToTest = null;
        boolean topDown = false;
        Rectangle2D bounds = lineFrom.getBounds();
        double minX2 = bounds.getMinX();
        double maxX2 = bounds.getMaxX();
        double minY2 = bounds.getY();

        for( LineShape line : verticalLinesInGroup )
        {
            Rectangle2D lineBounds = line.getBounds();
            boolean topDown2 = false;
            // topDown records whether the vertical's lower y end meets the line; the last matching
            // vertical decides it.
            if( isSimilar( LocationUtils.getMinY( lineBounds ), minY2, line, lineFrom ) )
            {
                topDown2 = true;
            }
            else if( isSimilar( LocationUtils.getMaxY( lineBounds ), minY2, line, lineFrom ) )
            {
                topDown2 = false;
            }
            else
            {
                continue;
            }
            if( isSimilar( lineBounds.getX(), minX2, line, lineFrom ) )
            {
                upperLineToTest = line;
                topDown = topDown2;
                // The loop only stops once both verticals are found; a single match continues the
                // search.
                if( bottomLineToTest == null )
                {
                    continue;
                }
            }
            else if( isSimilar( lineBounds.getX(), maxX2, line, lineFrom ) )
            {
                bottomLineToTest = line;
                topDown = topDown2;
                if( upperLineToTest == null )
                {
                    continue;
                }
            }
            else
            {
                continue;
            }
            break;
        }
        if( upperLineToTest == null || bottomLineToTest == null )
        {
            return null;
        }
        Rectangle2D bounds2 = upperLineToTest.getBounds();
        // Two verticals of clearly different length cannot form the box.
        if( !isSimilar( bounds2.getHeight(), bottomLineToTest.getBounds().getHeight(), upperLineToTest, bottomLineToTest ) )
        {
            // vertical lines has different length
            return null;
        }

        // The second horizontal line is looked for at the vertical's opposite end.
        double minY3 = -1;
        if( topDown )
        {
            minY3 = LocationUtils.getMaxY( bounds2 );
        }
        else
        {
            minY3 = LocationUtils.getMinY( bounds2 );
        }

        List<LineShape> elements = null;
        for( LineShape line : linesInGroup )
        {
            Rectangle2D lineBounds = line.getBounds();
            if( line == lineFrom )
            {
                continue;
            }
            boolean isLine = isSimilar( lineBounds.getMinX(), minX2, line, lineFrom )
                && isSimilar( lineBounds.getMaxX(), maxX2, line, lineFrom ) && isSimilar( lineBounds.getY(), minY3, line, lineFrom );
            if( isLine )
            {
                // The list holds lineFrom, the left vertical, the other horizontal and the right
                // vertical; the two horizontals swap places when topDown is false.
                elements = new ArrayList<>();
                elements.add( topDown ? lineFrom : line );
                elements.add( upperLineToTest );
                elements.add( topDown ? line : lineFrom );
                elements.add( bottomLineToTest );
                break;
            }
        }
        return elements;
    }

    /**
     * Check if the values are smaller then the allowed tolerance.
     */
    public static boolean isSimilar( double v0, double v1, LineShape line0, LineShape line1 )
    {
        // The tolerance is 1.5 times the widest stroke of the two lines, but at least 0.05.
        // Example: strokes 1 and 2 allow 3.0, no strokes allow 0.075.
        double pw = 0.05;
        if( line0.getStroke() != null )
        {
            pw = Math.max( pw, line0.getStroke().getLineWidth() );
        }
        if( line1.getStroke() != null )
        {
            pw = Math.max( pw, line1.getStroke().getLineWidth() );
        }
        return Math.abs( v0 - v1 ) <= pw * 1.5;
    }

    /**
     * Check if the values are smaller then the allowed tolerance {@link ConvertFilter#DOUBLE_TOLERANCE}.
     */
    public static boolean isSimilar( double v0, double v1 )
    {
        return Math.abs( v0 - v1 ) <= DOUBLE_TOLERANCE;

    }

    /**
     * Convert a {@link ShapeElement} into {@link LineShape} or {@link CubicCurveShape}, {@link QuadCurveShape}. A shape with multiple
     * subpaths is split into one shape per subpath first.
     *
     * @param dre the RawElement to be converted
     * @param splitToLines if true, the elements are splitted into lines instead of kept as one element
     * @param pageSize the page size
     * @param result the elements including the new converted elements
     */
    private void convertShape( DrawableElement dre, boolean splitToLines, Dimension pageSize, List<DrawableElement> result )
    {
        // Images are kept only when their whole-number bounds have positive width and height.
        // Elements that are neither images nor shapes are not added.
        if( dre instanceof ImageElement )
        {
            ImageElement iel = (ImageElement)dre;
            Rectangle rectBounds = LocationUtils.getBounds( iel );
            if( rectBounds.width > 0 && rectBounds.height > 0 )
            {
                result.add( iel );
            }
        }
        else if( dre instanceof ShapeElement )
        {
            ShapeElement shape = (ShapeElement)dre;
            Shape shapeDet = shape.getShape();
            if( recommendations && ( shapeDet instanceof CubicCurve2D || shapeDet instanceof QuadCurve2D ) )
            {
                return; // no curve support for recommendation mode
            }
            if( recommendations && ( shapeDet instanceof Line2D ) )
            {
                GeomShape geomShape =
                    new LineShape( (Line2D)shapeDet, shape, shape.getElementID() );
                if( geomShape.getType() == ElementType.Line )
                {
                    return; // no diagonal lines in recommendation mode
                }
            }
            if( pageSize != null && Color.WHITE.equals( shape.getFillPaint() ) )
            {
                Rectangle rectBounds = shape.getBounds().getBounds();
                // A white fill whose whole-number bounds enclose the page from the origin is
                // treated as page background and dropped.
                if( rectBounds.contains( 0, 0, pageSize.width, pageSize.height ) )
                {
                    // white background covering the whole page
                    return;
                }
            }
            // Each subpath becomes its own shape element with the original stroke and paints and a
            // descendant id numbered by its position.
            if( hasMultipleSubpaths( shapeDet, shape.getFillPaint() != null ) )
            {
                // split down a path into its subpaths
                List<Shape> shapes = splitPath( shapeDet, shape.getFillPaint() != null );
                for( int index = 0; index < shapes.size(); index++ )
                {
                    Shape sub = shapes.get( index );
                    Rectangle2D bounds = sub.getBounds2D();
                    Point2D.Double loc = new Point2D.Double( bounds.getX(), bounds.getY() );
                    ShapeElement element = new ShapeElement( shape.getPageIndex(), loc, sub, shape.getStroke(),
                                                             shape.getStrokePaint(), shape.getFillPaint(),
                                                             dre.getElementID().getDescendant( index ) );
                    if( splitToLines )
                    {
                        result.addAll( splitShapeIntoLines( element ) );
                    }
                    else
                    {
                        result.add( element );
                    }
                }
            }
            else if( splitToLines )
            {
                result.addAll( splitShapeIntoLines( shape ) );
            }
            else
            {
                result.add( shape );
            }
        }
    }

    /**
     * Convert the shape into single instances of {@link GeomShape}. Sort out line or horizontal lines with width or height 0.
     *
     * @param shape the shape to split
     * @return the list of new converted elements
     */
    @Nonnull
    List<@Nonnull DrawableElement> splitShapeIntoLines( ShapeElement shape )
    {
        Paint linePaint = shape.getStrokePaint();
        Paint fillColor = shape.getFillPaint();

        BasicStroke s = null;
        // Shapes with both a stroke paint and a stroke go straight to segment processing below.
        if( linePaint != null && ( s = shape.getStroke() ) != null )
        {
        }
        else
        {
            // shapes without a stroke are only visible by their fill
            if( fillColor == null )
            {
                // no side line and no fill color, so remove the shape
                return new ArrayList<>();
            }

            Rectangle2D bounds = shape.getBounds();
            double width2 = bounds.getWidth();
            double height2 = bounds.getHeight();
            // A filled shape with no size is dropped. A filled shape that is flat in one direction
            // becomes one line along its bounds, built from the fill paint with a zero-width
            // stroke.
            if( width2 == 0 && height2 == 0 )
            {
                // invisible object
                return new ArrayList<>();
            }
            else if( width2 == 0 || height2 == 0 )
            {
                // line
                Line2D.Double linedet =
                    new Line2D.Double( bounds.getX(), bounds.getY(), bounds.getX() + width2, bounds.getY() + height2 );
                List<DrawableElement> newResult = new ArrayList<>( 1 );
                newResult.add( new LineShape( linedet, fillColor, null, new BasicStroke( 0 ), shape.getPageIndex(), shape,
                                              shape.getElementID().getDescendant() ) );
                return newResult;
            }
        }

        // Filled shapes with a real area, and stroked shapes, are split by their segments; no
        // segments means no output.
        List<?> segments = shape.getShapeSegments();
        if( segments == null )
        {
            // no shape segments
            return new ArrayList<>();
        }

        List<@Nonnull DrawableElement> newResult = new ArrayList<>( segments.size() );
        // With a fill, the outline points of the current closed outline are collected here to test
        // concavity.
        List<Point2D> fillpoints = null;
        Point2D startPoint = null;
        int startIndex = 0;
        if( fillColor != null )
        {
            // closed shape, then set the fill color over all elements
            fillpoints = new ArrayList<>( segments.size() + 2 );
        }
        // Stays true only while no curve segment occurs; then the result may be simplified into
        // one line.
        boolean sure = true;
        ElementID elementParentID = shape.getElementID();
        int i = 0;
        Object ob = null;
        Point2D newPoint = null;
        LineShape previousLine = null;
        for( Object sgm : segments )
        {
            // Each segment gets the next descendant id, counting skipped segments as well.
            ElementID elementID = elementParentID.getDescendant( i++ );
            GeomShape dre = null;
            if( sgm instanceof Line2D )
            {
                Line2D ln = (Line2D)sgm;
                dre = new LineShape( ln, shape, elementID );

                // Diagonal segments are dropped in recommendations mode, and the current outline
                // is abandoned.
                if( recommendations && dre.getType() == ElementType.Line )
                {
                    // no lines in the recommendation
                    previousLine = null;
                    startPoint = null;
                    if( fillpoints != null )
                    {
                        fillpoints.clear();
                    }
                    continue;
                }
                // The first drawn segment of an outline records the start point: as the first
                // outline point with a fill, or as the index of the first element without one.
                if( startPoint == null )
                {
                    startPoint = ln.getP1();
                    if( fillpoints != null )
                    {
                        fillpoints.add( startPoint );
                    }
                    else
                    {
                        startIndex = newResult.size();
                    }
                }
                newPoint = ln.getP2();
                // A line continuing the previous one with a mergeable angle is joined to it.
                // Example: (0,0)-(5,0) followed by (5,0)-(10,0) becomes (0,0)-(10,0), and the
                // previous element and its outline point are replaced. A segment running back
                // along the previous one is dropped.
                if( previousLine != null && previousLine.getLine().getP2().equals( ln.getP1() )
                    && previousLine.canMergeByAngle( (LineShape)dre, true ) )
                {
                    if( previousLine.isParallel( (LineShape)dre ) && !previousLine.hasSameDirection( (LineShape)dre ) )
                    {
                        dre = null;
                    }
                    else
                    {
                        dre = new LineShape( new Line2D.Double( previousLine.getLine().getP1(), ln.getP2() ), shape, elementID );
                        newResult.remove( newResult.size() - 1 );
                        if( fillpoints != null )
                        {
                            fillpoints.remove( fillpoints.size() - 1 );
                        }
                    }
                }
                else
                {
                    // Only an unmerged line becomes the reference for the next join.
                    previousLine = (LineShape)dre;
                }
            }
            else if( sgm instanceof CubicCurve2D )
            {
                if( recommendations )
                {
                    // no curve compare in the recommendation
                    previousLine = null;
                    startPoint = null;
                    if( fillpoints != null )
                    {
                        fillpoints.clear();
                    }
                    continue;
                }
                CubicCurve2D cu = (CubicCurve2D)sgm;
                dre = new CubicCurveShape( cu, shape, elementID );
                if( startPoint == null )
                {
                    startPoint = cu.getP1();
                    if( fillpoints != null )
                    {
                        fillpoints.add( startPoint );
                    }
                    else
                    {
                        startIndex = newResult.size();
                    }
                }
                newPoint = cu.getP2();
                // A curve breaks the chain, so lines on both sides of it are never joined.
                previousLine = null;
                sure = false;
            }
            else if( sgm instanceof QuadCurve2D )
            {
                if( recommendations )
                {
                    // no curve compare in the recommendation
                    previousLine = null;
                    startPoint = null;
                    if( fillpoints != null )
                    {
                        fillpoints.clear();
                    }
                    continue;
                }
                QuadCurve2D cu = (QuadCurve2D)sgm;
                dre = new QuadCurveShape( cu, shape, elementID );
                if( startPoint == null )
                {
                    startPoint = cu.getP1();
                    if( fillpoints != null )
                    {
                        fillpoints.add( startPoint );
                    }
                    else
                    {
                        startIndex = newResult.size();
                    }
                }
                newPoint = cu.getP2();
                previousLine = null;
                sure = false;
            }
            if( dre != null )
            {
                newResult.add( dre );
                if( fillpoints != null )
                {
                    // When the end point returns to the start, the outline is closed: its
                    // concavity is tested and one shared TwoSidedPaint is given to every element
                    // back to the previous closed outline.
                    if( startPoint != null && startPoint.equals( newPoint ) )
                    {
                        // fillpolygon closed, so set fill colors
                        fillpoints.add( newPoint );
                        boolean concave = isConcave( fillpoints );

                        TwoSidedPaint fill = new TwoSidedPaint( fillColor, elementID, concave );
                        for( int j = newResult.size() - 1; j >= 0; j-- )
                        {
                            GeomShape e = (GeomShape)newResult.get( j );
                            if( e.getFillPaint() instanceof TwoSidedPaint )
                            {
                                break;
                            }
                            e.setFillPaint( fill );
                        }
                        startPoint = null;
                        fillpoints.clear();
                    }
                    else
                    {
                        fillpoints.add( newPoint );
                    }
                }
                else
                {
                    // Without a fill, a closed outline may join its last line into its first one
                    // when their angles allow. Example: a box starting mid-edge at (5,0) and
                    // ending with (0,0)-(5,0) turns its first line into one starting at (0,0).
                    if( startPoint != null && startPoint.equals( newPoint ) )
                    {
                        // polygon border is closed, so the first and the last line shape can be combined
                        if( startIndex < newResult.size() - 1 )
                        {
                            DrawableElement dPoint = newResult.get( startIndex );
                            DrawableElement dPrevious = newResult.get( newResult.size() - 1 );
                            if( dPoint instanceof LineShape && dPrevious instanceof LineShape )
                            {
                                LineShape lPoint = (LineShape)dPoint;
                                LineShape lPrevious = (LineShape)dPrevious;
                                if( lPoint.canMergeByAngle( lPrevious, true ) )
                                {
                                    lPoint.getLine().setLine( lPrevious.getLine().getP1(), lPoint.getLine().getP2() );
                                    newResult.remove( newResult.size() - 1 );
                                }
                            }
                            startPoint = null;
                        }
                    }
                }
            }
        }

        if( sure )
        {
            // Only curve-free results can be reduced to a single line.
            newResult = simplifyRectangle( shape, newResult );
        }
        return newResult;
    }

    /**
     * Check the angle of each point to detect is the points have a concave
     *
     * @param points points of the polygon
     * @return true if it is concave
     */
    private boolean isConcave( List<Point2D> points )
    {
        // Sums the angle at each outline point and compares it with (n-2)π for n distinct points;
        // the list holds n+1 points because the last repeats the first. Example:
        // (0,0),(1,0),(1,1),(0,1),(0,0) gives four right angles, sum 2π, which equals (5-3)π, so
        // not concave.
        double angle = 0;
        for( int i = 0; i < points.size() - 2; i++ )
        {
            angle += angleBetween( points.get( i ), points.get( i + 1 ), points.get( i + 2 ) );
        }
        // The angle at the first point uses the point before the repeated closing point and the
        // second point.
        angle += angleBetween( points.get( points.size() - 2 ), points.get( 0 ), points.get( 1 ) );
        angle = Math.abs( ( points.size() - 3 ) * Math.PI - angle );
        return angle > DOUBLE_TOLERANCE;
    }

    /**
     * Detect the angle between tree connected points
     *
     * @return the angle between them
     */
    static double angleBetween( Point2D pOne, Point2D pCenter, Point2D pTwo )
    {
        // The dot product over both lengths gives the unsigned angle at pCenter. A positive cross
        // product switches to the other side, 2π minus that angle, so the result lies between 0
        // and 2π.
        double dx1 = pOne.getX() - pCenter.getX(), dx2 = pTwo.getX() - pCenter.getX();
        double dy1 = pOne.getY() - pCenter.getY(), dy2 = pTwo.getY() - pCenter.getY();
        double val = dx1 * dx2 + dy1 * dy2, det = dx1 * dy2 - dx2 * dy1;
        val /= pOne.distance( pCenter ) * pTwo.distance( pCenter );
        double angle = Math.acos( val );
        if( det > 0 )
        {
            return ( Math.PI * 2 - angle ) % ( Math.PI * 2 );
        }
        return angle % ( Math.PI * 2 );
    }

    /**
     * Split path into subpaths.
     *
     * @param shape the shape
     * @param hasFill true if the shape has a fill color
     * @return list of subpaths
     */
    private List<Shape> splitPath( Shape shape, boolean hasFill )
    {
        List<Shape> list = new ArrayList<>();
        // An identity transform walks the path in its own coordinates.
        PathIterator pathIterator = shape.getPathIterator( new AffineTransform() );
        GeneralPath path = new GeneralPath( pathIterator.getWindingRule() );
        double[] coords = new double[6];
        boolean hasSegment = false;
        Point2D.Double pathStart = null;
        boolean hasStart = false;
        while( !pathIterator.isDone() )
        {
            switch( pathIterator.currentSegment( coords ) )
            {
                case PathIterator.SEG_MOVETO:
                    // With a fill, a move does not split, so filled subpaths stay together until a
                    // close. Without a fill, a move after drawn segments closes and stores the
                    // current path.
                    if( hasSegment && !hasFill )
                    {
                        // only close the path shape, if the path has no fill color
                        path.closePath();
                        list.add( path );
                        path = new GeneralPath( pathIterator.getWindingRule() );
                        hasSegment = false;
                    }
                    path.moveTo( coords[0], coords[1] );
                    pathStart = new Point2D.Double( coords[0], coords[1] );
                    hasStart = true;
                    break;
                case PathIterator.SEG_LINETO:
                    // GeneralPath rejects drawing without an initial moveTo, so drawing right
                    // after a close restarts from the last move point.
                    if( !hasStart && pathStart != null )
                    {
                        path.moveTo( pathStart.getX(), pathStart.getY() );
                        hasStart = true;
                    }
                    hasSegment = true;
                    path.lineTo( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    if( !hasStart && pathStart != null )
                    {
                        path.moveTo( pathStart.getX(), pathStart.getY() );
                        hasStart = true;
                    }
                    hasSegment = true;
                    path.quadTo( coords[0], coords[1], coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    if( !hasStart && pathStart != null )
                    {
                        path.moveTo( pathStart.getX(), pathStart.getY() );
                        hasStart = true;
                    }
                    hasSegment = true;
                    path.curveTo( coords[0], coords[1], coords[2], coords[3], coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close always ends a subpath that has drawn segments, filled or not.
                    if( hasSegment )
                    {
                        path.closePath();
                        list.add( path );
                        path = new GeneralPath( pathIterator.getWindingRule() );
                        hasSegment = false;
                        hasStart = false;
                    }
                    break;
            }
            pathIterator.next();
        }
        // A trailing open subpath is kept without being closed.
        if( hasSegment )
        {
            list.add( path );
        }
        return list;
    }

    /**
     * Check if the shape has sub paths.
     *
     * @param shape the shape
     * @param hasFill true if the shape has a fill color
     * @return true if the shape has sub paths.
     */
    private boolean hasMultipleSubpaths( Shape shape, boolean hasFill )
    {
        // True as soon as drawn segments appear, then a close or move, then another drawn segment.
        // With a fill, moves are ignored, matching how splitPath splits. Example: two separately
        // closed rectangles give true.
        PathIterator pathIterator = shape.getPathIterator( new AffineTransform() );
        boolean hasSegment = false;
        boolean hasNext = false;
        double[] coords = new double[6];
        while( !pathIterator.isDone() )
        {
            int operation = pathIterator.currentSegment( coords );
            pathIterator.next();
            if( hasFill && operation == PathIterator.SEG_MOVETO )
            {
                // when the path is filled, a move does not start a new subpath
                continue;
            }
            if( operation != PathIterator.SEG_CLOSE && operation != PathIterator.SEG_MOVETO )
            {
                if( hasNext )
                {
                    return true;
                }
                hasSegment = true;
            }
            else if( hasSegment )
            {
                hasNext = true;
            }
        }
        return false;
    }

    /**
     * Check if the given elements are four lines that enclose a thin rectangle. Such a rectangle is replaced by one
     * {@link LineShape} with the width of the rectangle as stroke.
     *
     * @param line the shape
     * @param newResult the elements to check
     * @return the resulting element
     */
    @Nonnull
    private List<@Nonnull DrawableElement> simplifyRectangle( ShapeElement line, @Nonnull List<@Nonnull DrawableElement> newResult )
    {
        // Only a four-element outline that is filled or stroked, but not both, is considered.
        if( newResult.size() != 4 )
        {
            return newResult;
        }

        if( line.getFillPaint() != null && line.getStrokePaint() != null )
        {
            return newResult;
        }

        Rectangle2D bounds = line.getBounds();
        double width2 = bounds.getWidth();
        double height2 = bounds.getHeight();
        // Only thin shapes qualify: one side at most 5 and at least ten times shorter than the
        // other. Example: 100 by 3 passes, 100 by 12 and 20 by 4 do not.
        if( height2 > 5 && width2 > 5 || height2 / width2 < 10 && width2 / height2 < 10 )
        {
            return newResult;
        }

        boolean fillRectangle;
        // A filled shape is used as it is. A stroked one needs a solid stroke at least as wide as
        // one of its sides, and is then measured with its stroke included.
        if( line.getFillPaint() != null )
        {
            fillRectangle = false;
        }
        else if( line.getStrokePaint() != null && line.getStroke() != null && line.getStroke().getDashArray() == null )
        {
            fillRectangle = true;
            float width = line.getStroke().getLineWidth();
            if( width < width2 && width < height2 )
            {
                return newResult;
            }
        }
        else
        {
            return newResult;
        }

        boolean rightPositionIsPossible = false;
        boolean bottomPositionIsPossible = false;
        boolean leftPositionIsPossible = false;
        boolean topPositionIsPossible = false;
        for( DrawableElement e : newResult )
        {
            // Each of the four elements must be a line shape whose length matches the rectangle's
            // width or height within 0.05.
            if( !( e instanceof LineShape ) )
            {
                return newResult;
            }

            Line2D l = ( (LineShape)e ).getLine();
            switch( e.getType() )
            {
                case LineHorizontal:
                    {
                        if( !isSimilar( Math.abs( l.getX1() - l.getX2() ), width2 ) )
                        {
                            // line length differs from the rectangle width
                            return newResult;
                        }

                        if( !isSimilar( l.getY1(), bounds.getMinY() ) )
                        {
                            topPositionIsPossible = true;
                        }
                        else if( !isSimilar( l.getY1(), bounds.getMaxY() ) )
                        {
                            bottomPositionIsPossible = true;
                        }
                        else
                        {
                            return newResult;
                        }
                        break;
                    }
                case LineVertical:
                    {
                        if( !isSimilar( Math.abs( l.getY1() - l.getY2() ), height2 ) )
                        {
                            // line length differs from the rectangle height
                            return newResult;
                        }

                        if( !isSimilar( l.getX1(), bounds.getMinX() ) )
                        {
                            leftPositionIsPossible = true;
                        }
                        else if( !isSimilar( l.getX1(), bounds.getMaxX() ) )
                        {
                            rightPositionIsPossible = true;
                        }
                        else
                        {
                            return newResult;
                        }
                        break;
                    }
                default:
                    return newResult;
            }
        }

        // The shape is left as four lines unless all four position flags were set.
        if( !topPositionIsPossible || !bottomPositionIsPossible || !leftPositionIsPossible || !rightPositionIsPossible )
        {
            return newResult;
        }

        newResult = new ArrayList<>();
        if( fillRectangle )
        {
            bounds = line.getStroke().createStrokedShape( bounds ).getBounds2D();
            width2 = bounds.getWidth();
            height2 = bounds.getHeight();
        }
        Line2D.Double newLine;
        BasicStroke stroke;
        // The single replacement line runs along the longer side through the centre, with the
        // shorter side as stroke width. Example: filled 100 by 3 at y 10 gives a line at y 11.5
        // with stroke 3.
        if( width2 > height2 )
        {
            newLine = new Line2D.Double( bounds.getMinX(), bounds.getCenterY(), bounds.getMaxX(), bounds.getCenterY() );
            stroke = new BasicStroke( (float)height2 );
        }
        else
        {
            newLine = new Line2D.Double( bounds.getCenterX(), bounds.getMinY(), bounds.getCenterX(), bounds.getMaxY() );
            stroke = new BasicStroke( (float)width2 );
        }
        newResult.add( new LineShape( newLine, line.getFillPaint(), null, stroke, line.getPageIndex(), line, line.getElementID()
                                                                                                                  .getDescendant() ) );
        return newResult;
    }

    /**
     * Find out if the annotation needs to be surrounded by an appearance frame.
     */
    private static Appearance getHighlightAppearance( AnnotationElement anno )
    {
        // Zero-size annotations never get a highlight, whatever their subtype.
        if( LocationUtils.getNormedBounds( anno ).isEmpty() )
        {
            // annotation without size has no appearance
            return null;
        }
        // Highlight, StrikeOut and Underline map to fixed appearances; the listed drawing subtypes
        // use the annotation's own appearance, and any other subtype gets none.
        String subtype = anno.getSubtype();
        if( subtype.equals( "Highlight" ) )
        {
            return Appearance.FILLED_RECTANGLE;
        }
        if( subtype.equals( "StrikeOut" ) )
        {
            return Appearance.STRIKEOUT;
        }
        if( subtype.equals( "Underline" ) )
        {
            return Appearance.UNDERLINE;
        }
        if( subtype.equals( "Text" ) || subtype.equals( "FreeText" ) || subtype.equals( "Line" ) || subtype.equals( "Circle" )
            || subtype.equals( "Square" ) || subtype.equals( "Polygon" ) || subtype.equals( "Caret" ) || subtype.equals( "Stamp" )
            || subtype.equals( "Ink" ) || subtype.equals( "PolyLine" ) || subtype.equals( "Squiggly" ) )
        {
            return Appearance.CUSTOM;
        }
        return null;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        // Returns the same collector every time, holding all pages processed so far.
        return highlightData;
    }

    /**
     * Merge the rotated text. It is handled similar to the normal text. After the grouping the new text lines are inserted into
     * the sorted elements.
     *
     * @param rotatedText the rotated text
     * @param result the elements for the compare
     * @param pageIndex the index of the page
     * @param source true, if it is the source
     * @param newIt true, if the break iterator should be used
     */
    private void mergeRotatedText( Map<Double, TextElementGroup> rotatedText, List<@Nonnull DrawableElement> result, int pageIndex,
                                   boolean source, boolean newIt )
    {
        // When the page has no unrotated text, lines are formed by position alone, without the
        // space-width gap check.
        boolean thereIsProbablyNoText = true;
        for( DrawableElement dre : result )
        {
            if( ( dre.getType() == ElementType.Text || dre.getType() == ElementType.TextWord ) && dre.getRotation() == 0 )
            {
                thereIsProbablyNoText = false;
                break;
            }
        }
        for( Map.Entry<Double, TextElementGroup> entry : rotatedText.entrySet() )
        {
            AffineTransform tx = new AffineTransform();
            tx.rotate( entry.getKey().doubleValue() );
            List<@Nonnull DrawableElement> elements = entry.getValue().getElements();
            // Each element's bounds are recomputed from its matrix with the rotation removed, so
            // the group can be sorted and split into lines in horizontal coordinates.
            for( DrawableElement t : elements )
            {
                TextElement textElement = (TextElement)t;
                AffineTransform transformMatrix =
                    new AffineTransform( textElement.getTransformMatrix() );
                normalizeRotation( transformMatrix );
                textElement.calculateBounds( transformMatrix, textElement.getTextWidth(), textElement.getTextHeight() );
            }
            ElementSorter.alignAndSort( elements, 0.150, true, true );
            Collections.sort( elements, ElementSorter.YX_COMPARATOR );

            TextElement lastLetterElement = null;
            List<@Nonnull DrawableElement> elementsForOneLine = new ArrayList<>();
            List<StructureElement> textLines = new ArrayList<>();
            for( DrawableElement t : elements )
            {
                TextElement e = (TextElement)t;
                // A new line starts at the first element that is not adjacent to the one before;
                // the collected elements become one text line structure.
                if( lastLetterElement == null || isAdjacentWord( lastLetterElement, e, !thereIsProbablyNoText ) )
                {
                    // same line
                }
                else
                {
                    StructureElement textLineElement = createTextLine( elementsForOneLine, pageIndex, source, newIt );
                    if( textLineElement != null )
                    {
                        textLines.add( textLineElement );
                    }
                    elementsForOneLine = new ArrayList<>();
                }
                elementsForOneLine.add( t );
                lastLetterElement = e;
            }
            StructureElement textLineElement = createTextLine( elementsForOneLine, pageIndex, source, newIt );
            if( textLineElement != null )
            {
                textLines.add( textLineElement );
            }
            for( int j = 0; j < textLines.size(); j++ )
            {
                @Nonnull StructureElement tle = textLines.get( j );
                // The insert position comes from a binary search. Text lines of this group already
                // inserted at that spot are skipped, so lines that compare equal keep their order.
                int index = Collections.binarySearch( result, tle, ElementSorter.YX_COMPARATOR );
                if( index < 0 )
                {
                    index = ( -index ) - 1;
                }
                for( ; index < result.size(); index++ ) // skip the text lines that are already inserted
                {
                    DrawableElement elementAtIndex = result.get( index );
                    if( elementAtIndex.getType().isStructuralType() && textLines.indexOf( elementAtIndex ) >= 0 )
                    {
                        // already inserted text line
                    }
                    else
                    {
                        break;
                    }
                }
                result.add( index, tle );
            }
        }
    }

    /**
     * Check if the text elements are adjacent (in the same line. They can not be at the same position).
     *
     * @param e the previous element of the text line
     * @param t2 the next element
     * @param checkSpace true, if the gap between the elements must be smaller than the space width
     * @return the result
     */
    private boolean isAdjacentWord( TextElement e, TextElement t2, boolean checkSpace )
    {
        // Adjacent means the same y in the unrotated bounds and not further left. With checkSpace,
        // the gap must also be below 2.5 average space widths. Example: widths 4 and 6 average 5,
        // so the gap must stay under 12.5.
        if( e.getY() != t2.getY() || e.getX() > t2.getX() )
        {
            return false;
        }
        if( !checkSpace )
        {
            return true;
        }
        double ws = ( e.getStyle().getWsWidthScaled() + t2.getStyle().getWsWidthScaled() ) / 2;
        double dist = t2.getX() - e.getBounds().getMaxX();
        return dist < ws * 2.5;
    }

    /**
     * Remove the rotation from the elements of one line, convert them into words and transform the resulting bounds back into the
     * rotated position. The original transformations of the elements are restored afterwards.
     *
     * @param elementsForOneLine the element which are belong to one line
     * @param pageIndex the index of the page
     * @param source true, if it is the source
     * @param newIt true, if the break iterator should be used
     * @return the structure text line element or null, if no element left after the second call of convertElements()
     */
    private StructureElement createTextLine( List<@Nonnull DrawableElement> elementsForOneLine, int pageIndex, boolean source,
                                             boolean newIt )
    {
        if( elementsForOneLine.size() == 0 )
        {
            return null;
        }

        // The first element's matrix keeps the line's rotation and origin; it later puts the word
        // bounds back into page position.
        AffineTransform mainMatrix = new AffineTransform( ( (TextElement)elementsForOneLine.get( 0 ) ).getTransformMatrix() );
        Map<DrawableElement, double[]> removedTransformations = new HashMap<>( elementsForOneLine.size() );

        // set an unrotated transformation for each element
        for( DrawableElement element : elementsForOneLine )
        {
            TextElement textElement = (TextElement)element;
            double[] matrix = ( (TextElement)element ).getTransformMatrix();
            removedTransformations.put( element, matrix );
            // Each element gets an upright matrix with the same scale, a flipped y and its own x
            // and y as origin, so the conversion reads the line as normal horizontal text. The
            // clip is cleared and the old matrix saved for restoring.
            double pixelHeight = Math.sqrt( matrix[0] * matrix[0] + matrix[2] * matrix[2] );
            textElement.setRenderClip( null );
            textElement.setTransformMatrix( new double[]{pixelHeight, 0, 0, -pixelHeight, element.getX(), element.getY()} );
        }

        // Excluded elements are skipped here as well; an empty result gives null.
        List<@Nonnull DrawableElement> sublist = convertElements( elementsForOneLine, pageIndex, source, newIt );
        if( sublist.size() == 0 )
        {
            return null;
        }

        TextElement t = (TextElement)elementsForOneLine.get( 0 );
        TextElement te2 = (TextElement)elementsForOneLine.get( elementsForOneLine.size() - 1 );
        // Dividing by the matrix scale leaves only rotation and translation, so the word offsets
        // below are transformed in page units.
        double scale = Math.sqrt( mainMatrix.getScaleX() * mainMatrix.getScaleX() + mainMatrix.getShearX() * mainMatrix.getShearX() );
        mainMatrix.scale( 1 / scale, 1 / scale );
        // Line width is taken from the first element's left edge to the last element's right edge
        // in the unrotated bounds.
        double width = te2.getBounds().getMaxX() - t.getBounds().getMinX();
        if( sublist.size() == 1 )
        {
            TextElement element = (TextElement)elementsForOneLine.get( 0 );
            WordElement dre = (WordElement)sublist.get( 0 );
            // A single word covers the whole line width with the first element's text height,
            // placed at the line's rotated origin.
            dre.setBounds( LocationUtils.createTransformedBounds( mainMatrix,
                                                                  new Rectangle2D.Double( 0, 0, width, element.getTextHeight() * scale ) ) );
            dre.setStartPointX( new Point2D.Double( mainMatrix.getTranslateX(), mainMatrix.getTranslateY() ) );
            restoreTransforms( elementsForOneLine, removedTransformations );
            return new StructureElement( ElementType.TextLine, LocationUtils.getNormedBounds( dre ), sublist,
                                         sublist.get( 0 ).getPageIndex(), sublist.get( 0 ).getElementID().getDescendant() );
        }
        else
        { // build a structure element
            double maxHeight = 0;
            Rectangle2D startBounds = t.getBounds();
            for( DrawableElement element : sublist )
            {
                WordElement wordElement = (WordElement)element;
                Rectangle2D.Double b = wordElement.getBounds();
                maxHeight = Math.max( maxHeight, Math.abs( b.getHeight() ) );
                // Each word's offset from the first element is measured with y negated, then
                // mapped through the rotation; the line's bounds use the tallest word.
                double newX = b.getMinX() - startBounds.getMinX();
                double newY = -( b.getY() - startBounds.getY() );
                wordElement.setBounds( LocationUtils.createTransformedBounds( mainMatrix, new Rectangle2D.Double( newX, newY,
                                                                                                                  b.getWidth(),
                                                                                                                  -b.getHeight() ) ) );
                Point2D.Double loc = new Point2D.Double( newX, newY );
                wordElement.setStartPointX( mainMatrix.transform( loc, loc ) );
            }
            Rectangle2D textLineBounds =
                LocationUtils.createTransformedBounds( mainMatrix, new Rectangle2D.Double( 0, maxHeight, width, -maxHeight ) );
            restoreTransforms( elementsForOneLine, removedTransformations );
            return new StructureElement( ElementType.TextLine, textLineBounds, sublist,
                                         sublist.get( 0 ).getPageIndex(), sublist.get( 0 ).getElementID().getDescendant() );
        }
    }

    /**
     * Restore the transform of the element and recalculate the shape with the back converted transformation. The normalization done
     * by the method {@link #createTextLine(List, int, boolean, boolean)} is hereby are undone.
     *
     * @param elementsForOneLine the elements to handle the transformation
     */
    private void restoreTransforms( List<@Nonnull DrawableElement> elementsForOneLine, Map<DrawableElement, double[]> removedTransformations )
    {
        for( DrawableElement element : elementsForOneLine )
        {
            TextElement textElement = (TextElement)element;
            double[] d = removedTransformations.get( element );
            // Puts back the saved matrix and recomputes the bounds from it, so the source elements
            // regain their rotated position.
            textElement.setTransformMatrix( d );
            textElement.calculateBounds( new AffineTransform( d ), textElement.getTextWidth(), textElement.getTextHeight() );
        }
    }

    /**
     * Remove a rotation angle from a matrix. After the method call, the AfineTransform contains no rotation.
     *
     * @param transformMatrix the matrix to correct
     */
    private static void normalizeRotation( AffineTransform transformMatrix )
    {
        // Calculate the horizontal rotation of the matrix
        double[] m = new double[6];
        // The orientation is the angle of the matrix's x axis with y negated, in effect atan2
        // shifted into the range from -π/2 to 3π/2.
        transformMatrix.getMatrix( m );
        double x = m[0];
        double y = -m[1];
        double slope;
        if( x != 0 )
        {
            slope = y / x;
        }
        else
        {
            if( ( y < 0 && x > 0 ) || ( y > 0 && x < 0 ) )
            {
                slope = Double.NEGATIVE_INFINITY;
            }
            else
            {
                slope = Double.POSITIVE_INFINITY;
            }
        }
        double orientation = Math.atan( slope );
        if( x < 0 || ( x == 0 && y < 0 ) )
        {
            orientation += Math.PI;
        }

        // Calculate the point with remove rotation from the movement coordinates
        double moveX = transformMatrix.getTranslateX();
        double moveY = transformMatrix.getTranslateY();
        // Removing the rotation leaves the scale readable. The translation is turned by the
        // orientation, and the matrix is rebuilt as that translation plus the scale only.
        transformMatrix.rotate( -orientation );
        double scaleX = transformMatrix.getScaleX();
        double scaleY = transformMatrix.getScaleY();
        AffineTransform rotator = new AffineTransform();
        rotator.rotate( orientation );
        Point2D translation = rotator.transform( new Point2D.Double( moveX, moveY ), null );
        // now set the transformMatrix
        transformMatrix.setToTranslation( translation.getX(), translation.getY() );
        transformMatrix.scale( scaleX, scaleY );
    }
    /**
     * Set the render cache of this filter.
     * 
     * @param pdfcDocument the render cache
     */
    public void init( PdfcRenderCache pdfcDocument )
    {
        // Later custom annotation appearances and image-group rendering use this cache.
        this.renderCache = pdfcDocument;
    }
}
