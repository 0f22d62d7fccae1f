/*
 * Reports OCR language problems as one metadata diff group per comparison. analyze records the
 * width of page 0 of each document. The first sortOrFilterPage call that has diff groups, an
 * active session and active OCR reads the detected Tesseract language of each document from the
 * session properties and compares it with the language configured in LanguageManager. Each
 * mismatch becomes a MetadataChanged modification in a CompareDiffGroup appended to diffGroups.
 * After that the checked flag makes later calls return the elements unchanged, and page elements
 * are never reordered.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.CollectionUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Reports the OCR languages of the documents as metadata changes, if they are not supported or differ between the documents.
 */
public class LanguageCompareFilter implements ISortFilter {

    /**
     * Set once the languages have been evaluated, so the group is added at most once per filter
     * instance.
     */
    private boolean checked = false;

    /**
     * Width of page 0 of the first document, used as the width of its LangChange marker; stays 100
     * if page 0 was never analyzed.
     */
    private int firstPageWidth = 100;

    private int secondPageWidth = 100;

    @Override
    public String getExtensionName() {
        return "LANGUAGE_CHECK";
    }

    @Override
    public ISortFilter setProfile( IProfile props ) {
        return this;
    }

    @Override
    public void setTotalPages( int pageCount, boolean first ) {
        // not important
    }

