/*
 * Holds a font name and size, set once in the constructor and read back through two getters.
 */
package com.inet.report.layout;

class FontSpec
{
    private String name;

    private int size;

    FontSpec( String f, int s )
    {
        name = f;
        size = s;
    }

    String getFontName()
    {
        return name;
    }

    int getSize()
    {
        return size;
    }
}
