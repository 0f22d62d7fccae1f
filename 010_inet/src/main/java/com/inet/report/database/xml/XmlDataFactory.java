package com.inet.report.database.xml;

import java.io.InputStream;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * DataFactory for xml files.<br>
 * The name of the root element is used as schema name. Each line of data is represented by a node. And each cell of a
 * row is contained as child-node of the row:<br>
 * <p>
 * {@code <?xml version="1.0" encoding="UTF-8"?>}<br>
 * {@code <rows>}<br>
 * {@code   <row>}<br>
 * {@code     <number>1</number>}<br>
 * {@code     <state>CA Los Angeles</state>}<br>
 * {@code     <gendar>m</gendar>}<br>
 * {@code   </row>}<br>
 * {@code   <row>}<br>
 * {@code     <number>2</number>}<br>
 * {@code     <state>US New York</state>}<br>
 * {@code     <gendar>f</gendar>}<br>
 * {@code   </row>}<br>
 * {@code   <row>}<br>
 * {@code     <number>3</number>}<br>
 * {@code     <state>DE Berlin</state>}<br>
 * {@code     <gendar>m</gendar>}<br>
 * {@code   </row>}<br>
 * {@code   <row>}<br>
 * {@code     <number>4</number>}<br>
 * {@code     <state>FR Paris</state>}<br>
 * {@code     <gendar>f</gendar>}<br>
 * {@code   </row>} <br>
 * {@code   <row>}<br>
 * {@code     <number>5</number>}<br>
 * {@code     <state>CH Geneva</state>}<br>
 * {@code     <gendar>f</gendar>} <br>
 * {@code   </row>} <br>
 * {@code </rows>}<br>
 */
public class XmlDataFactory extends TreeDataFactory {

    /**
     * No charset is chosen from the content type here, unlike the JSON factory; the cursor
     * receives raw bytes.
     */
    @Nonnull
    @Override
    XmlCursor openReader( URLConnection urlConnection ) throws Exception {
        InputStream is = urlConnection.getInputStream();
        return new StaxXmlCursor( is );
    }

}
