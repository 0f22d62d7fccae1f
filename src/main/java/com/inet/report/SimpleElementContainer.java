package com.inet.report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

/**
 * Short summary of elements that can be added.
 */
public interface SimpleElementContainer {

    /**
     * Adds a new box to the document.
     *
     * @param left the left border of the box
     * @param top the top border of the box
     * @param width the width of the box
     * @param height the height of the box
     * @return the inserted box
     */
    public Box addBox(int left, int top, int width, int height);

    /**
     * Adds a new database picture to the document.
     *
     * @param field the database field that contains the picture
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @return the inserted picture
     */
    public DatabasePicture addDatabasePicture(Field field, int left, int top, int width, int height);

    /**
     * Adds a new field (e.g. a database field, a formula, ...) to the document.
     *
     * @param field the field that should be show in the document
     * @param left the left border of the field representation
     * @param top the top border of the field representation
     * @param width the width of the field representation
     * @param height the height of the field representation
     * @return the inserted field
     * @throws ReportException if the field is invalid
     */
    public FieldElement addFieldElement(Field field, int left, int top, int width, int height) throws ReportException;

    /**
     * Adds a new JavaBean to the document.
     *
     * @param beanClass the bean class name
     * @param left the left border of the bean
     * @param top the top border of the bean
     * @param width the width of the bean
     * @param height the height of the bean
     * @return the inserted bean
     * @throws ReportException if the creation of the bean failed
     */
    public JavaBean addJavaBean(String beanClass, int left, int top, int width, int height) throws ReportException;

    /**
     * Adds a new horizontal line to the document.
     *
     * @param left the left position of the line
     * @param top the top position of the line
     * @param length the length of the line
     * @return the created line
     */
    public Line addHorizontalLine(int left, int top, int length);

    /**
     * Adds a new vertical line to the document.
     *
     * @param left the left position of the line
     * @param top the top position of the line
     * @param length the length of the line
     * @return the created line
     */
    public Line addVerticalLine(int left, int top, int length);

    /**
     * Adds a new picture to the document.
     *
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param image the image itself
     * @return the inserted picture
     * @throws ReportException if the image is invalid
     */
    public Picture addPicture(int left, int top, int width, int height, BufferedImage image) throws ReportException;

    /**
     * Adds a new picture to the document. The picture will be loaded from a file path.
     *
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param file the path to the file of the picture
     * @return the inserted picture
     * @throws ReportException if the picture can't be loaded
     */
    public Picture addPicture(int left, int top, int width, int height, String file) throws ReportException;

    /**
     * Adds a new picture to the document. The picture will be loaded from a byte array.
     *
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param imageData the picture data
     * @return the inserted picture
     * @throws ReportException if the picture can't be loaded
     */
    public Picture addPicture(int left, int top, int width, int height, byte[] imageData) throws ReportException;

    /**
     * Adds a new picture to the document. The picture will be loaded from a file.
     *
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param imageFile the picture file
     * @return the inserted picture
     * @throws ReportException if the picture can't be loaded
     */
    public Picture addPicture(int left, int top, int width, int height, File imageFile) throws ReportException;

    /**
     * Adds a new picture to the document. The picture will be loaded from an integer array containing pixel data.
     *
     * @param left the left border of the picture
     * @param top the top border of the picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param imageData the picture data
     * @return the inserted picture
     * @throws ReportException if the picture can't be loaded
     */
    public Picture addPicture(int left, int top, int width, int height, int[] imageData) throws ReportException;

    /**
     * Adds a new text to the document.
     *
     * @param left the left border of the text
     * @param top the top border of the text
     * @param width the width of the text
     * @param height the height of the text
     * @return the inserted text
     */
    public Text addText(int left, int top, int width, int height) throws IllegalArgumentException;

    /**
     * Get the elements that are part of this container.
     *
     * @return the elements as array
     */
    public Element[] getElements();

    /**
     * Get the elements that are part of this container.
     *
     * @return the elements as vector
     */
    public Vector getElementsV();

    /**
     * Get the specified element from the container.
     *
     * @param index the number of the element
     * @return the element
     */
    public Element getReportElement(int index);

    /**
     * Get the number of elements that are part of the container.
     *
     * @return the number of elements
     */
    public int getReportElementsCount();

    /**
     * Removes the specified element from the container.
     *
     * @param elem the element that should be removed
     */
    public void remove(Element elem);
}
