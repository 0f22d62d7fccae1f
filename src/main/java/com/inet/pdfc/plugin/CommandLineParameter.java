package com.inet.pdfc.plugin;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.PDFC;

/**
 * This interface describes a parameter which affects the PDF-Compare process delivered by command line. It can be used to add more parameter to the command line call and
 * execute some additional Code.
 *
 */
@PublicApi
public interface CommandLineParameter {

    /**
     * Unique key to identify this parameter, e.g. COMMENTFILTER. This parameter is also part of all help commands.
     *
     * @return the key
     */
    String getKey();

    /**
     * Unique shortcut to identify this parameter in a short code e.g. '/CF'. This parameter is also part of all help commands.
     *
     * @return the key
     */
    char getShortcut();

    /**
     * The parameter can be used combined with a value, e.g. FILTERCOMMENT=off . CommandLineParamter without a value will be assumed active Parameter.
     *
     * @return false if this parameter could be used without some additional Value.
     */
    boolean hasValue();

    /**
     * Message which will be presented to the user if the value is needed but not specified
     *
     * @return the message
     */
    String getMissingArgMsg();

    /**
     * Will execute some code to handle the parameter within the compare process. Some parameters need additional Values, in this case they can be used with the second
     * argument of this command. If its only an active Parameter - without the need of a value - the second parameter of this call will be null.
     *
     * @param params the parameter object of the compare process.
     * @param value the specified value as parameter of the command line, may be null.
     */
    void execute( PDFC.ComparisonParameters params, String value );

    /* A short help message, this message is part of the help command on command line.
     * 
     * @return a short message about the function of this command line parameter.
     */
    String getHelpMessage();
}