    @Override
    public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> pageElements, boolean first ) {
        // Only page 0 is recorded because both marker element types always report page index 0.
        if( pageNr == 0 ) {
            if( first ) {
                firstPageWidth = pageSize.width;
            } else {
                secondPageWidth = pageSize.width;
            }
        }
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> pageElements, boolean first,
                                                   List<CompareDiffGroup> diffGroups ) {
        synchronized( this ) {
            if( checked ) {
                return pageElements;
            }
        }
        // Returns before checked is set, so a later call that has diff groups and a session can
        // still do the check.
        if( diffGroups == null || !PdfcSession.hasSession() ) {
            return pageElements;
        }

        Properties props = PdfcSession.getSession().getSessionProperties();
        // Without active OCR the check is also deferred rather than marked done, so the property
        // is read again on every page.
        if( !"true".equals( props.getProperty( "ocr.active" ) ) ) {
            return pageElements;
        }
        checked = true;

        String langDocFirst = props.getProperty( "document.first.tess" );
        String langDocSecond = props.getProperty( "document.second.tess" );
        // Computed before the fallbacks below, so the document-to-document comparison runs only
        // when both documents reported a detected language.
        boolean bothLang = langDocFirst != null && langDocSecond != null;

        Language configFirst = LanguageManager.getInstance().getLanguage( true );
        Language configSecond = LanguageManager.getInstance().getLanguage( false );

        // Falling back to the configured language makes the unsupported check below impossible for
        // that document.
        if( langDocFirst == null ) {
            langDocFirst = configFirst.getTesseract();
        }
        if( langDocSecond == null ) {
            langDocSecond = configSecond.getTesseract();
        }

        List<Modification> modifications = new ArrayList<>();

        // A detected language other than the configured one is reported on the first side, with a
        // ZeroElement placeholder on the second side.
        if( !langDocFirst.equals( configFirst.getTesseract() ) ) {
            modifications.add( new Modification( DiffGroup.GroupType.MetadataChanged, new LangChange( firstPageWidth ),
                    new ZeroElement(),
                    CollectionUtils.toList( new AttributeDifference<?>[] { new LangNotSupported( langDocFirst, configFirst.getTesseract() ) } ) ) );
        }
        if( !langDocSecond.equals( configSecond.getTesseract() ) ) {
            modifications.add( new Modification( DiffGroup.GroupType.MetadataChanged, new ZeroElement(),
                    new LangChange( secondPageWidth ),
                    CollectionUtils.toList( new AttributeDifference<?>[] { new LangNotSupported( langDocSecond, configSecond.getTesseract() ) } ) ) );
        }
        if( bothLang ) {
            if( !Objects.equals( langDocFirst, langDocSecond ) ) {
                modifications.add( new Modification( DiffGroup.GroupType.MetadataChanged, new LangChange( firstPageWidth ),
                        new LangChange( secondPageWidth ),
                        CollectionUtils.toList( new AttributeDifference<?>[] { new LangChanged( langDocFirst, langDocSecond ) } ) ) );
            } else {
                // Both documents detected the same language, so any difference lies in the
                // configuration. Example: detected "deu" for both, configured "deu" and "eng": the
                // second-document check already added an unsupported entry, and this adds a
                // changed entry from "deu" to "eng".
                if( !Objects.equals( configFirst.getTesseract(), configSecond.getTesseract() ) ) {
                    String displayLangSource = configFirst.getTesseract();
                    String displayLangDest = configSecond.getTesseract();

                    modifications.add( new Modification( DiffGroup.GroupType.MetadataChanged, new LangChange( firstPageWidth ),
                            new LangChange( secondPageWidth ),
                            CollectionUtils.toList( new AttributeDifference<?>[] { new LangChanged( displayLangSource, displayLangDest ) } ) ) );
                }
            }
        }

        // diffGroups is modified in place; an empty result adds no group.
        if( modifications.size() > 0 ) {
            diffGroups.add( new CompareDiffGroup( modifications, null, null, null, null, DiffGroup.GroupType.MetadataChanged ) );
        }

        return pageElements;
    }

    @Override
    public HighlightData getHighlightProvider() {
        return null;
    }

    @Override
    public int getLookAheadWindowSize() {
        return 0;
    }

    @Override
    public void setCurrentSyncOffset( int pagesOfSource ) {
        // not needed
    }

    @Override
    public void reInit( IProfile profile ) {
        // not needed
    }

    /**
     * Looks up the Tesseract code in TESS_MAP, then retries with the part before the first
     * underscore, so "chi_sim" is looked up as "chi". With no match, the raw code becomes the
     * locale language, and the name is returned in the default locale.
     */
    private static String toDisplayLanguage( String tess ) {
        String displayConst = LanguageValues.TESS_MAP.get( tess );
        if( displayConst == null && tess != null && tess.contains( "_" ) ) {
            // search for base language of ocr model
            displayConst = LanguageValues.TESS_MAP.get( tess.substring( 0, tess.indexOf( '_' ) ) );
        }
        Locale displayLocale = new Locale( displayConst != null ? displayConst : tess );
        return displayLocale.getDisplayLanguage();
    }

    /**
     * Marker for a document whose language is reported: as wide as that document's page 0 and 20
     * units high, at page 0.
     */
    @JsonData
    private static class LangChange implements PagedElement {
        private  int width;

        public LangChange( int width ) {
            this.width = width;
        }

        /**
         * A shape which describes the area of this element.
         *
         * @return the shape
         */
        @Override
        public Rectangle2D getBounds() {
            return new Rectangle( width, 20 );
        }

        /**
         * This is the index of this element in the received list of pages.
         *
         * @return the index of the page
         */
        @Override
        public int getPageIndex() {
            return 0;
        }

        /**
         * @return the type of this element
         */
        @Override
        public ElementType getType() {
            return ElementType.Language;
        }

        @Override
        public String getLabel() {
            return null;
        }
    }

    /**
     * 1 by 1 placeholder on page 0 for the side of a modification that has no language to report.
     */
    @JsonData
    private static class ZeroElement implements PagedElement {

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle( 1, 1 );
        }

        /**
         * This is the index of this element in the received list of pages.
         *
         * @return the index of the page
         */
        @Override
        public int getPageIndex() {
            return 0;
        }

        /**
         * @return the type of this element
         */
        @Override
        public ElementType getType() {
            return ElementType.Language;
        }

        @Override
        public String getLabel() {
            return null;
        }
    }

    /**
     * Holds the display names of the detected and the configured language, with the
     * "language.notSupported" message key.
     */
    @JsonData
    private static class LangNotSupported extends AttributeDifference<String> {

        public LangNotSupported( String langDoc, String lang ) {
            super( AttributeDifference.TYPE.LANG_UNSUPPORTED, toDisplayLanguage( langDoc ), toDisplayLanguage( lang ),
                    "language.notSupported" );
        }
    }

    /**
     * Holds the display names of the two compared languages, with the "language.different" message
     * key.
     */
    @JsonData
    private static class LangChanged extends AttributeDifference<String> {

        public LangChanged( String firstLang, String secondLang ) {
            super( AttributeDifference.TYPE.LANG_DIFFERENT, toDisplayLanguage( firstLang ), toDisplayLanguage( secondLang ),
                    "language.different" );
        }
    }
}
