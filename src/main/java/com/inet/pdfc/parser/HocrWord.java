/*
 * Read-only view of a recognised word with its text and font.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.Font;

@InternalApi
public interface HocrWord extends HocrObject {

    String getText();
    Font getFont();
}
