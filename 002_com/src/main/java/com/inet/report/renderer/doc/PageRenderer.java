package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * The PageRenderer contains drawing instructins for each kind of supported input object.
 */
public interface PageRenderer extends RenderBase {

  /**
   * Draw a number of point connected with lines.
   *
   * @param numPoints the number of points
   * @param points the point coordinates
   * @throws ReportException thrown if something happens during execution
   */
  void drawPoints(int numPoints, int[] points)throws ReportException;

  /**
   * Draw a rectangle or filled rectangle depending on the parameter {@code filled} and with the given lineWidth.
   *
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param lineWidth the line width of the rectangle
   * @param filled true if this rectangle must be filled
   * @throws ReportException thrown if something happens during execution
   */
  void drawRectangle(int x, int y, int width, int height, int lineWidth, boolean filled)throws ReportException;

  /**
   * start an action group.
   * @throws ReportException thrown if something happens during execution
   */
  void startGroup() throws ReportException;

  /**
   * Define a clip area.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void startClip() throws ReportException;

  /**
   * Draw the given text at position x, y (upper left).
   *
   * @param posX the x position of the upper left corner
   * @param posY the y position of the upper left corner
   * @param width the width
   * @param height the height
   * @param border the border of this text element
   * @param text the text
   * @throws ReportException thrown if something happens during execution
   */
  void drawText(int posX, int posY, int width, int height, BorderStyle border, String text)throws ReportException;

  /**
   * End the clip defined by {@link #startClip()}.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void endClip()throws ReportException;

  /**
   * Adds a bookmark.
   *
   * @param level the level to add
   * @param name the name
   * @param title the title
   * @throws ReportException thrown if something happens during execution
   */
  void addBookmark(int level, String name, String title) throws ReportException;

  /**
   * End a section or bookmark group
   */
  void endGroup();

  /**
   * Draw a text field.
   *
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param contentWidth the width to place the text field
   * @param height the height to place the text field
   * @param wrap true if the renderer has to do a line breaks at word borders
   * @param border the border of the text field
   * @param hyperlink the hyperlink or null
   * @param shrinkFont true if the font size can be shrinked to get the field into the given width
   * @throws ReportException thrown if something happens during execution
   */
  void drawTextField(int x,
                     int y,
                     int contentWidth,
                     int height,
                     boolean wrap,
                     BorderStyle border,
                     int lineCount,
                     int maxHeight,
                     String verticalAlign,
                     String hyperlink,
                     boolean shrinkFont)throws ReportException;

  /**
   * Draw a {@link LayoutChunk}.
   *
   * @param chunk the chunk to draw
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param alignx the alignment
   * @throws ReportException thrown if something happens during execution
   */
  void drawLayout(LayoutChunk chunk, int x, int y, int alignx)throws ReportException;

  /**
   * Gets called at the start of a hyperlink.
   * @throws ReportException thrown if something happens during execution
   *
   */
  void startHyperlink() throws ReportException;

  /**
   * Draws text in a cell.
   *
   * @param x sx position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width
   * @param height the height
   * @param borderStyle the border
   * @throws ReportException thrown if something happens during execution
   */
  void drawCellText(int x,int y,int width, int height, BorderStyle borderStyle,
                    String background,String foreground,final boolean wrap) throws ReportException;

  /**
   * Draw the background color in a cell.
   *
   * @param x sx position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width
   * @param height the height
   * @param borderStyle the border
   * @throws ReportException thrown if something happens during execution
   */
  void drawBackground(int x,int y,int width, int height, BorderStyle borderStyle)throws ReportException;

  /**
   * Draw the given image and return the resulting image data.
   *
   * @param input the input image
   * @param inputData the input image data
   * @param imageType the requested image type
   * @param imageSize the requested image size the given image will be scaled to
   * @param cropSize the crop size in the original image, only the crop will be shown then
   * @param borderStyle the border of this image
   * @param imageMap the html imagemap content
   * @param hyperlink the hyperlink if defined or null
   * @param alternativeText the alternative text if no image is provided or can be created
   * @return the drawn image data
   * @throws ReportException thrown if something happens during execution
   */
  byte[] drawImage(Image input,
                   byte[] inputData,
                   String imageType,
                   Rectangle imageSize,
                   Rectangle cropSize,
                   BorderStyle borderStyle,
                   String imageMap,
                   String hyperlink,
                   String alternativeText) throws ReportException;

  /**
   * Creates a graphics to paint into the given area.
   *
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param borderStyle the border style
   * @param imageMap the html imagemap content
   * @param type the mime type to use
   * @return the graphics
   * @throws ReportException thrown if something happens during execution
   */
  Graphics2D createGraphics(int x, int y, int width, int height, BorderStyle borderStyle, String imageMap,
                            String type)throws ReportException;

  /**
   * Draw an error.
   *
   * @param graphics the graphics to use
   * @param exc the exception exc
   */
  void drawError(Graphics2D graphics,Exception exc);

  /**
   * Draw a signature.
   *
   * @param posX the x position of the upper left corner
   * @param posY the y position of the upper left corner
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param borderStyle the border style
   * @param certificateInfo the certificate info
   * @throws ReportException thrown if something happens during execution
   */
  void drawSignature(int posX, int posY, int width, int height, BorderStyle borderStyle, final CertificateInfo certificateInfo) throws ReportException;

  /**
   * Gets called at the end of a hyperlink.
   *
   * @throws ReportException thrown if something happens during execution
   */
  void endHyperlink() throws ReportException;

  /**
   * Draw a chart.
   *
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width of the chart
   * @param height the height of the chart
   * @param borderStyle the border style
   * @param legendPosition the position of the legend
   * @param data the data as string array
   * @param attr the text attributes
   * @param title the title of the chart
   * @throws ReportException thrown if something happens during execution
   */
  void drawChart(int x, int y, int width, int height, BorderStyle borderStyle, int legendPosition,
                 String[] data, TextAttributes attr, String title) throws ReportException;

  /**
   * Draw the border of a cell in a cell.
   *
   * @param x the x position of the upper left corner
   * @param y the y position of the upper left corner
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param borderStyle the border style
   * @param borderColor the border color
   * @param text the text to be formatted
   * @throws ReportException thrown if something happens during execution
   */
  void drawCellBorder(int x,int y,int width, int height, BorderStyle borderStyle, String text,
                      String borderColor,boolean vertical) throws ReportException;
}
