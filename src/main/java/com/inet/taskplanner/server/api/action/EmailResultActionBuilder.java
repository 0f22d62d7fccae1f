package com.inet.taskplanner.server.api.action;

import javax.annotation.Nonnull;

/**
 * Builds the definition of the result action that sends the results by email.
 */
public class EmailResultActionBuilder
{
    /** the extension name of the action */
    public static final String EXTENSION_NAME = "result.email";

    private final String       subject;

    private final String       body;

    private String[]           receivers = new String[0];

    private boolean            attachFiles;

    /**
     * @param subject the subject
     * @param body the text of the mail
     */
    public EmailResultActionBuilder( String subject, String body )
    {
        this.subject = subject;
        this.body = body;
    }

    /**
     * @param receivers the email addresses
     * @return this
     */
    @Nonnull
    public EmailResultActionBuilder withReceiver( @Nonnull String... receivers )
    {
        this.receivers = receivers;
        return this;
    }

    /**
     * @param attachFiles true if the file results are attached
     * @return this
     */
    @Nonnull
    public EmailResultActionBuilder withAttachendFiles( boolean attachFiles )
    {
        this.attachFiles = attachFiles;
        return this;
    }

    /**
     * @return the definition
     */
    @Nonnull
    public ResultActionDefinition create()
    {
        ResultActionDefinition definition = new ResultActionDefinition( EXTENSION_NAME );
        definition.setProperty( "subject", subject );
        definition.setProperty( "body", body );
        definition.setProperty( "receiver", String.join( ",", receivers ) );
        definition.setProperty( "attachfiles", Boolean.toString( attachFiles ) );
        return definition;
    }
}
