package com.inet.report.layout;

/**
 * Chunk class that stores lists
 */
public class ListChunk extends LayoutChunk
{
	private boolean beginning;
	private int listType;

	public int getListType() {
		return listType;
}

	public boolean isBeginning() {
		return beginning;
	}

	/**
	 * ListChunk
	 */
	public ListChunk(int listType, boolean beginning, int subType) {
		type = 4;
		this.beginning = beginning;
		this.listType = listType;
	}
	
	/**
	 * toString for debug
	 */
	@Override
	public String toString() {
		return "ListChunk, type: " + listType + " beginning: " + beginning; 
	}
	
	/**
	 * Formats numbers for lists.
	 * List types: 5 = plain, 6 = upper roman, 7 = lower roman,
	 * 8 = upper letters, 9 = lower letters.
	 */
	public static final String formatNumber(int number, int listType) {
		if (listType == 5)
			return "" + number;
		
		String s = "";
		
		switch (listType) {
			
			case 6:
				return toRoman(number);

			case 7:
				return toRoman(number).toLowerCase();

			case 8:
				return toLetters(number, false);

			case 9:
				return toLetters(number, true);
		}
		return s;
	}
	
    /**
     * Converts an integer to a string of letters (A, B, ..., Z, AA, ...).
     *  
     * @param value the value to convert
     * @param toLower convert to lower letters?
     * @return the alfa representation of the value.
     */
     public static String toLetters(int value, boolean toLower) {
        int base = toLower ? (int)'a' : (int)'A';
        if (value <= 0)
            return "";
 
        String result = "";
        // Bijective base 26: 1 gives A, 26 gives Z, 27 gives AA, 28 gives AB.
        value -= 1;
        result += (char)((value % 26) + base);
        value = value /26;
        while (value>0) {
            result = "" + (char)(((value -1) %26) + base) + result;
            value = value / 26;
        }
        return result;
    }
    
	/**
	 * Converts an integer to a string containing roman letters.
	 *  
	 * @param value the value to convert
	 * @return the roman representation of the value.
	 */
	public static final String toRoman(int value) {
		String letters = "IVXLCDM", result = "";
		int val = 1000;
		// Values from 4000 to 4999 get a leading extra M, e.g. 4500 gives MMMMD; values outside 1
		// to 4999 give "0".
		if (value >= 1 && value <= 4999) {
			if (value > 3999) {
				result += letters.charAt(6);
				value = value - 1000;
			}
			for (int i = 3; i >= 0; i--) {
				int d = value / val;
				value = value % val;
				switch (d) {
					case 0:
						break;
					case 4:
						// d is the digit at the position of 10^i; letters 2i, 2i+1 and 2i+2 are
						// the one, five and ten letters there, e.g. 4 in the tens gives XL.
						result += letters.charAt(2 * i);
						result += letters.charAt(2 * i + 1);
						break;
					case 5:
						result += letters.charAt(2 * i + 1);
						break;
					case 9:
						result += letters.charAt(2 * i);
						result += letters.charAt(2 * i + 2);
						break;
					default:
						if (d > 5) {
							result += letters.charAt(2 * i + 1);
							d -= 5;
						}
						for (int j = 0; j < d; j++)
							result += letters.charAt(2 * i);
						break;
				}
				val /= 10;
			}
		} else
			result = "0";
		
		return result;
	}
 

}
