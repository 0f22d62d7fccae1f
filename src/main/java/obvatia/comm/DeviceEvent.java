/*
 * Carries one device message: its raw string and a formatted form, both set after construction by
 * the reader and null until then, with the device as source.
 */
package obvatia.comm;

import java.util.EventObject;

public  class  DeviceEvent extends EventObject 
{
    public DeviceEvent( Object source)
    {
        super(source);
    }
    
    public void setString( String newString)
    {
        string = newString;
    }
    
    public String getString() 
    {
        return string;
    }

    public String getFormattedString()
    {
        return formattedString;
    }

    public void setFormattedString(String formattedString) {
        this.formattedString = formattedString;
    }
    
    
    private String string;
    private String formattedString;
}
