package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader of binary report files of version 7 and the helpers for reports whose fields come from a query file: the
 * report names such fields "Query.name", the query maps them to a table column, an SQL expression or a summary
 * (see {@link DatabaseTables#getQueryMapping()}).
 */
class Parser7 {

    /** A field reference in a formula, for example {Query.name}. */
    private static final Pattern FIELD_REFERENCE = Pattern.compile( "\\{([^{}]+)\\}" );

    /** The database fields per table list that stand for a query column mapped to an SQL expression or a summary. */
    private static final Map<DatabaseTables, List<DatabaseField>> REPLACED_FIELDS = new WeakHashMap<>();

    /**
     * Reads the design of a binary report of version 7 into the renderer. The record layout of this version is not
     * known to this reader, so such reports are refused; they can be read after saving them in a newer format.
     *
     * @param renderer the report to fill
     * @param puffer the bytes of the report design stream
     * @param idx the position of the version mark in the bytes
     * @throws ReportException always, the format is not supported
     */
    Parser7( RendererBase renderer, byte[] puffer, int idx ) throws ReportException {
        if( BaseUtils.isDebug() ) {
            ausgabeHexDump( puffer, idx, Math.min( 64, puffer.length - idx ) );
        }
        throw new ReportException( "Reports of version 7 are not supported. Please save the report in a newer format.",
                                   ErrorCode.FormatNotSupported.getErrorCodeNumber() );
    }

    /**
     * Replaces the references to query columns in a formula, for example {Query.name}, with the references to the
     * columns, SQL expressions or summaries the query maps them to.
     *
     * @param formula the formula text, can be null
     * @param mapping the query mapping from "Query.name" to the reference name, null if the report has no query
     * @return the formula with replaced references
     */
    static String replaceQueryNames( String formula, HashMap<String, String> mapping ) {
        if( formula == null || mapping == null || mapping.isEmpty() ) {
            return formula;
        }
        Matcher matcher = FIELD_REFERENCE.matcher( formula );
        StringBuilder result = new StringBuilder( formula.length() );
        while( matcher.find() ) {
            String target = mapping.get( matcher.group( 1 ).trim() );
            String replacement = target != null ? '{' + target + '}' : matcher.group();
            matcher.appendReplacement( result, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }

    /**
     * Links a database field read from a report to the query column it names. A field mapped to a table column gets
     * the name of that column; a field mapped to an SQL expression or a summary is marked to be removed from the
     * database fields when the report is finished, see {@link #removeReplacedDbFields(RendererBase)}.
     *
     * @param tables the table list of the report
     * @param field the database field
     */
    static void setReplaceField( DatabaseTables tables, DatabaseField field ) {
        if( tables == null || field == null || field.name == null ) {
            return;
        }
        HashMap<String, String> mapping = tables.getQueryMapping();
        String target = mapping == null ? null : mapping.get( field.name );
        if( target == null || target.isEmpty() ) {
            return;
        }
        char first = target.charAt( 0 );
        if( first == '%' || first == '#' ) {
            synchronized( REPLACED_FIELDS ) {
                REPLACED_FIELDS.computeIfAbsent( tables, t -> new ArrayList<>() ).add( field );
            }
        } else {
            field.name = target;
            int dot = target.indexOf( '.' );
            field.shortName = dot >= 0 ? target.substring( dot + 1 ) : target;
        }
    }

    /**
     * Removes the database fields that stand for query columns mapped to SQL expressions or summaries from the
     * database fields of the report.
     *
     * @param renderer the finished report
     */
    static void removeReplacedDbFields( RendererBase renderer ) {
        List<DatabaseField> fields;
        synchronized( REPLACED_FIELDS ) {
            fields = REPLACED_FIELDS.remove( renderer.getDbTables() );
        }
        if( fields == null ) {
            return;
        }
        for( DatabaseField field : fields ) {
            int idx = renderer.getDbFields().indexOf( field );
            if( idx >= 0 ) {
                renderer.getDbFields().removeElementAt( idx );
            }
        }
    }

    /**
     * Writes a part of a binary stream as hex dump to the debug log, 16 bytes a line, to examine unknown records.
     *
     * @param puffer the bytes
     * @param pos the first byte to write
     * @param length the count of bytes
     */
    static void ausgabeHexDump( byte[] puffer, int pos, int length ) {
        int end = Math.min( puffer.length, pos + Math.max( 0, length ) );
        StringBuilder line = new StringBuilder();
        for( int i = Math.max( 0, pos ); i < end; i += 16 ) {
            line.setLength( 0 );
            line.append( String.format( "%08X ", i ) );
            StringBuilder text = new StringBuilder();
            for( int k = i; k < i + 16; k++ ) {
                if( k < end ) {
                    int b = puffer[k] & 0xFF;
                    line.append( String.format( " %02X", b ) );
                    text.append( b >= 0x20 && b < 0x7F ? (char)b : '.' );
                } else {
                    line.append( "   " );
                }
            }
            line.append( "  " ).append( text );
            BaseUtils.debug( line.toString() );
        }
    }
}
