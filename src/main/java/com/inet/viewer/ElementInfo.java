package com.inet.viewer;

/**
 * Data and bounds of a report element.
 */
public class ElementInfo {
    /**
     * shared instance
     */
    public static final ElementInfo INSTANCE = new ElementInfo();

    private byte type;
    private byte subtype;
    private int id;
    private String name;
    private String label;
    private float x;
    private float y;
    private int width;
    private int height;

    /**
     * Sets the element data
     * @param type the type
     * @param subtype the subtype
     * @param id the id
     * @param name the name
     * @param label the label
     */
    public void setEntry(byte type, byte subtype, int id, String name, String label) {
        this.type = type;
        this.subtype = subtype;
        this.id = id;
        this.name = name;
        this.label = label;
    }

    /**
     * @param x float
     * @param y float
     * @param width int
     * @param height int
     */
    public void setBounds(float x, float y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the type
     */
    public byte getType() {
        return type;
    }

    /**
     * @return the subtype
     */
    public byte getSubtype() {
        return subtype;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the label
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * @return the x position
     */
    public float getX() {
        return x;
    }

    /**
     * @return the y position
     */
    public float getY() {
        return y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }
}
