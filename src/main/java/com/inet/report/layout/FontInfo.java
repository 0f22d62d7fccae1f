package com.inet.report.layout;

/**
 * Container class to wrap up the name and size of a font.
 * 
 */
public class FontInfo {
    
    private String name;
    private int fontSize;
    
    /**
     * The size is kept as passed; no unit is converted here.
     */
    FontInfo(String name, int size) {
        this.name = name;
        this.fontSize = size;
    }
    String getFontName() {
        return name;
    }
    int getFontSize() {
        return fontSize;
    }
}
