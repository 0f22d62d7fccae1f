package com.inet.report.i18n;

import com.inet.report.ReportProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A named paper format of the report engine: the format constant of {@link ReportProperties} (for example
 * {@link ReportProperties#PAPER_A4}), its name and its size in twips from {@link ReportProperties#pageSizes}.
 */
public class PageFormat {

    /** Group number of the paper sheets. */
    private static final int GROUP_PAPER    = 1;

    /** Group number of the envelopes. */
    private static final int GROUP_ENVELOPE = 2;

    /**
     * All paper formats that have a named constant in {@link ReportProperties}, ordered by their id.
     */
    public static final List<PageFormat> FORMATS = createFormats();

    private final int    id;

    private final String name;

    private final int    groupNumber;

    private final int    width;

    private final int    height;

    /**
     * Creates a paper format.
     *
     * @param id the format constant
     * @param name the name of the format
     * @param groupNumber the number of the group of the format
     * @param width the width in twips
     * @param height the height in twips
     */
    private PageFormat( int id, @Nonnull String name, int groupNumber, int width, int height ) {
        this.id = id;
        this.name = name;
        this.groupNumber = groupNumber;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the PAPER_ constants of ReportProperties. The name follows the constant name, for example PAPER_A4_SMALL
     * gives "A4 Small" and PAPER_10_X_14 gives "10 x 14".
     *
     * @return the formats ordered by id
     */
    @Nonnull
    private static List<PageFormat> createFormats() {
        int count = ReportProperties.pageSizes.length / 2;
        PageFormat[] byId = new PageFormat[count + 1];
        for( Field field : ReportProperties.class.getFields() ) {
            String fieldName = field.getName();
            if( !fieldName.startsWith( "PAPER_" ) || field.getType() != int.class || !Modifier.isStatic( field.getModifiers() ) ) {
                continue;
            }
            int id;
            try {
                id = field.getInt( null );
            } catch( IllegalAccessException e ) {
                continue;
            }
            // PAPER_MAX and other constants outside the size table are not formats
            if( id < 1 || id > count || byId[id] != null || fieldName.equals( "PAPER_MAX" ) ) {
                continue;
            }
            String[] words = fieldName.substring( "PAPER_".length() ).split( "_" );
            StringBuilder name = new StringBuilder();
            for( String word : words ) {
                if( name.length() > 0 ) {
                    name.append( ' ' );
                }
                if( word.equals( "X" ) ) {
                    name.append( 'x' );
                } else if( word.length() > 2 && Character.isLetter( word.charAt( 1 ) ) ) {
                    name.append( word.charAt( 0 ) ).append( word.substring( 1 ).toLowerCase( Locale.ROOT ) );
                } else {
                    name.append( word );
                }
            }
            int group = words[0].equals( "ENVELOPE" ) ? GROUP_ENVELOPE : GROUP_PAPER;
            byId[id] = new PageFormat( id, name.toString(), group, ReportProperties.pageSizes[2 * id - 2], ReportProperties.pageSizes[2 * id - 1] );
        }
        List<PageFormat> formats = new ArrayList<>();
        for( PageFormat format : byId ) {
            if( format != null ) {
                formats.add( format );
            }
        }
        return Collections.unmodifiableList( formats );
    }

    /**
     * @return the format constant, see ReportProperties.PAPER_*
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name of the format, for example "A4" or "Envelope C5"
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the number of the group: 1 for paper sheets, 2 for envelopes
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * @return the name of the group
     */
    @Nonnull
    public String getGroupName() {
        return groupNumber == GROUP_ENVELOPE ? "Envelope" : "Paper";
    }

    /**
     * @return the width in portrait orientation in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height in portrait orientation in twips
     */
    public int getHeight() {
        return height;
    }
}
