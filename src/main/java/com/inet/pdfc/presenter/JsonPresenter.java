package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creates a json string which describes the differences.
 */
@PublicApi
public class JsonPresenter extends BasePresenter
{

    /**
     * Used mime type for a {@link PagedElement}.
     */
    @InternalApi
    enum MediaTyp
    {
        TEXT, SHAPE, IMAGE,
        /**
         * The {@link ElementType} types are mixed on left and right side. E.g Text and Image
         */
        MIXED,
        /**
         * The difference is a whole page. And not a single element.
         */
        PAGE, NOTDEFINED
    }

    @Override
    public String getExtensionName()
    {
        return "Presenter_Json";
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        ResultModel model = getModel();
        // Without a model there is nothing to describe and the cached result stays null, so
        // getJson returns an empty string.
        if( model == null )
        {
            return;
        }

        String document = model.getComparisonParameters().getFirstFile().getName();
        String compareDocument = model.getComparisonParameters().getSecondFile().getName();
        // A null comparison ID selects the result class without an ID field.
        GUID comparisonID = new ResultModelUpdater( model ).getModelData().getComparisonID();
        // The count here excludes what the false argument leaves out, and must match the list
        // iterated below.
        if( model.getDifferencesCount( false ) > 0 )
        {
            ArrayList<JsonDifference> differences = new ArrayList<>();
            for( DiffGroup diff : model.getDifferences( false ) )
            {
                // Sync groups and groups with no modifications contribute no entries.
                if( diff.getType() == DiffGroup.GroupType.Sync || diff.getModifications().size() == 0 )
                {
                    continue;
                }
                // Each modification becomes its own entry, so one group can yield several entries.
                for( Modification modification : diff.getModifications() )
                {
                    JsonDifference jsonDiff =
                                            new JsonDifference( findStartPage( modification ), modification.getModificationType(),
                                                                getModificationMediaType( modification ), modification.getMessage() );
                    differences.add( jsonDiff );
                }
            }
            if( comparisonID != null )
            {
                result = new JsonResultWithComparisonID( document, compareDocument, differences, comparisonID );
            }
            else
            {
                result = new JsonResult( document, compareDocument, differences );
            }
        }
        else
        {
            if( comparisonID != null )
            {
                result = new JsonResultWithComparisonID( document, compareDocument, new ArrayList<>(), comparisonID );
            }
            else
            {
                result = new JsonResult( document, compareDocument, new ArrayList<>() );
            }
        }
    }

    private JsonResult result;

