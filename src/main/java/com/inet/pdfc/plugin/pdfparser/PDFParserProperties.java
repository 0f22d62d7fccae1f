package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PDFCProperty;

/**
 * Properties that are related to the pdf parser project.
 */
@InternalApi
public class PDFParserProperties {

    /**
     * <code>true</code> to activate scanning the directories configured in {@link #OTF_DIRECTORIES}.
     */
    @Deprecated
    /*
     * -@formatter:off
     * @pdfc.default false
     * @pdfc.description If true, the otf directories will scan for fonts by the pdf parsing engine for missing font information.
     * @pdfc.noweb
     * -@formatter:on
     */
    public static final PDFCProperty<Boolean> SCAN_OTF_DIRECTORIES = new PDFCProperty<Boolean>("SCAN_OTF_DIRECTORIES", false);

    /**
     * A semicolon separated list of directories that will be checked for open type fonts files if
     * {@link #SCAN_OTF_DIRECTORIES} is set to <code>true</code>.
     */
    /*
     * -@formatter:off
     * @pdfc.default <none>
     * @pdfc.description A semicolon separated list of directories that will be checked for open type fonts.\n\
     * This requires that the {@link #SCAN_OTF_DIRECTORIES} property is set to <code>true</code>.
     * -@formatter:on
     */
    @Deprecated
    public static final PDFCProperty<String> OTF_DIRECTORIES = new PDFCProperty<String>("OTF_DIRECTORIES", "");

}
