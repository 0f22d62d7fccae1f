package com.inet.report.i18n;

/**
 * Spanish error messages for the Report classes.
 * 
 * @see Msg#Msg()
 * @see Excp
 */
public class Msg_es extends Msg{
public Msg_es(){}

    /**
     * Only boolean words and PageOf are translated; every other key reaches the Msg parent.
     */
    private static final Object[][] messageTable6 = {

    {"True", "Verdad"},{"False", "Falso"}, { "T", "V" }, { "F", "F" }, 
    {"Yes", "Si"},{"No", "No"}, { "Y", "S" }, { "N", "N" },
    {"PageOf", "Página {0} de {1}"}

};

public Object[][] getContents(){
    if(parent==null)
    	parent=new Msg();
    
    return messageTable6;
}

}
