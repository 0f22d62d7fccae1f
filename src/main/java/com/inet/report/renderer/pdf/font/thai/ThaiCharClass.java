package com.inet.report.renderer.pdf.font.thai;

/**
 * The classes of the Thai characters for the shaping state machine of {@link ThaiStateTransition}. The value of a
 * class is the column in the transition table.
 */
public enum ThaiCharClass
{
  /** not a Thai letter or mark */
  NON( 0 ),
  /** consonant */
  CON( 1 ),
  /** consonant with ascender */
  COA( 2 ),
  /** consonant with descender */
  COD( 3 ),
  /** leading vowel */
  LVO( 4 ),
  /** following vowel */
  FV1( 5 ),
  /** following vowel lakkhangyao, only after ru and lu */
  FV2( 6 ),
  /** ru and lu, letters that can act as vowels */
  FV3( 7 ),
  /** below vowel sara u */
  BV1( 8 ),
  /** below vowel sara uu */
  BV2( 9 ),
  /** below diacritic phinthu */
  BDI( 10 ),
  /** tone mark */
  TON( 11 ),
  /** above diacritic thanthakhat */
  AD1( 12 ),
  /** above diacritic maitaikhu */
  AD2( 13 ),
  /** above diacritic yamakkan */
  AD3( 14 ),
  /** nikhahit */
  NIK( 15 ),
  /** above vowel sara i */
  AV1( 16 ),
  /** above vowels mai han-akat and sara ue */
  AV2( 17 ),
  /** above vowels sara ii and sara uee */
  AV3( 18 );

  private static final char THAI_START = 0x0E00;

  /**
   * The classes of the characters 0x0E00 to 0x0E5F.
   */
  private static final ThaiCharClass[] CLASSES = {
    //        0    1    2    3    4    5    6    7    8    9    A    B    C    D    E    F
    /*0E00*/ NON, CON, CON, CON, CON, CON, CON, CON, CON, CON, CON, CON, CON, COD, COD, COD,
    /*0E10*/ COD, CON, CON, CON, CON, CON, CON, CON, CON, CON, CON, COA, CON, COA, CON, COA,
    /*0E20*/ CON, CON, CON, CON, FV3, CON, FV3, CON, CON, CON, CON, CON, COA, CON, CON, NON,
    /*0E30*/ FV1, AV2, FV1, FV1, AV1, AV3, AV2, AV3, BV1, BV2, BDI, NON, NON, NON, NON, NON,
    /*0E40*/ LVO, LVO, LVO, LVO, LVO, FV2, NON, AD2, TON, TON, TON, TON, AD1, NIK, AD3, NON,
    /*0E50*/ NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON, NON };

  private final int value;

  private ThaiCharClass( int value )
  {
    this.value = value;
  }

  /**
   * @return the column of this class in the transition table
   */
  public int getValue()
  {
    return value;
  }

  /**
   * Get the class of a character.
   * 
   * @param c the character
   * @return the class, NON for all characters that are not Thai letters or marks
   */
  public static ThaiCharClass getCharClass( char c )
  {
    int idx = c - THAI_START;
    if( idx < 0 || idx >= CLASSES.length )
    {
      return NON;
    }
    return CLASSES[idx];
  }
}
