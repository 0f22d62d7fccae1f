/*
 * Report exception that uses the DBFieldCanNotBeRemoved message and error code and gathers the
 * names of fields the source lacks. toString lists those names in the order they were added.
 */
package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The report using fields, which does not exist in the source.
 */
public class FieldsNotExistException extends ReportException{

    private ArrayList<String> missingFields = new ArrayList<String>();

    /**
     * Creates a new instance.
     */
    public FieldsNotExistException() {
        super(Msg.getMsg(ReportErrorCode.DBFieldCanNotBeRemoved.name()), ReportErrorCode.DBFieldCanNotBeRemoved.getErrorCodeNumber());
    }

    public void addMissingField( String missingFieldName ) {
        // Repeated names are stored only once, compared with equals.
        if( !missingFields.contains( missingFieldName ) ) {
            missingFields.add( missingFieldName );
        }
    }

    public List<String> getMissingFields() {
        // The returned view cannot be modified but still shows names added later.
        return Collections.unmodifiableList( this.missingFields );
    }

    @Override
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder("Following field not exist on source, remove these from report: ");
        for( int i = 0; i<missingFields.size(); i++ ) {
            String field = missingFields.get( i );
            // A separator goes before every name but the first, so "a" and "b" give "a, b". With
            // no names, only the prefix text is returned.
            if( i > 0 ) {
                stringBuffer.append(", ");
            }
            stringBuffer.append(field);
        }
        return stringBuffer.toString();
    }
}
