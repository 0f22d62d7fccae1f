/*
 * Holds one crosstab cell's value and template element and produces the element to draw for that
 * cell. getElement asks the crosstab model, reached through the cell area, for an element carrying
 * this value, so the cell area must be set before an element is requested. getUpdatedElement
 * places that element at the cell origin and shrinks it by the cell insets. The offset methods
 * turn the border styles into thicknesses through the model.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.renderer.BorderPropertiesUtils;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a result value in the {@link CrosstabModel}
 */
public class CrosstabModelResultValue extends AbstractCrosstabModelCell
{
    private final @Nullable Object value;

    private final @Nonnull Element element;

    private final int dataPosition;

    /**
     * Creates the new resultValue with the element and the value.
     *
     * @param value the value, can be <code>null</code>
     * @param element the element, must not be <code>null</code>
     * @param dataPosition the data position
     */
    public CrosstabModelResultValue( @Nullable Object value, @Nonnull Element element, int dataPosition )
    {
        // The annotation is not enforced at run time, so a null element is rejected here with
        // IllegalArgumentException.
        this.dataPosition = dataPosition;
        if( element == null )
        {
            throw new IllegalArgumentException( "Parameter 'element' is null." );
        }
        this.element = element;
        this.value = value;
    }

    public Element getUpdatedElement( int x, int y, int width, int height )
    {
        Insets insets = getInsets();
        Element element = getElement();

        element.setX( x );
        element.setY( y );
        // The insets do not move the position; they only shrink the size. For example, a width of
        // 1000 with a left inset of 50 and a right inset of 60 gives an element width of 890.
        element.setWidth( width - ( insets.left + insets.right ) );
        element.setHeight( height - ( insets.top + insets.bottom ) );

        return element;
    }

    void print( String name, PrintStream st, int col, int row )
    {
        // This debug output takes column and row as arguments rather than reading them from the
        // cell.
        st.print( "Cell-" + name );
        st.print( "[" + col + "|" + row + "]" );
        Element element = getElement();
        st.println( " Element[width: " + element.getWidth() + "|height: " + element.getHeight() + "]" );
    }

    /**
     * Returns the value.
     *
     * @return the value, can be <code>null</code>
     */
    public @Nullable Object getValue()
    {
        return value;
    }

    /**
     * These size accessors, and the position accessors below, work on the stored template element,
     * not on the element that getElement returns.
     */
    int getElementHeight()
    {
        return element.getHeight();
    }

    void setElementHeight( int height )
    {
        element.setHeight( height );
    }

    int getElementWidth()
    {
        return element.getWidth();
    }

    Element getElement()
    {
        // Passes the template, the value and the data position to the model, which returns the
        // element to render.
        return getCellArea().getCrosstabModel().getElementWithValue( element, value, dataPosition );
    }

    protected int getDataPosition()
    {
        return dataPosition;
    }

    /**
     * Returns the position and dimension of the element.
     *
     * @return the position and dimension of the element
     */
    public Rectangle getElementPosition()
    {
        return new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
    }

    /**
     * Sets the position and dimension of the element.
     *
     * @param rect the position and dimension of the element.
     */
    public void setElementPosition( Rectangle rect )
    {
        element.setX( rect.x );
        element.setY( rect.y );
        element.setWidth( rect.width );
        element.setHeight( rect.height );
    }

    int getElementTopOffset( BorderProperties borderProperties )
    {
        CrosstabModel crosstabModel = getCellArea().getCrosstabModel();
        // Top and left offsets pass false for the drop shadow, while bottom and right pass its
        // flag, so a shadow can widen only those two sides.
        return crosstabModel.getElementBorderThickness( BorderPropertiesUtils.evalBdrStyleTop( borderProperties ), false );
    }

    int getElementLeftOffset( BorderProperties borderProperties )
    {
        CrosstabModel crosstabModel = getCellArea().getCrosstabModel();
        return crosstabModel.getElementBorderThickness( BorderPropertiesUtils.evalBdrStyleLeft( borderProperties ), false );
    }

    int getElementBottomOffset( BorderProperties borderProperties )
    {
        CrosstabModel crosstabModel = getCellArea().getCrosstabModel();
        return crosstabModel.getElementBorderThickness( BorderPropertiesUtils.evalBdrStyleBottom( borderProperties ),
                                                        BorderPropertiesUtils.evalDropShadow( borderProperties ) );
    }

    int getElementRightOffset( BorderProperties borderProperties )
    {
        CrosstabModel crosstabModel = getCellArea().getCrosstabModel();
        return crosstabModel.getElementBorderThickness( BorderPropertiesUtils.evalBdrStyleRight( borderProperties ),
                                                        BorderPropertiesUtils.evalDropShadow( borderProperties ) );
    }

}
