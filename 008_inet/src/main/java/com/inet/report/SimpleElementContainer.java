/*
 * Declares what a container of report elements offers: adding boxes, database pictures, field
 * elements, lines, Java beans, pictures and texts at a position and size, and reading, counting
 * and removing the elements it holds. SignatureForm implements it by forwarding every call, and
 * its XML parser uses these add methods to rebuild its children.
 */
package com.inet.report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

public interface SimpleElementContainer {
    
    public Box addBox(int x, int y, int width, int height) throws ReportException;
    
    public DatabasePicture addDatabasePicture(Field database, int x, int y, int width, int height);
    
    public FieldElement addFieldElement(Field field, int x, int y, int width, int height) throws ReportException;
    
    /**
     * A horizontal line takes only a width and a vertical line only a height.
     */
    public Line addHorizontalLine(int x, int y, int width);
    
    public JavaBean addJavaBean(String name, int x, int y, int width, int height) throws ReportException;
    
    public Picture addPicture(int x, int y, int width, int height, BufferedImage element) throws ReportException;
    
    /**
     * The five picture overloads differ only in the image source passed as the last argument.
     */
    public Picture addPicture(int x, int y, int width, int height, String file) throws ReportException;
    
    public Picture addPicture(int x, int y, int width, int height, byte[] file) throws ReportException;
    
    public Picture addPicture(int x, int y, int width, int height, File file) throws ReportException;
    
    public Picture addPicture(int x, int y, int width, int height, int[] pixels) throws ReportException;
    
    public Text addText(int x, int y, int width, int height) throws IllegalArgumentException;
    
    public Line addVerticalLine(int x, int y, int height);
    
    public Element[] getElements(); 
    
    public Vector getElementsV();
    
    public Element getReportElement(int index);
    
    public int getReportElementsCount();
    
    public void remove(Element re);
}
