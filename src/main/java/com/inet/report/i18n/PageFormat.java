package com.inet.report.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.report.ReportProperties;

/**
 * A paper format of the report engine: the format constants <code>ReportProperties.PAPER_*</code> with their size from
 * {@link ReportProperties#pageSizes}, a display name made from the constant's name, and a group (ISO sizes, envelopes,
 * other sizes).
 */
public class PageFormat {

    /** All paper formats of the engine, ordered by group and id. */
    public static final List<PageFormat> FORMATS = createFormats();

    private final int    id;

    private final String name;

    private final int    width;

    private final int    height;

    private final int    groupNumber;

    private final String groupName;

    private PageFormat( int id, @Nonnull String name, int width, int height, int groupNumber, @Nonnull String groupName ) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.groupNumber = groupNumber;
        this.groupName = groupName;
    }

    /**
     * @return the paper format constant, as <code>ReportProperties.setPaperSize</code> takes it
     */
    public int getId() {
        return id;
    }

    /**
     * @return the display name, e.g. "A4" or "Envelope DL"
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the portrait width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the portrait height in twips
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the number of the group: 1 for ISO sizes, 2 for envelopes, 3 for other sizes
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * @return the name of the group
     */
    @Nonnull
    public String getGroupName() {
        return groupName;
    }

    /**
     * Reads the format constants of ReportProperties that have an entry in the size table.
     * @return the formats
     */
    private static List<PageFormat> createFormats() {
        List<PageFormat> formats = new ArrayList<>();
        int[] sizes = ReportProperties.pageSizes;
        for( Field field : ReportProperties.class.getFields() ) {
            String constant = field.getName();
            if( !constant.startsWith( "PAPER_" ) || field.getType() != int.class || !Modifier.isStatic( field.getModifiers() ) ) {
                continue;
            }
            int id;
            try {
                id = field.getInt( null );
            } catch( IllegalAccessException e ) {
                continue;
            }
            if( id < 1 || 2 * id > sizes.length ) {
                continue; // e.g. PAPER_MAX is no format
            }
            String key = constant.substring( "PAPER_".length() );
            int group;
            String groupName;
            if( key.startsWith( "ENVELOPE" ) ) {
                group = 2;
                groupName = "Envelope";
            } else if( key.matches( "[AB]\\d.*" ) ) {
                group = 1;
                groupName = "ISO";
            } else {
                group = 3;
                groupName = "Other";
            }
            formats.add( new PageFormat( id, displayName( key ), sizes[2 * (id - 1)], sizes[2 * (id - 1) + 1], group, groupName ) );
        }
        formats.sort( Comparator.comparingInt( PageFormat::getGroupNumber ).thenComparingInt( PageFormat::getId ) );
        return Collections.unmodifiableList( formats );
    }

    /**
     * Makes a display name from a constant name: "LETTER_SMALL" becomes "Letter Small", "10_X_14" becomes "10 x 14",
     * short words and words with digits stay upper case ("A4", "DL", "C65").
     * @param key the constant name without the prefix
     * @return the display name
     */
    private static String displayName( String key ) {
        StringBuilder result = new StringBuilder();
        for( String word : key.split( "_" ) ) {
            if( result.length() > 0 ) {
                result.append( ' ' );
            }
            if( word.equals( "X" ) ) {
                result.append( 'x' );
            } else if( word.length() <= 2 || word.matches( ".*\\d.*" ) ) {
                result.append( word );
            } else {
                result.append( word.charAt( 0 ) ).append( word.substring( 1 ).toLowerCase( Locale.ROOT ) );
            }
        }
        return result.toString();
    }
}
