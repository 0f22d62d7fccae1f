package com.inet.report.prompt;

import com.inet.annotations.InternalApi;
import com.inet.report.PromptRequestWarning;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This interface provides access to a html page that allows the user to select
 * the values of the parameters.
 *
 */
@InternalApi
public interface HtmlPromptDialog {

    /**
     * Returns the html dialog for the prompts in the given promptRequestWarning.
     *
     * @param promptRequestWarning The prompt request warning that will be converted into a html dialog.
     * @param resources            Strings used for the html dialog.
     * @return The html String of the dialog.
     */
    @Nonnull
    public String getPromptRequest( PromptRequestWarning promptRequestWarning, Properties resources );

}
