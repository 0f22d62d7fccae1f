package com.inet.report.prompt.shared;

import com.inet.report.PromptRequestWarning;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This interface describes the methods, which are needed to generate a prompt template which
 * is sent to the client to render the prompt dialog.
 * The implementation of this interface must be implemented on the server side.
 */
public interface HtmlPromptDialog
{
    /**
     * Returns the prompt request template which is then used to render the prompt dialog on the client side.
     * 
     * @param warning the warning which should be generated into
     * @param prompts the prompt template which contains the translation for the prompt dialog
     * @return the prompt html, which will be rendered on the client side
     */
    @Nonnull
    String getPromptRequest( PromptRequestWarning warning, Properties prompts );
}
