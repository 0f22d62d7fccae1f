package com.inet.lib.swing.image;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Creates a reflection from an image.
 */
public class ImageReflection
{

	/**
	 * baseline aligns the scaled image to the bottom of the target box, center centers it
	 * vertically, and autoscale stretches it to fill the box.
	 */
	public static enum CENTER_MODE
	{
		center, baseline, autoscale
	}

    private int reflectionSize=30; //how many pixels hight

    private int targetWidth=96; // tryed width

    private int targetHeight=96; // tryed height

    /**
     * When true, targetWidth and targetHeight are percentages of the source image, such as 50 for
     * half size.
     */
    private boolean targetAsPercent=false; // how targetWidth / Height are meant a absolute pixels or percent of original image

    private boolean reflectionAsPercent=false; // how reflectionSize is meant as percent or absolute in pixels

    private Color reflectionBgColor = Color.WHITE;

    private Color labelBgColor = null;

    private int glowRadius = 0;

    private CENTER_MODE centerMode = CENTER_MODE.baseline;

    private int borderWidth = 0; // width of the border

    private Color borderColor = Color.GRAY; // color of the border

    private boolean reflectBorder = true;

    private int startAlpha = 170;

    private Insets margin = new Insets(0, 0, 0, 0);

    /**
     * The size of the reflection in the resulting image.
     *
     * @param size
     *          the size
     * @param asPercent
     *          whether it is a relative(percent) or absolute(pixel) number
     */
	public void setReflectionSize(int size, boolean asPercent)
	{
		this.reflectionSize = size;
		this.reflectionAsPercent = asPercent;
	}

	     /**
     * The size of the resultimage as measure form the origin image.
     *
     * @param width
     *          the width
     * @param height
     *          the height
     * @param asPercent
     *          whether they are relative percent or absolute pixels
     */
	public void setTargetSize(int width, int height, boolean asPercent)
	{
		this.targetWidth = width;
		this.targetHeight = height;
		this.targetAsPercent = asPercent;
	}

   /**
     * The color of the reflection area in the resulting image.
     *
     * @param color
     *          the color
     */
    public void setReflectionBGColor(Color color)
    {
        this.reflectionBgColor = color;
    }

    /**
     * Centers border and image
     */
    public void setCenterMode(CENTER_MODE centerMode)
    {
        this.centerMode = centerMode;
    }

   public void setBorder(int width, Color color)
    {
       this.borderWidth = width;
       this.borderColor = color;
    }

   public void setReflectBorder(boolean reflect){
       this.reflectBorder = reflect;
   }

   public void setLabelBg(Color color, int glowRadius)
   {
       this.labelBgColor = color;
       this.glowRadius = glowRadius;
   }

   private void drawBorder(Rectangle rec, Graphics2D graphics2D){
        if(borderWidth > 0)
        {
            // The stroke is centered on the rectangle outline, so it is moved in by half its width
            // to stay inside the rectangle.
            rec.x += borderWidth/2;
            rec.y += borderWidth/2;
            rec.height -= borderWidth;
            rec.width -= borderWidth;
            graphics2D.setColor(borderColor);
            graphics2D.setStroke(new BasicStroke(borderWidth));
            graphics2D.drawRect(rec.x,rec.y, rec.width, rec.height);
        }
   }

   public void setStartAlpha(int alpha){
       // Clamped to 0..255 because the value is used directly as a Color alpha.
       this.startAlpha = (alpha < 0 ? 0 : ( alpha > 255 ? 255 : alpha));
   }

   public void setMargin(Insets margin){
       this.margin = margin;
   }

