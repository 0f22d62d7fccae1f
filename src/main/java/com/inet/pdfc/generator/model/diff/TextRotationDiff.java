package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * {@link AttributeDifference} model to represent DiffInformation for Text Rotation.
 */
@JsonData
@InternalApi
public class TextRotationDiff extends AttributeDifference<Integer>
{
  /**
   * Constructor.
   * 
   * @param degLeft degree of left text
   * @param degRight degree of right text
   */
  public TextRotationDiff( int degLeft, int degRight )
  {
    // Degrees are stored as given, with no normalization, so 0 and 360 are different values.
    super( TYPE.TEXT_ROTATION, Integer.valueOf( degLeft ), Integer.valueOf( degRight ), "PostDiff.TextRotation" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object other )
  {
    if( ! ( other instanceof TextRotationDiff ) )
    {
      return false;
    }
    TextRotationDiff otherTextRot = (TextRotationDiff)other;
    // Both sides must match exactly. getOldValue() must not be null here, or this throws a
    // NullPointerException.
    return otherTextRot.getOldValue().equals( this.getOldValue() )
           && otherTextRot.getNewValue().equals( this.getNewValue() );
  }
}