    /**
     * Return the difference result as json string.
     * If no {@link #onComparisonDone()} has been called,
     * it is called implicitly.
     * The result is also cached so the second call returns the same result as the first call.
     * 
     * @return a json result, never null
     */
    public @Nonnull String getJson()
    {
        // A result is computed once; later calls reuse it even if the model changed since.
        if( result == null && getModel() != null )
        {
            try
            {
                onComparisonDone();
            }
            catch( Exception e )
            {
                // Failures are only logged, and getJson then returns an empty string instead of
                // throwing.
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        // The empty string is the only non-JSON return, used when no model or no result exists.
        return result != null ? new Json().toJson( result ) : "";
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        //no cloneable for this
        return this;
    }

    /**
     * Find the mime type for the difference. If on one side is all like shapes and on the other side is all like text the
     * result will be like {@link MediaTyp#MIXED} or if only shapes before and after the result will be also
     * {@link MediaTyp#SHAPE}.
     */
    private MediaTyp getModificationMediaType( Modification modification )
    {
        MediaTyp currentMediaTypeA = getElementsMediaType( modification.getAffectedElements( true ) );
        MediaTyp currentMediaTypeB = getElementsMediaType( modification.getAffectedElements( false ) );
        // A side with no affected elements yields null, so the other side alone decides; both
        // empty gives null.
        if( currentMediaTypeA == null )
        {
            return currentMediaTypeB;
        }
        if( currentMediaTypeB == null )
        {
            return currentMediaTypeA;
        }
        // NOTDEFINED on either side wins over MIXED.
        if( currentMediaTypeA == MediaTyp.NOTDEFINED || currentMediaTypeB == MediaTyp.NOTDEFINED )
        {
            return MediaTyp.NOTDEFINED;
        }
        if( currentMediaTypeA == currentMediaTypeB )
        {
            return currentMediaTypeA;
        }
        return MediaTyp.MIXED;
    }

    private MediaTyp getElementsMediaType( List<PagedElement> elements )
    {
        MediaTyp currentMediaTyp = null;
        if( elements == null || elements.isEmpty() )
        {
            return null;
        }
        for( PagedElement elementA : elements )
        {
            MediaTyp mediaTyp = toMediaType( elementA.getType() );
            // An undefined element type ends the scan at once, even if earlier elements disagreed.
            if( mediaTyp == MediaTyp.NOTDEFINED )
            {
                return MediaTyp.NOTDEFINED;
            }
            if( currentMediaTyp == null )
            {
                currentMediaTyp = mediaTyp;
            }
            else if( currentMediaTyp != mediaTyp )
            {
                // Two differing element types already decide the side as MIXED, so the rest is not
                // scanned.
                return MediaTyp.MIXED;
            }
        }
        return currentMediaTyp;
    }

    /**
     * @return the associated {@link MediaTyp} of the {@link ElementType}.
     */
    private MediaTyp toMediaType( ElementType elementType )
    {
        switch( elementType )
        {
            case Text:
                return MediaTyp.TEXT;
            case TextWord:
                return MediaTyp.TEXT;
            case Shape:
                return MediaTyp.SHAPE;
            case Image:
                return MediaTyp.IMAGE;
            case Curve:
                return MediaTyp.SHAPE;
            case Line:
                return MediaTyp.SHAPE;
            case LineHorizontal:
                return MediaTyp.SHAPE;
            case LineVertical:
                return MediaTyp.SHAPE;
            case Page:
                return MediaTyp.PAGE;
            // Any element type not listed, including ones added later, maps to NOTDEFINED.
            default:
                return MediaTyp.NOTDEFINED;
        }
    }

    /**
     * Pojo to help serialize and deserialize the differences
     */
    @JsonData
    @InternalApi
    public static class JsonDifference
    {

        private final int pageNumber;

        private final Modification.ModificationType modificationType;

        private final MediaTyp mediaType;

        private final String message;

        /**
         * Create json presentation of a difference.
         * 
         * @param pageNumber page number of the difference
         * @param modificationType difference type
         * @param mediaType media type
         * @param message additional message
         */
        public JsonDifference( int pageNumber, Modification.ModificationType modificationType, MediaTyp mediaType, String message )
        {
            this.pageNumber = pageNumber;
            this.modificationType = modificationType;
            this.mediaType = mediaType;
            this.message = message;
        }
    }

    /**
     * Pojo to help serialize and deserialize the compare result.
     */
    @JsonData
    @InternalApi
    public static class JsonResult
    {
        private final String document;

        private final String compareDocument;

        private final List<JsonDifference> differences;

        /**
         * Create json presentation of file differences.
         * 
         * @param document first file name
         * @param compareDocument second file name
         * @param differences list of json differences
         */
        public JsonResult( String document, String compareDocument, List<JsonDifference> differences )
        {
            this.document = document;
            this.compareDocument = compareDocument;
            this.differences = differences;
        }
    }

    /**
     * Pojo to help serialize and deserialize the compare result. Records the ID of the comparison.
     */
    @JsonData
    @InternalApi
    public static class JsonResultWithComparisonID extends JsonResult
    {
        private final String comparisonID;

        /**
         * Create json presentation of file differences with id.
         * 
         * @param document first file name
         * @param compareDocument second file name
         * @param differences list of json differences
         * @param comparisonID the comparison ID
         */
        public JsonResultWithComparisonID( String document, String compareDocument, List<JsonDifference> differences,
                                           GUID comparisonID )
        {
            super( document, compareDocument, differences );
            // The ID is stored as its string form; a null ID would throw here, which the caller
            // avoids by choosing JsonResult.
            this.comparisonID = comparisonID.toString();
        }
    }
}
