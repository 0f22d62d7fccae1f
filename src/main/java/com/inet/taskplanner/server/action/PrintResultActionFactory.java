/*
 * Builds PrintResultAction instances from the string properties of a result action definition.
 * getInformation exposes the printer and copies text fields, and validate checks the copies text.
 * createInstanceFrom turns that text into an int, using 1 when it is blank. Only the print flavor
 * of job results is requested.
 */
package com.inet.taskplanner.server.action;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.PrintResultActionBuilder;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Creates the result actions that print the print results, with the settings of {@link PrintResultActionBuilder}: the
 * "printer" (empty for the default printer) and the number of "copies" (1 if not set).
 */
public class PrintResultActionFactory extends ResultActionFactory<PrintResultAction>
{
    /**
     * Create the factory.
     */
    public PrintResultActionFactory()
    {
        super( PrintResultActionBuilder.EXTENSION_NAME );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        // The field keys match the property names read in validate and createInstanceFrom; the
        // task planner replaces series placeholders only in the values of fields listed here.
        return new ResultActionInfo( getExtensionName(), "Print", "Prints the results", null, "taskplanner.action.print",
                                     Arrays.asList( new TextField( "printer", "Printer" ), new TextField( "copies", "Copies" ) ) );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition )
    {
        // Only print results are requested, and the action casts each result it receives to
        // PrintResult.
        return Arrays.asList( ResultFlavor.PRINT );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        return new SummaryInfo( Arrays.asList( new SummaryEntry( "Printer", ResultActionHelper.getNonEmptyProperty( definition.getProperties(), "printer" ) ) ) );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        String copies = definition.getProperty( "copies" );
        // Blank means the default; otherwise the trimmed text must be 1 to 4 digits without a
        // leading zero, i.e. 1 to 9999: "3" and " 12 " pass, while "0", "012" and "10000" fail.
        if( copies != null && !copies.trim().isEmpty() && !copies.trim().matches( "[1-9][0-9]{0,3}" ) )
        {
            throw new ValidationException( "The number of copies is not valid: " + copies );
        }
    }

    @Override
    protected PrintResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        String copies = definition.getProperty( "copies" );
        // Trimming matches validate, and a value that passes validate has at most four digits, so
        // parseInt cannot overflow. The printer name is passed untrimmed and must equal a
        // provider's name exactly.
        return new PrintResultAction( definition.getProperty( "printer" ), copies == null || copies.trim().isEmpty() ? 1 : Integer.parseInt( copies.trim() ) );
    }
}
