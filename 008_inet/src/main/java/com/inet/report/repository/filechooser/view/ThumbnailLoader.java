/*
 * Loads three bundled placeholder images at construction, waiting up to two seconds for each, and
 * configures one shared ImageReflection used for every thumbnail. Buttons passed to enqueue are
 * drained by run on whichever thread executes it: each gets an icon from createThumbnailIcon, its
 * caption cleared and the icon set. The constructor sets the running flag, so run loops until stop
 * clears it.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.report.repository.davclient.DavResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Responsible for creating the report thumbnail images of queued resource buttons
 * in the background. Also provides a loading image.
 * 
 */
public class ThumbnailLoader implements Runnable{

	/**
	 * A blocking queue, so enqueue can add buttons from another thread while run polls.
	 */
	private LinkedBlockingQueue<ResourcePreviewView.ResourceButton> pendingButtons = new LinkedBlockingQueue();
	private boolean running = false;
	
	private Image noReportImage = null;
	private Image noThumbnailImage = null;
	private Image loadingImage = null;
	private Font labelFont = new Font("sans", Font.PLAIN, 11);
	private ImageReflection reflection;
	
	public ThumbnailLoader() {
		loadingImage = Toolkit.getDefaultToolkit().getImage(ResourcePreviewView.class.getResource("/com/inet/report/repository/filechooser/images/thumbloader.gif"));
		// Blocks until the image loads or 2000 ms pass; on interruption the stack trace is printed
		// and construction goes on with whatever loaded.
		MediaTracker tracker = new MediaTracker(new JLabel());
		tracker.addImage(loadingImage, 1);
		try {
			tracker.waitForAll(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		noThumbnailImage = Toolkit.getDefaultToolkit().getImage(ResourcePreviewView.class.getResource("/com/inet/report/repository/filechooser/images/no_thumbnail.png"));
		MediaTracker tracker1 = new MediaTracker(new JLabel());
		tracker1.addImage(noThumbnailImage, 1);
		try {
			tracker1.waitForAll(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		noReportImage = Toolkit.getDefaultToolkit().getImage(ResourcePreviewView.class.getResource("/com/inet/report/repository/filechooser/images/no_report.png"));
		MediaTracker tracker2 = new MediaTracker(new JLabel());
		tracker2.addImage(noReportImage, 1);
		try {
			tracker2.waitForAll(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Every icon from createThumbnailIcon is rendered with these settings: a 96 by 96 target,
		// a 25 reflection size, light gray border and margins.
		reflection = new ImageReflection();
		reflection.setReflectionBGColor(new JPanel().getBackground());
		reflection.setTargetSize(96, 96, false);
		reflection.setReflectionSize(25, false);
		reflection.setBorder(1, Color.LIGHT_GRAY);
		reflection.setCenterMode(ImageReflection.CENTER_MODE.baseline);
		reflection.setMargin(new Insets(4, 8, 4, 8));
		reflection.setStartAlpha(70);
		running = true;
	}
	
	/**
	 * @param button the button whose thumbnail should be loaded
	 */
	public void enqueue(ResourcePreviewView.ResourceButton button) {
		pendingButtons.add(button);
	}
	
	public void stop(){
		running = false;
	}
	
	@Override
	public void run() {
		// After stop, the loop ends once the current pass and its sleep finish; buttons still
		// queued stay unprocessed.
		while(running){
			while(!pendingButtons.isEmpty()){
				// poll returns null if another consumer emptied the queue after the isEmpty check,
				// hence the null test.
				ResourcePreviewView.ResourceButton button = (ResourcePreviewView.ResourceButton) pendingButtons.poll();
				if(button!=null){
					final ImageIcon createThumbnailIcon = createThumbnailIcon(button.getResource());
					// The cast picks the String overload of setCaption.
					button.setCaption((String)null);
					button.setThumbnail(createThumbnailIcon);					
				}				
			}

			try {
				// Sleeps 100 ms between passes so an empty queue does not spin the thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				//Just continue
			}
		}
		
	}

	/**
	 * Returns the thumbnail icon for the given resource, or a placeholder
	 * icon, if there is none.
	 * 
	 * @param resource the resource whose thumbnail image should be returned
	 * @return the thumbnail of the resource or a placeholder image in case there is none
	 */
	public ImageIcon createThumbnailIcon(DavResource resource) {
		Image img = null;

		if (resource != null) {
			img = resource.getThumbnail();
		}

		// The shared reflection keeps its alpha between calls, so it is reset to 70 here after a
		// placeholder set it to 255.
		reflection.setStartAlpha(70);
		if (img == null) {
			// A resource named "Sales.RPT" with no thumbnail lower-cases to end in ".rpt" and gets
			// noThumbnailImage; other names, or a null resource, get noReportImage.
			if(resource!=null && resource.getName().toLowerCase().endsWith(".rpt")){
				img = noThumbnailImage;				
			}else{
				img = noReportImage;				
			}
			reflection.setStartAlpha(255);
		}
		// A null resource is labelled "..." below its image.
		Image reflected = reflection.createReflection(img, (resource!=null) ? resource.getName() : "...", Color.BLACK, labelFont);

		return new ImageIcon(reflected);
	}
	
    /**
     * Already waited for in the constructor, so it is usually ready when shown.
     */
    public Image getLoadingImage() {
		return loadingImage;
	}

}