   public BufferedImage filterGlow( final BufferedImage src,
									    final int radius,
									    final Rectangle bounds){
       BufferedImage dst = new BufferedImage(src.getWidth(),src.getHeight(),src.getType());
       int pixel = 0;
       // Only pixels inside bounds are written; the rest of dst stays fully transparent.
       for(int x = bounds.x; x < bounds.width+bounds.x; x++){
            for(int y=bounds.y; y < bounds.height+bounds.y; y++){
                int distributedARGB = 0;
                float maxValue = 0;
                float distanceOfMaxValue=Float.MAX_VALUE;
                for(int i = -radius; i <= radius; i++){
                    for(int j = -radius; j <= radius; j++){
                        int currentX = x+i;
                        int currentY = y+j;
                        // Samples outside the source count as transparent black, so they add no
                        // glow.
                        int sample = ((currentX >= 0) && (currentY >= 0) && (currentX < src.getWidth()) && (currentY < src.getHeight())) ? src.getRGB(currentX,currentY) : 0;
                        float distance = (float)Math.sqrt(i*i + j*j);
                        int r = (sample >> 16) & 0xFF;
                        int g = (sample >> 8) & 0xFF;
                        int b = sample & 0xFF;
                        float curLumValue = 0.30f * r + 0.59f * g + 0.11f * b;
                        int alpha = (sample >>> 24) & 0xFF;
                        // Weight is luminance times alpha, falling linearly to 0 at the radius. A
                        // radius of 0 divides by zero, but the only caller requires glowRadius >
                        // 0.
                        float newLumValue = curLumValue*alpha*(1-(distance/radius));
                        if(newLumValue > maxValue && distance <= radius){
                            maxValue = newLumValue;
                            distributedARGB = sample;
                            distanceOfMaxValue = distance;
                        }
                    }
                }
                if(maxValue > 0){
                    // The strongest nearby pixel is copied with its alpha faded by distance. Alpha
                    // 255 at distance 2 with radius 5 gives 153.
                    int alpha = (int)(((distributedARGB>>> 24) & 0xFF)*(1-distanceOfMaxValue/radius));
                    pixel =(alpha << 24) + (distributedARGB & 0xFFFFFF);
                    dst.setRGB(x,y,pixel);
                }
            }
       }
       return dst;
   }

    private static void drawCenteredText(String txt, Font f, Color color, Graphics2D graphics2D, int width, int ypos) {
        FontMetrics fontMetrics = graphics2D.getFontMetrics(f);

        String txtCopy = txt;
        int size = txt.length();
        // The text is cut one character at a time and "..." is added until it fits. If even "..."
        // is wider than width, size goes negative and substring throws.
        while( fontMetrics.stringWidth(txtCopy) > width )
        {
            txtCopy = txt.substring(0, --size) + "...";
        }

        Rectangle2D bounds = fontMetrics.getStringBounds(txtCopy, graphics2D);

        graphics2D.setFont(f);
        graphics2D.setColor(color);
        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The text is centered horizontally in 0..width and vertically around ypos.
        graphics2D.drawString(txtCopy, (int)((width - bounds.getWidth()) / 2),
                      ypos - (int)(bounds.getHeight() / 2) + fontMetrics.getAscent());
    }

   private void drawGlowText(String txt, Font f, Color color, Graphics2D graphics2D, Rectangle imageRect){
       // This requires a clip to be set; createReflection clips to the reflection strip before
       // calling.
       Rectangle clipBounds = graphics2D.getClip().getBounds();
       BufferedImage labelImage = new BufferedImage(clipBounds.width,clipBounds.height,BufferedImage.TYPE_INT_ARGB);
       Graphics2D glowTextGraphics = (Graphics2D)labelImage.getGraphics();

       FontMetrics metrics = graphics2D.getFontMetrics(f);

       String txtCopy = txt;
       int size = txt.length();
       while( metrics.stringWidth(txtCopy) > clipBounds.width )
       {
           txtCopy = txt.substring(0, --size) + "...";
       }

       Rectangle2D bounds = metrics.getStringBounds(txtCopy, graphics2D);

       glowTextGraphics.setFont(f);
       glowTextGraphics.setColor(labelBgColor);
       glowTextGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        glowTextGraphics.drawString(txtCopy, (int)((clipBounds.width - bounds.getWidth()) / 2),
                                    (int) (bounds.getHeight() / 2) + metrics.getAscent());

       // When the glow color equals the background, the glow is limited to the image's width,
       // since glow beyond it could not be seen.
       Rectangle glowBounds = clipBounds;

       if(labelBgColor.equals(reflectionBgColor)){
           int x= (clipBounds.width - imageRect.width)/2;
           glowBounds = new Rectangle(x,0,imageRect.width,clipBounds.height);
       }

       // The text is drawn in the glow color first and then blurred; the real text is drawn on top
       // afterwards so it stays sharp.
       BufferedImage labelImage2 = filterGlow(labelImage,glowRadius,glowBounds);
       glowTextGraphics = (Graphics2D)labelImage2.getGraphics();
       glowTextGraphics.setFont(f);
       glowTextGraphics.setColor(color);
       glowTextGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

       // the text shall be in the center
       glowTextGraphics.drawString(txtCopy, (int)((clipBounds.width - bounds.getWidth()) / 2),
                                    (int) (bounds.getHeight() / 2) + metrics.getAscent());

       // The label image is positioned at the clip origin, which is why the text coordinates above
       // are relative to the clip.
       graphics2D.drawImage(labelImage2, clipBounds.x, clipBounds.y, new Color(0,0,0,0), null);
   }

