package com.inet.report.layout;

import com.inet.report.util.MemoryStream;

/**
 * A CharCharMap encoding have to implement this interface.
 *
 */
public interface HasEncodingDifferences {

    /**
     * Get the encoding differences table for this font. For instance: <br>
     * /Encoding 590 0 R with an object:<br>
     * 590 0 obj <<  /Type/Encoding/BaseEncoding/WinAnsiEncoding/Differences[1 /a 2 /b]>> endobj <br>
     *
     * @return the MemoryStream that contains the dictionary content as byte array. The format has to be:
     * " &lt;codeOfKey&gt; /&lt;referenceName&gt;&lt;0..x times &lt;space&gt;&lt;referenceName&gt;&gt;"<br>
     * for instance:<br>
     * "1 /a 2 /b 3 /c"<br>
     * is a valid return value.
     */
    MemoryStream getDifferences();

}
