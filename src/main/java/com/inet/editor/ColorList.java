/*
 * Supplies colour choices as menu items. A static list, shared by every instance, holds preset
 * colours followed by one text entry. getMenuItems turns each entry into a JMenuItem whose action
 * stores its object and calls mouseClickedCL. Picking a colour records it as the current colour.
 * Picking the text entry opens a colour chooser, inserts the chosen colour before that entry and
 * relabels the remembered item. Both paths then notify each registered ActionListener.
 * getMenuItems must run before the text entry is picked, because the dialog and the relabelling
 * use the item it remembers.
 */
package com.inet.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;

/**
 * Diese Klasse stellt die Farbauswahl bereit.
 * 
 */
public class ColorList {
	private static final long serialVersionUID = 1L;

	/**
	 * Packed RGB values without an alpha byte; getColorText compares them against a colour whose
	 * alpha has been masked off.
	 */
	static final int COLOR_BLACK = 0;
	static final int COLOR_BLUE = 255;
	static final int COLOR_FUCHSIA = 16711935;
	static final int COLOR_GRAY = 8421504;
	static final int COLOR_GREEN = 32768;
	static final int COLOR_LIME = 65280;
	static final int COLOR_MAROON = 8388608;
	static final int COLOR_NAVY = 128;
	static final int COLOR_OLIVE = 8421376;
	static final int COLOR_PURPLE = 8388736;
	static final int COLOR_RED = 16711680;
	static final int COLOR_SILVER = 12632256;
	static final int COLOR_TEAL = 32896;
	static final int COLOR_WHITE = 16777215;
	static final int COLOR_YELLOW = 16776960;
	static final int COLOR_ORANGE = 16753920;
	static final int COLOR_CYAN = 65535;

	// Der Custom-Eintrag muß am Ende aufgeführt werden!
	static private ArrayList<Object> COLOR_ITEMS;

	static {
		// Static, so colours added by mouseClickedCL stay for every later instance and every later
		// getMenuItems call. The text entry must stay last, because both the insert index and the
		// remembered item rely on it.
		COLOR_ITEMS = new ArrayList<Object>();
		COLOR_ITEMS.add(Color.black);
		COLOR_ITEMS.add(Color.blue);
		COLOR_ITEMS.add(Color.cyan);
		COLOR_ITEMS.add(Color.green);
		COLOR_ITEMS.add(Color.lightGray);
		COLOR_ITEMS.add(Color.magenta);
		COLOR_ITEMS.add(new Color(COLOR_ORANGE));
		COLOR_ITEMS.add(Color.red);
		COLOR_ITEMS.add(Color.white);
		COLOR_ITEMS.add(Color.yellow);

		COLOR_ITEMS.add(Color.gray);
		COLOR_ITEMS.add(new Color(COLOR_GREEN));
		COLOR_ITEMS.add(new Color(COLOR_MAROON));
		COLOR_ITEMS.add(new Color(COLOR_PURPLE));
		COLOR_ITEMS.add(new Color(COLOR_OLIVE));
		COLOR_ITEMS.add(new Color(COLOR_NAVY));
		COLOR_ITEMS.add(new Color(COLOR_TEAL));
		// customtext
		COLOR_ITEMS.add(HtmlEditorUtils.getTranslation("Custom"));
	}

	private ArrayList<ActionListener> actList = new ArrayList<ActionListener>();
	/**
	 * Der letzte Color item wird gemerkt.
	 */
	private JMenuItem rememberedItem = null;
	/**
	 * Typed Object because it may hold the text entry; getColor then returns null.
	 */
	private Object selectedColor = Color.black;
	private Color currentColor;
	private Color selectioncolor;

	public Color getColor() {
		if (selectedColor instanceof Color) {
			return (Color) selectedColor;
		}
		return null;
	}

	/**
	 * Setzt die aktuelle Farbe
	 * 
	 * @param selectioncolor
	 */
	public void setSelectionColor(Color selectioncolor) {
		this.selectioncolor = selectioncolor;
	}

	public Color getSelectionColor() {
		return selectioncolor;
	}

	/**
	 * Fügt einen Actionlisstener hinzu.
	 * 
	 * @param act
	 */
	public void addActionListener(ActionListener act) {
		actList.add(act);
	}

	/**
	 * Wenn der Custom-Eintrag geklickt wurde, wird ein FarbDialog aufgemacht,
	 * wo man eigene Farbe auswählen kann, die dann in objects vor dem
	 * Custom-Eintrag eingefügt wird
	 */
	public void mouseClickedCL() {
		// Reached when the text entry was picked. The dialog starts from the selection colour if
		// one is set, otherwise from the last preset colour picked.
		if (!(selectedColor instanceof Color)) {
			Color start = currentColor;
			if (selectioncolor != null) {
				start = selectioncolor;
			}
			String SELECTED_COLOR = HtmlEditorUtils.getTranslation("Color_Dialog_Title");
			Color color = JColorChooser.showDialog(rememberedItem, SELECTED_COLOR, start);
			if (color != null) {
				// Das custom Text-Item ist immer das letzte, die neue Farbe
				// wird davor eingefügt.
				COLOR_ITEMS.add(COLOR_ITEMS.size() - 1, color);
				// Requires that getMenuItems has run, so that rememberedItem is set. That item's
				// action is rewritten in place, so the existing menu shows and selects the new
				// colour without being rebuilt.
				Action act = rememberedItem.getAction();
				act.putValue(Action.SHORT_DESCRIPTION, getColorText(color));
				act.putValue(Action.NAME, getColorText(color));
				act.putValue("obj", color);
				act.putValue(Action.SMALL_ICON, new ImageIcon(createImage(color)));
				selectedColor = color;
			}
		} else {
			currentColor = (Color) selectedColor;
		}
		// Runs even when the dialog is cancelled. In that case selectedColor still holds the text
		// entry and getColor returns null.
		for (int i = 0; i < actList.size(); i++) {
			ActionListener listener = actList.get(i);
			listener.actionPerformed(new ActionEvent(this, 0, null));
		}
	}

