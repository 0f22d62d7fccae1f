package com.inet.report.config.structure.model.validator.async;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

/**
 * Checks if the value are classnames, separated by comma or semicolon and lists the not available classnames.
 */
public class ClassNameValidator implements ConfigValidator<String>
{

    /**
     * Checks if the value of the property contains only available classnames.
     */
    @Override
    public String check( ConfigProperty<String> property )
    {
        String value = property.getValue();
        // Null, empty or blank text passes without checking.
        if( value != null && !value.trim().isEmpty() )
        {
            // check if the is NO empty string and if the class is found
            StringBuilder notFound = new StringBuilder();
            // Splitting at both separators means "a,b;c" gives three names; empty parts such as in
            // "a,,b" are checked as empty names.
            String[] classes = value.split( "[,;]" );
            int notFoundCount = 0;
            // test for every class, if is available
            if( classes != null )
            {
                for( String classToCheck : classes )
                {
                    classToCheck = classToCheck.trim();
                    try
                    {
                        // Only ClassNotFoundException is collected; other failures from loading
                        // propagate.
                        BaseUtils.classForName( classToCheck );
                    }
                    catch( ClassNotFoundException e )
                    {
                        if( notFound.length() > 0 )
                        {
                            // if there is already one notFoundClass
                            notFound.append( ", " );
                        }
                        notFound.append( classToCheck );
                        notFoundCount++;
                    }
                }
            }

            if( notFoundCount > 0 )
            {
                // translate the notFound classes to give them to the user
                String errorKey;
                // The count picks the singular or plural message; the names are joined with ", ".
                if( notFoundCount == 1 )
                {
                    errorKey = "error.validator.class.notfound";
                }
                else
                {
                    errorKey = "error.validator.class.notfound.plural";
                }
                return MsgAdmin.getInstance().getMsg( errorKey, Msg.getThreadLocale(), notFound.toString() );
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

}
