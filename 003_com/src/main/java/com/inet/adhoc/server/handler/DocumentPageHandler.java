/*
 * Builds the document page from the special fields a report shows, and writes the user's choices
 * back as summary info and placed or removed elements. createPage reads author, title and comments
 * only when their special field sits in a field element or text part. It sets the date, time,
 * page-number and record-number flags when any special field of that group is placed. Empty
 * reports get blank values and false flags. fillEngine stores the values for existing reports and
 * removes the elements of every field the user cleared. For empty reports, applyDocumentInfo lays
 * out new elements instead, using one field per group. Both directions use the same numeric
 * special field IDs with the same grouping.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.model.TranslatedDocument;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.FieldPart;
import com.inet.report.Fields;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SpecialField;
import com.inet.report.translation.Translations;

import java.util.Vector;

/**
 * Page handler for the document settings.
 */
public class DocumentPageHandler implements PageHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState state )
    {
        // The page stays null, and no document page is offered, unless the collected document
        // turns out to be non-empty.
        Page page = null;
        TranslatedDocument doc = new TranslatedDocument();
        Translations translations = null;
        try
        {
            // If the translations cannot be read, title and comments are still set, just without
            // translations.
            translations = engine.getTranslations();
        }
        catch( ReportException e )
        {
        }
        if( !state.isEmptyReport() )
        {
            try
            {
                Fields fields = engine.getFields();
                // ID 15 is paired with the author here and in fillEngine. The value is read only
                // if that field is placed.
                if( isSpecialFieldUsed( fields.getSpecialField( 15 ) ) )
                {
                    String val = engine.getSummaryInfo().getAuthor();
                    // A null author becomes "", so a placed field shows up as a set but empty
                    // value.
                    doc.setAuthor( val == null ? "" : val );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 10 ) ) )
                {
                    String val = engine.getSummaryInfo().getReportTitle();
                    doc.setReportTitle( val == null ? "" : val );
                    if( translations != null )
                    {
                        doc.setTitleTranslations( val, translations );
                    }
                }
                // ID 11 is paired with the comments, and ID 10 above with the report title.
                // fillEngine removes the same IDs when those texts are cleared.
                if( isSpecialFieldUsed( fields.getSpecialField( 11 ) ) )
                {
                    String val = engine.getSummaryInfo().getComments();
                    doc.setComment( val == null ? "" : val );
                    if( translations != null )
                    {
                        doc.setCommentTranslations( val, translations );
                    }
                }

                // date fields
                if( isSpecialFieldUsed( fields.getSpecialField( 0 ) ) )
                {
                    // Any of the four IDs 0, 16, 4 or 2 sets the same flag. The page cannot tell
                    // which one is placed.
                    doc.setDate( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 16 ) ) )
                {
                    doc.setDate( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 4 ) ) )
                {
                    doc.setDate( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 2 ) ) )
                {
                    doc.setDate( true );
                }
                // time fields
                if( isSpecialFieldUsed( fields.getSpecialField( 1 ) ) )
                {
                    doc.setTime( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 5 ) ) )
                {
                    doc.setTime( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 3 ) ) )
                {
                    doc.setTime( true );
                }
                // ID 7 drives the page number flag and ID 6 the record number flag.
                // placeSpecialField lays out the same IDs.
                if( isSpecialFieldUsed( fields.getSpecialField( 7 ) ) )
                {
                    doc.setPageNumber( true );
                }
                if( isSpecialFieldUsed( fields.getSpecialField( 6 ) ) )
                {
                    doc.setRecordNumber( true );
                }
            }
            catch( ReportException e )
            {
                // A failure while reading the fields leaves the values collected so far and still
                // builds the page.
                if( BaseUtils.ht() )
                {
                    BaseUtils.c( e );
                }
            }
        }
        else//empty report
        {
            doc.setAuthor( "" );
            doc.setReportTitle( "" );
            doc.setComment( "" );
            doc.setDate( false );
            doc.setTime( false );
            doc.setPageNumber( false );
            doc.setRecordNumber( false );
        }
        if( !doc.isEmpty() )//if fields not set in report, its possible, that all are empty
        {
            // The collected document becomes the page's user choices.
            page = new Page( PageType.Document );
            page.setUserChoices( doc );
        }

        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO pageData, ReportState state, PageSettings pageSettings )
        throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[AdHoc] set document properties" );
        }
        // An empty report has nothing to remove, so elements are placed instead.
        if( state.isEmptyReport() )
        {
            return applyDocumentInfo( engine, pageData );
        }
        DocumentVO data = (DocumentVO)pageData;

        // The author is stored even when null or empty. Its elements are then removed, so nothing
        // shows a blank value.
        engine.getSummaryInfo().setAuthor( data.getAuthor() );
        if( data.getAuthor() == null || data.getAuthor().length() == 0 )
        {
            removeSpecialFieldElements( engine, 15 );
        }

        engine.getSummaryInfo().setReportTitle( data.getReportTitle( null ) );
        if( data.getReportTitle( null ) == null || data.getReportTitle( null ).length() == 0 )
        {
            removeSpecialFieldElements( engine, 10 );
        }

        engine.getSummaryInfo().setComments( data.getComment( null ) );
        if( data.getComment( null ) == null || data.getComment( null ).length() == 0 )
        {
            removeSpecialFieldElements( engine, 11 );
        }
        // Clearing the date removes all four date IDs, mirroring createPage. For example, a report
        // that placed only ID 4 showed the flag as true, and unchecking it removes that element.
        if( !data.getDate() )
        {
            removeSpecialFieldElements( engine, 0 );
            removeSpecialFieldElements( engine, 16 );
            removeSpecialFieldElements( engine, 4 );
            removeSpecialFieldElements( engine, 2 );
        }
        if( !data.getTime() )
        {
            removeSpecialFieldElements( engine, 1 );
            removeSpecialFieldElements( engine, 5 );
            removeSpecialFieldElements( engine, 3 );
        }
        if( !data.getPageNumber() )
        {
            removeSpecialFieldElements( engine, 7 );
        }
        if( !data.getRecordNumber() )
        {
            removeSpecialFieldElements( engine, 6 );
        }
        return engine;
    }

    /**
     * Sets the document fields for an empty report.
     * 
     * @param engine the report engine, in which the fields are set
     * @param pageData the fields settings for the report page
     * @return the updated engine
     * @throws ReportException is thrown, when the report is corrupted
     */
    private Engine applyDocumentInfo( Engine engine, VO pageData ) throws ReportException
    {
        // Whitespace-only texts count as absent, and stored texts are trimmed. Only one field per
        // group is placed: ID 0 for date and ID 1 for time.
        DocumentVO data = (DocumentVO)pageData;
        String val = data.getAuthor();
        if( val != null && val.trim().length() > 0 )
        {
            engine.getSummaryInfo().setAuthor( val.trim() );
            placeSpecialField( engine, 15 );
        }
        val = data.getReportTitle( null );
        if( val != null && val.trim().length() > 0 )
        {
            engine.getSummaryInfo().setReportTitle( val.trim() );
            placeSpecialField( engine, 10 );
        }
        val = data.getComment( null );
        if( val != null && val.trim().length() > 0 )
        {
            engine.getSummaryInfo().setComments( val.trim() );
            placeSpecialField( engine, 11 );

        }
        if( data.getDate() )
        {
            placeSpecialField( engine, 0 );
        }
        if( data.getTime() )
        {
            placeSpecialField( engine, 1 );
        }
        if( data.getPageNumber() )
        {
            placeSpecialField( engine, 7 );
        }
        if( data.getRecordNumber() )
        {
            placeSpecialField( engine, 6 );
        }
        return engine;
    }

    /**
     * Author, title and comments go into the first section of "RH", date, time and page number
     * into the first section of "PF", and the record number into the first section of "D". The
     * "PF" section height is set to 355 on every call, whichever field is placed. An unknown ID
     * adds no element.
     */
    private void placeSpecialField( Engine engine, int specialFieldID ) throws ReportException
    {
        Fields fds = engine.getFields();
        SpecialField field = fds.getSpecialField( specialFieldID );
        Area rh = engine.getArea( "RH" );
        Section s = rh.getSection( 0 );
        Area pf = engine.getArea( "PF" );
        Section sf = pf.getSection( 0 );
        sf.setHeight( 355 );
        FieldElement el;
        // Title and comments take 75% of the header width, capped at 10000. For example, a width
        // of 12000 gives 9000, and 16000 gives 12000, which is capped to 10000.
        int width = (int)( s.getWidth() * 0.75 );
        if( width > 10000 )
        {
            width = 10000;
        }
        switch( specialFieldID )
        {
            case 15:
                el = s.addFieldElement( field, 0, 1900, 1200, 255 );
                break;
            case 10:
                el = s.addFieldElement( field, 0, 300, width, 550 );
                el.setFontSize( 22 );
                el.setBold( true );
                break;
            case 11:
                el = s.addFieldElement( field, 0, 900, width, 820 );
                el.setCanGrow( true );
                break;
            case 0:
                el = sf.addFieldElement( field, 0, 50, 1200, 255 );
                break;
            case 1:
                // The time starts at 1250, right after the date element (0 to 1200) with a 50 gap.
                el = sf.addFieldElement( field, 1250, 50, 1200, 255 );
                break;
            case 7:
                // The page number is laid out flush with the right edge of the footer section.
                el = sf.addFieldElement( field, sf.getWidth() - 1200, 50, 1200, 255 );
                el.setNumberFormatType( 3 );
                break;
            case 6:
                Area dt = engine.getArea( "D" );
                Section sd = dt.getSection( 0 );
                el = sd.addFieldElement( field, 0, 50, 600, 255 );
                el.setNumberFormatType( 3 );
                el.setHorAlign( 1 );
                break;
            default:
                el = null;
                break;
        }
    }

    /**
     * Removes all field elements with the given field ID from the engine.
     * @param engine the engine to remove the field elements from
     * @param fieldID the field ID of the field elements to be removed
     */
    private void removeSpecialFieldElements( Engine engine, int fieldID )
    {
        // Walks the special field's reference holders. Field elements are removed directly; for a
        // field part, the text element holding its paragraph is removed. A ReportException is not
        // passed on.
        try
        {
            SpecialField f = engine.getFields().getSpecialField( fieldID );
            Vector<?> v = f.getReferenceHolders();
            for( int i = 0; i < v.size(); i++ )
            {
                Object o = v.get( i );
                if( o instanceof FieldElement )
                {
                    removeElement( (FieldElement)o );
                }
                else if( o instanceof FieldPart )
                {
                    removeElement( ( (FieldPart)o ).getParentParagraph().getText() );
                }
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }
    }

    /**
     * A field counts as used only when isUsed is true and at least one reference holder is a field
     * element or a field part. Other holder kinds do not count.
     */
    private boolean isSpecialFieldUsed( SpecialField field )
    {
        if( field.isUsed() )
        {
            for( Object o : field.getReferenceHolders() )
            {
                if( o instanceof FieldElement )
                {
                    return true;
                }
                if( o instanceof FieldPart )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the given {@link Element} from the current {@link Section}.
     * @param o the element which should be deleted.
     */
    private void removeElement( Element o )
    {
        ( (Section)o.getParent() ).remove( o );
    }

}