	/**
	 * Generates a list of JMenuItem where each represenst a color.
	 * 
	 * @return a list of JMenuItem
	 */
	public JMenuItem[] getMenuItems() {
		ArrayList<JMenuItem> mi = new ArrayList<JMenuItem>();
		for (int i = 0; i < COLOR_ITEMS.size(); i++) {
			final Object obj = COLOR_ITEMS.get(i);
			Action act = new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent ae) {
					// Reads "obj" when clicked rather than using the captured obj, so a value
					// rewritten by mouseClickedCL takes effect.
					selectedColor = getValue("obj");
					mouseClickedCL();
				}
			};
			act.putValue(Action.SHORT_DESCRIPTION, getColorText(obj));
			act.putValue(Action.NAME, getColorText(obj));
			act.putValue("obj", obj);
			act.putValue(Action.SMALL_ICON, new ImageIcon(createImage(obj)));
			JMenuItem item = new JMenuItem(act);
			// Das letzte Farb-Item wird gemerkt:
			if (obj instanceof Color) {
				// Because the text entry is last, this ends as the final colour item. That is Teal
				// at first, or the most recently added custom colour.
				rememberedItem = item;
			}
			mi.add(item);
		}
		return mi.toArray(new JMenuItem[mi.size()]);
	}

	/**
	 * Erzeugt das Icon mit vordefinierter Farbe.
	 * 
	 * @param obj
	 *            Eine Color; sonst bleibt das Icon leer.
	 * @return das Icon mit der gewünschten Farbe
	 */
	private Image createImage(Object obj) {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
		if (obj instanceof Color) {
			Graphics g = image.getGraphics();
			g.setColor((Color) obj);
			// fillRect covers 15x9 pixels, while drawRect outlines one pixel wider and taller,
			// within the 16x16 image. A non-Color object leaves the image fully transparent.
			g.fillRect(0, 3, 15, 9);
			g.setColor(Color.black);
			g.drawRect(0, 3, 15, 9);
		}
		return image;
	}

	/**
	 * Liefert den Anzeigetext für eine Farbe oder ein anderes Objekt.
	 * 
	 * @param obj
	 * @return
	 */
	private String getColorText(Object obj) {
		if (!(obj instanceof Color)) {
			return obj.toString();
		}
		int colorValue = ((Color) obj).getRGB();
		// Drops the alpha byte so the result can match the alpha-free constants.
		colorValue = colorValue & 0x00FFFFFF;

		switch (colorValue) {
		case COLOR_BLACK:
			return HtmlEditorUtils.getTranslation("Black");
		case COLOR_BLUE:
			return HtmlEditorUtils.getTranslation("Blue");
		case COLOR_FUCHSIA:
			return HtmlEditorUtils.getTranslation("Fuchsia");
		case COLOR_GRAY:
			return HtmlEditorUtils.getTranslation("Gray");
		case COLOR_GREEN:
			return HtmlEditorUtils.getTranslation("Green");
		case COLOR_LIME:
			return HtmlEditorUtils.getTranslation("Lime");
		case COLOR_MAROON:
			return HtmlEditorUtils.getTranslation("Maroon");
		case COLOR_NAVY:
			return HtmlEditorUtils.getTranslation("Navy");
		case COLOR_OLIVE:
			return HtmlEditorUtils.getTranslation("Olive");

		case COLOR_PURPLE:
			return HtmlEditorUtils.getTranslation("Purple");
		case COLOR_RED:
			return HtmlEditorUtils.getTranslation("Red");
		case COLOR_SILVER:
			return HtmlEditorUtils.getTranslation("Silver");
		case COLOR_TEAL:
			return HtmlEditorUtils.getTranslation("Teal");
		case COLOR_WHITE:
			return HtmlEditorUtils.getTranslation("White");
		case COLOR_YELLOW:
			return HtmlEditorUtils.getTranslation("Yellow");
		case COLOR_ORANGE:
			return HtmlEditorUtils.getTranslation("Orange");
		case COLOR_CYAN:
			return HtmlEditorUtils.getTranslation("Cyan");
		default:
			// An unnamed colour is shown as uppercase hex without leading zeros. For example,
			// 0x00ABCD gives "ABCD".
			return Integer.toHexString(colorValue).toUpperCase();
		}
	}

}
