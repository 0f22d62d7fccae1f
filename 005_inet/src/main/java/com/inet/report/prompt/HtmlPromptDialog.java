package com.inet.report.prompt;

import com.inet.annotations.InternalApi;
import com.inet.report.PromptRequestException;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Interface used to create html code for the prompt dialogs.
 */
@InternalApi
public interface HtmlPromptDialog
{
    /**
     * Create html code to the given prompt request.
     *
     * @param prompt the prompt to ask.
     * @param configuration the export config.
     * @return the html code for the dialog.
     */
    @Nonnull
    public String getPromptRequest( PromptRequestException prompt, Properties configuration );
}
