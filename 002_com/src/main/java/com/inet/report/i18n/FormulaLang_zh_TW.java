/*
 * Spells a number in Chinese numeral characters taken from the static wordMap. toWords reads the
 * rounded whole part in groups of four digits from the left, naming each digit with its place unit
 * and each group with its group unit. It then spells the fraction digit by digit after the decimal
 * word.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_zh_TW extends FormulaLang implements Serializable
{
	/**
	 * parm is the number of fraction digits; any failure, such as a non-Number argument, returns
	 * Error.
	 */
	@Override
	public Object toWords(Object data, Object parm)
	{
		String result = null;
		try
		{
			double d = ((Number)data).doubleValue();
			int precison = ((Number)parm).intValue();

			long value;
			long vkm;
			String k = "x";
			String m = "10";
			double fak = 10;
			if(precison == 0)
			{
				value = Math.abs(Math.round(d));
			}
			else
			{
				// Makes fak 10 to the power precison and k one x marker per fraction digit.
				for(int i = 1; i < precison; i++,k += "x", m += "0", fak *= 10)
					;
				value = Math.abs((long)d);
				double dif = Math.abs(d) - value;
				if(dif > 0)
				{
					// Example: 3.14159 with precison 2 gives kmtemp 14; 2.999 gives 100, which
					// carries into the whole part and leaves k as markers.
					double kmtemp = Math.round(fak * dif);
					if(kmtemp / fak >= 1)
						value++;
					else
						k = new Integer((int)kmtemp).toString();
				}
			}
			vkm = new Long(value).longValue();
			String valueStr = new Long(vkm).toString();

			StringBuffer buffy = new StringBuffer();
			if(d < 0)
				buffy.append((String)wordMap.get("minus") + " ");

			String gap = (String)wordMap.get("gap");

			if(value == 0)
			{
				buffy.append((String)wordMap.get("0") + gap);
			}
			else if(value <= 40 && wordMap.containsKey(valueStr))
			{
				buffy.append((String)wordMap.get(valueStr) + gap);
			}
			else
			{
				int size = valueStr.length();
				int div4 = size / 4;
				int mod4 = size % 4;
				// carried over between the groups of four digits
				boolean lastIsNull = false;
				for(int idx = div4; idx >= 0; idx--)
				{
					String gap1 = "";
					// A length divisible by four starts with a full group, so the top group index
					// drops by one: 12345678 reads 1234 then 5678.
					if(mod4 == 0)
					{
						idx--;
						mod4 = 4;
					}
					if(idx > 0)
					{
						StringBuffer num = new StringBuffer("10000");
						for(int i = 1; i < idx; i++)
							num.append("0000");
						gap1 = (String)wordMap.get(num.toString()) + gap;
					}
					String sub = valueStr.substring(size - (4 * idx) - mod4, size - (4 * idx));
					int num = new Integer(sub).intValue();
					// An all-zero group gets no unit; the flag gives the next nonzero digit one
					// zero word.
					if(num == 0)
					{
						lastIsNull = true;
						continue;
					}
					boolean tens = false;
					// A zero inside a group sets the flag, but a zero in the units place clears
					// it, so 1500 gets no zero word while 1050 gets one before the tens.
					for(int i = mod4; i > 0; i--)
					{
						String str = sub.substring(mod4 - i, mod4 - i + 1);
						if(!str.equals("0"))
						{
							if(lastIsNull)
								buffy.append((String)wordMap.get("0"));
							// Below 20 the tens digit 1 becomes the ten word alone, so 11 reads
							// ten-one.
							if(i == 2 && str.charAt(0) == '1')
							{
								if(value < 20)
									str += "0";
							}
							buffy.append((String)wordMap.get(str) + gap);
							String plus = "";
							switch(i)
							{
								case 4:
									plus = (String)wordMap.get("1000");
									break;
								case 3:
									plus = (String)wordMap.get("100");
									break;
								case 2:
									if(tens)
									{
										tens = false;
										if(num == 10)
											i = 0;
									}
									else
									{
										if(value >= 20)
											plus = (String)wordMap.get("10");
									}
									break;
								default:
									break;
							}
							buffy.append(plus + gap);
							lastIsNull = false;
						}
						else if(i == 1)
							lastIsNull = false;
						else
							lastIsNull = true;
					}
					buffy.append(gap + gap1);
					mod4 = 4;
				}
			}
			if(precison != 0)
			{
				buffy.append((String)wordMap.get("and") + " ");
				// Markers left in k mean no fraction digits were kept, so the padding below spells
				// zeros.
				if(k.startsWith("x"))
				{
					k = "";
				}
				else
				{
					// Dividing by fak restores leading zeros: kmtemp 5 with precison 2 gives 0.05
					// and digits 05. Trailing zeros lost here, as when 0.1 gives 1, come back from
					// the padding.
					double dv = new Double(k).doubleValue();
					dv = dv / fak;
					String dvs = BigDecimal.valueOf(dv).toPlainString();
					k = dvs.substring(2, dvs.length());
				}
				int sizep = k.length();
				if(precison - sizep > 0)
				{
					int isize = precison - sizep;
					for(int i = 0; i < isize; i++)
						k += "0";
				}
				for(int idx = 0; idx < precison; idx++)
				{
					String s = k.substring(idx, idx + 1);
					buffy.append((String)wordMap.get(s));
				}
			}
			result = buffy.toString();
		}
		catch(Throwable e)
		{
			result = "Error";
		}
		return result;
	}

	private static final java.util.HashMap wordMap = new java.util.HashMap();
	static
	{
		wordMap.put("minus", "負");
		wordMap.put("and", " 點");
		wordMap.put("gap", "");
		wordMap.put("bind", "");

		wordMap.put("0", "零");
		wordMap.put("1", "壹");
		wordMap.put("2", "貳");
		wordMap.put("3", "\u53c3");
		wordMap.put("4", "肆");
		wordMap.put("5", "伍");
		wordMap.put("6", "陸");
		wordMap.put("7", "柒");
		wordMap.put("8", "捌");
		wordMap.put("9", "玖");

		wordMap.put("10", "拾");
		wordMap.put("100", "佰");
		wordMap.put("1000", "仟");
		wordMap.put("10000", "萬");
		wordMap.put("100000000", "億");
		wordMap.put("1000000000000", "兆");
	}
}
