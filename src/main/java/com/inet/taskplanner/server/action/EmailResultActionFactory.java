/*
 * Describes the mail action to the task planner and builds it. getInformation declares the
 * editable fields, getSupportedFlavors limits input to file results, getSummary shows receivers
 * and subject, validate rejects a definition without receivers, and createInstanceFrom turns the
 * stored properties into an EmailResultAction. The keys "receiver", "subject", "body" and
 * "attachfiles" appear in both the field list and the property reads, so they must be changed
 * together.
 */
package com.inet.taskplanner.server.action;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.EmailResultActionBuilder;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Creates the result actions that send the results by mail, with the settings of {@link EmailResultActionBuilder}:
 * "receiver", "subject", "body" and "attachfiles". The mail server is the one of the configuration.
 */
public class EmailResultActionFactory extends ResultActionFactory<EmailResultAction>
{
    /**
     * Create the factory.
     */
    public EmailResultActionFactory()
    {
        // Binds this factory to the extension name defined by EmailResultActionBuilder.
        super( EmailResultActionBuilder.EXTENSION_NAME );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        // Each field key here is the property key that validate, getSummary and createInstanceFrom
        // read back.
        return new ResultActionInfo( getExtensionName(), "Send email", "Sends the results by email", null, "taskplanner.action.email",
                                     Arrays.asList( new TextField( "receiver", "Receivers" ), new TextField( "subject", "Subject" ), new TextField( "body", "Text" ),
                                                    new BooleanField( "attachfiles", "Attach the files" ) ) );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition )
    {
        // Only FILE results are offered, which matches the one flavor EmailResultAction reads.
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        return new SummaryInfo( Arrays.asList( new SummaryEntry( "Receivers", ResultActionHelper.getNonEmptyProperty( definition.getProperties(), "receiver" ) ),
                                               new SummaryEntry( "Subject", ResultActionHelper.getNonEmptyProperty( definition.getProperties(), "subject" ) ) ) );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        String receiver = definition.getProperty( "receiver" );
        // A receiver made only of spaces trims to "" and is rejected like a missing one. Subject,
        // body and attachfiles are not checked, because the action turns a null subject or body
        // into "".
        if( receiver == null || receiver.trim().isEmpty() )
        {
            throw new ValidationException( "No receiver is set." );
        }
    }

    @Override
    protected EmailResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
        // means no attachments.
        return new EmailResultAction( definition.getProperty( "receiver" ), definition.getProperty( "subject" ), definition.getProperty( "body" ),
                                      Boolean.parseBoolean( definition.getProperty( "attachfiles" ) ) );
    }
}
