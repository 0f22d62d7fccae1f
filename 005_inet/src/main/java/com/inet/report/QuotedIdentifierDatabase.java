package com.inet.report;

/**
 * A database that supports quoted identifiers. Hence, identifiers are enclosed
 * in the configured identifier quote string. e.g.
 * 
 * SELECT UserId as "MyID" FROM User as "MyTable" WHERE MyID = 0
 * 
 */
public class QuotedIdentifierDatabase extends Database
{

	/**
	 * return identifier in quoted format
	 * 
	 * @return quoted format string
	 */
	@Override
	protected String quoteIdentifier(final Datasource datasource, String s, boolean isProcedure)
	{
		String sQuote = getConfiguration().getIdentifierQuoteString();
		// A null, empty or single-space quote string means identifiers are returned unchanged.
		if (sQuote == null || sQuote.length() == 0 || sQuote.equals(" "))
		{
			return s;
		}
		else
		{
			if (isProcedure)
			{
				// Procedure names are quoted as a whole, including any dots.
				return sQuote + s + sQuote;
			}
			else
			{
				int length = s.length();
				StringBuilder result = new StringBuilder(length * 2);
					
				int last = 0;
				int comma;
				do
				{
					// Each dot-separated part is quoted on its own: with '"', a.b becomes "a"."b",
					// a..b becomes "a".."b", and a trailing dot yields an empty quoted part,
					// "a"."".
					comma = s.indexOf('.', last);
					result.append(sQuote);
					if (comma == -1)
					{
						result.append(s.substring(last));
						result.append(sQuote);
					}
					else
					{
						result.append(s.substring(last, comma));
						result.append(sQuote);
						if (length > comma + 1 && s.charAt(comma + 1) == '.')
						{
							// '..' is kept as it is and both points are skipped
							result.append('.').append('.');
							last = comma + 2;
							continue;
						}
						else
						{
							// add the point
							result.append('.');
						}
					}
					last = comma + 1;
				}
				while (comma != -1);
				return result.toString();
			}
		}

	}

}
