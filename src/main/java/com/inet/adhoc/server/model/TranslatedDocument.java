package com.inet.adhoc.server.model;

import com.inet.adhoc.base.model.DocumentVO;
import com.inet.report.translation.Translations;

import java.util.Locale;

/**
 * extends {@link DocumentVO} with the possibility of translation
 *
 * @see DocumentVO
 */
public class TranslatedDocument extends DocumentVO
{
    /**
     * the localized list if title translations
     */
    private LocalizedString titleTranslations;

    /**
     * the localized list if comment translations
     */
    private LocalizedString commentTranslations;
    
    /**
     * was the title translated?
     */
    private boolean titleTranslated = false;
    /**
     * was the comment translated?
     */
    private boolean commentTranslated = false;

    /**
     * set the title translations for this document
     *
     * @param defaultText the hard coded title
     * @param translations the translation of all available locales
     */
    public void setTitleTranslations(String defaultText, Translations translations) {
        titleTranslations = new LocalizedString( defaultText, translations );
    }

    /**
     * set the comment translations for this document
     *
     * @param defaultText the hard coded comment
     * @param translations the tranlation of all available locales
     */
    public void setCommentTranslations( String defaultText, Translations translations) {
        commentTranslations = new LocalizedString( defaultText, translations );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentVO copy()
    {
        // Once both title and comment are translated, the plain base copy is enough and the
        // translation data is not carried over.
        if(titleTranslated && commentTranslated) {
            return super.copy();
        }

        TranslatedDocument clone = new TranslatedDocument();
        clone.titleTranslations = this.titleTranslations;
        clone.titleTranslated = this.titleTranslated;
        clone.commentTranslations = this.commentTranslations;
        clone.commentTranslated = this.commentTranslated;
        // A null locale makes the overrides below fall through to the base values, so the
        // untranslated texts are copied and the clone can still translate them later.
        clone.setReportTitle( super.getReportTitle(null) );
        clone.setComment( super.getComment(null) );
        clone.setAuthor( super.getAuthor() );
        // Only the entries present in this document are copied, so the clone holds no entries that
        // were never set here.
        if(super.contains( "KEY_DATE" )) {
            clone.setDate( getDate() );
        }
        if(super.contains( "KEY_PAGE_NUMBER" )) {
            clone.setPageNumber( getPageNumber() );
        }
        if(super.contains( "KEY_RECORD_NUMBER" )) {
            clone.setRecordNumber( getRecordNumber() );
        }
        if(super.contains( "KEY_TIME" )) {
            clone.setTime( getTime() );
        }
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle( Locale locale ) {
        // A null locale skips translation entirely and returns the base title.
        if(titleTranslations!=null && locale!=null) {
            return titleTranslations.translate( locale, super.getReportTitle( locale ) );
        }
        return super.getReportTitle( locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComment( Locale locale ) {
        // A null locale skips translation entirely and returns the base comment.
        if(commentTranslations!=null && locale!=null) {
            return commentTranslations.translate( locale, super.getComment( locale ) );
        }
        return super.getComment( locale );
    }
}