    /**
     * Creates the reflection.
     *
     * @param image
     * 			the image from which a reflection is wanted
     *
     * @return the reflection
     */
	public Image createReflection(Image image){
	    // Without a label, no text is drawn into the reflection.
	    return createReflection(image,null,null,null);
	}

   /**
     * Creates the reflection. Additionally it creates a label with the given font and font color.
     * If you have also defined a label then please also set a bg color for the label by calling method setLabelBg
     * and there's also a width of the glow which is be painted around the label above the reflection.
     *
     * @param image
     * 			the image from which a reflection is wanted
     * @param label the optional label for the reflection
     * @param fontColor the color of the label
     * @param font the font of the label
     *
     * @return the reflection
     */
	public Image createReflection(Image image, String label, Color fontColor, Font font)
	{
		// initialize
		Dimension originalSize = new Dimension(image.getWidth(null), image.getHeight(null));

		// set size of bounding box
		Dimension boundsSize = new Dimension(
			(targetAsPercent ? (originalSize.width * targetWidth / 100) : targetWidth),
			(targetAsPercent ? (originalSize.height * targetHeight / 100) : targetHeight));

		// In fixed-pixel mode a non-square image keeps its aspect ratio. Example: 400x200 into
		// 96x96 gives 96x48.
		Dimension newSize;
		// check if we need to shrink the image
		if (!targetAsPercent && centerMode != CENTER_MODE.autoscale && originalSize.width != originalSize.height)
		{
			if ((long)originalSize.width * boundsSize.height < (long)originalSize.height * boundsSize.width)
			{
				// scale image to fit in the target height
				double scale = (double) (originalSize.height) / (double) (boundsSize.height);
				newSize = new Dimension((int) Math.round(originalSize.width / scale), boundsSize.height);
			}
			else
			{
				// scale image to fit in the target width
				double scale = (double) (originalSize.width) / (double) (boundsSize.width);
				newSize = new Dimension(boundsSize.width, (int) Math.round(originalSize.height / scale));
			}
		}
		else
		{
			// the image fills the whole bounding box (including the margin added below)
			newSize = boundsSize;
		}

		// shift the image around if size of the original image and size of the
		// reflection do not fit 100%
		int yshift = 0; // pixels
		switch (centerMode)
		{
		    case autoscale:
			    yshift = 0;
			    break;
			case baseline:
			    // In baseline mode all free space goes above the image, so its bottom edge meets
			    // the reflection. In the 96x48 case yshift is 48.
			    yshift = boundsSize.height - newSize.height;
			    break;
			case center:
			    yshift = (boundsSize.height - newSize.height) / 2;
			    break;
		}

		// Margins are added after yshift is computed so the centering works inside the unpadded
		// box.
		yshift += margin.top;

		// add the margin
		boundsSize.height += margin.top+margin.bottom;
		boundsSize.width += margin.left+margin.right;

		int xshift = (boundsSize.width - margin.left - margin.right - newSize.width)/2 + margin.left;

		// calculate height of the reflection
		int startReflection = yshift + newSize.height;
		// A percentage reflection is measured from the height including margins, not from the
		// image height.
		int reflectionHeight = (reflectionAsPercent ? (boundsSize.height * reflectionSize / 100) : reflectionSize);
	    int targetImageHeight = boundsSize.height + reflectionHeight;
		BufferedImage bufferedImage = new BufferedImage(
			boundsSize.width,
			targetImageHeight,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = (Graphics2D)bufferedImage.getGraphics();

		graphics2D.setColor(reflectionBgColor);
		graphics2D.fillRect( 0, 0, boundsSize.width,targetImageHeight);

		// Paint the image in a orginal sized box.
		// But draw it with the target size
		graphics2D.drawImage(image,
			xshift,yshift,
			newSize.width,
            newSize.height,
            reflectionBgColor,
            null);

		if(reflectionHeight>0){

		    // draw the reflection
		    // clip bounds to the size of image
		    Shape shape = graphics2D.getClip();
		    if(!reflectBorder){
                // The clip drops the border width on both sides so the border lines are not copied
                // into the reflection.
                graphics2D.setClip( new Rectangle( xshift+borderWidth,
                                                   startReflection,
                                                   newSize.width-(borderWidth << 1),
                                                   reflectionHeight ) );
		    }

		    // The source y range is given from bottom to top, which flips the image vertically
		    // into the reflection area.
		    graphics2D.drawImage(image,
                                xshift,startReflection,
                				newSize.width+xshift,
                				yshift + (newSize.height << 1),
                				0,
                				originalSize.height,
                				originalSize.width,
                				0,
                				reflectionBgColor,
                				null);
            // The clip is restored so the border and gradient below can paint over the whole
            // image.
            graphics2D.setClip(shape);
		}

		// draw a border around the original image
		drawBorder(new Rectangle( xshift, yshift, newSize.width, newSize.height),graphics2D);

		if(reflectionHeight>0){
		    if(reflectBorder)
                drawBorder(new Rectangle( xshift, startReflection-1, newSize.width, newSize.height),graphics2D);

		    // startAlpha sets how much of the reflection shows through at the top; it fades to
		    // solid background at the bottom.
		    Color gradientStartColor = new Color(reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), startAlpha), // starts transparent
              gradientEndColor = new Color(reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), 255); // ends solid


		    graphics2D.setPaint(new GradientPaint(
			    (float)0,
			    (float)(startReflection),
			    gradientStartColor,
			    (float)0,
			    (float)(startReflection + reflectionHeight),
			    gradientEndColor)
		    );
		    graphics2D.fillRect( 0, startReflection,boundsSize.width,targetImageHeight);

		    if(label != null){

		       // The label is clipped to the reflection strip, and drawGlowText takes its size
		       // from this clip.
		       graphics2D.setClip(new Rectangle(0,startReflection,(int)boundsSize.getWidth(),reflectionHeight));
		       // Glow text needs a glow color, a positive radius and a reflection that is not
		       // fully covered. Otherwise plain centered text is drawn.
		       if(labelBgColor != null && glowRadius > 0 && startAlpha != 255)
		           drawGlowText(label, font, fontColor, graphics2D,
		           new Rectangle( xshift, yshift, newSize.width, newSize.height));
		       else
		           drawCenteredText(label, font, fontColor, graphics2D, (int)boundsSize.getWidth(), startReflection + reflectionHeight / 2);
		    }
		}

		graphics2D.dispose();

		return bufferedImage;
    }

	public static void main(String[] args)
	{
	    ImageIcon icon = new ImageIcon("/home/demo/images/sample.jpg");

        ImageReflection reflection = new ImageReflection();
	    reflection.setReflectionSize( 40, false );
	    reflection.setTargetSize(200,200,false);
	    reflection.setCenterMode(CENTER_MODE.baseline);
	    reflection.setReflectionBGColor(Color.BLUE);

        reflection.setBorder(3,Color.GRAY);
        reflection.setStartAlpha(100);
        reflection.setReflectBorder(false);
        reflection.setMargin(new Insets(200,100,200,100));
        reflection.setLabelBg(Color.BLUE,5);
        JFrame f = new JFrame();

        JLabel label = new JLabel(new ImageIcon(reflection.createReflection(icon.getImage(),
                       "TestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabel",
                       Color.WHITE,new Font("Serif", Font.BOLD, 12))));
        f.setBackground(Color.GRAY);
        label.setBackground(Color.GRAY);
        label.setOpaque(false);
        f.setLayout(new BorderLayout());
        f.add(label,BorderLayout.CENTER);
        f.pack();
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
