/*
 * Spells a number as Traditional Chinese financial numerals for report formulas. A static word
 * table, filled once when the class loads and only read afterwards, maps digit strings, place
 * values, and the sign and decimal-point words to characters. toWords rounds the value and writes
 * the integer part in groups of four digits, with 萬, 億 and 兆 marking the groups. It then reads
 * each decimal digit after the point word. Any failure yields the string Error.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class FormulaLang_zh_TW extends FormulaLang implements Serializable {

	/**
	 * Keys are digit strings and powers of ten written out in full, so a group key built from
	 * 10000 plus blocks of 0000 finds its marker, e.g. 100000000 gives 億.
	 */
	private static final HashMap numberWords = new HashMap();

	static {
		// 繁體中文
		numberWords.put("minus", "負");
		numberWords.put("and", " 點");
		numberWords.put("gap", "");
		numberWords.put("bind", "");
		numberWords.put("0", "零");
		numberWords.put("1", "壹");
		numberWords.put("2", "貳");
		numberWords.put("3", "參");
		numberWords.put("4", "肆");
		numberWords.put("5", "伍");
		numberWords.put("6", "陸");
		numberWords.put("7", "柒");
		numberWords.put("8", "捌");
		numberWords.put("9", "玖");
		numberWords.put("10", "拾");
		numberWords.put("100", "佰");
		numberWords.put("1000", "仟");
		numberWords.put("10000", "萬");
		numberWords.put("100000000", "億");
		numberWords.put("1000000000000", "兆");
	}

	public FormulaLang_zh_TW() {
	}

	/**
	 * 中文數字轉中文文字模組
	 * 
	 * @param value
	 *            數值
	 * @param Decimals
	 *            小數點幾位
	 * @return 文字內容
	 */
	public Object toWords(Object value, Object Decimals) {
		try {
			double input = ((Number) value).doubleValue();
			int dcm = ((Number) Decimals).intValue(); // 取得Decm值
			String decml = "x";
			String dot = "10";
			double aa1 = 10;
			long intA;

			// With no decimals the whole value is rounded. Otherwise aa1 becomes 10^dcm and the
			// fraction is rounded to that many digits, e.g. 3.456 with 2 decimals gives intA 3 and
			// decml 46.
			if (dcm == 0) {
				intA = Math.abs(Math.round(input));
			} else {
				// 決定要四捨五入的倍數 如 1或2或3
				for (int xy = 1; xy < dcm; xy++) {
					dot = dot + "0";
					decml = decml + "x";
					aa1 = aa1 * 10;
				}
				intA = Math.abs((long) input);
				double tmp1;

				if ((tmp1 = Math.abs(input) - intA) > 0) {

					double kxyz;

					// A fraction that rounds up to a whole unit carries into the integer and
					// leaves decml as x's, so only zeros are read, e.g. 2.996 with 2 decimals
					// gives 3 and two 零.
					if ((kxyz = Math.round(aa1 * tmp1)) / aa1 >= 1) {

						intA++;
					} else {
						decml = new Integer((int) kxyz).toString();
					}

				}
			}

			String input2 = new Long(intA).toString();
			StringBuffer outStr = new StringBuffer();

			if (input < 0) {
				outStr.append(numberWords.get("minus") + " ");
			}

			int zeroCount = 0;
			String gap = (String) numberWords.get("gap");

			// Values from 1 through 10 are single table words; larger ones are built digit by
			// digit.
			if (intA == 0) {
				outStr.append(numberWords.get("0") + gap);
			} else if (intA <= 40 && numberWords.containsKey(input2)) {
				outStr.append(numberWords.get(input2) + gap);
			} else {
				int length = input2.length();
				int ratio = length / 4; // 4 digits a set 每四個字為一組數字
				int remain = length % 4;

				for (int x = ratio; x >= 0; x--) {
					String leader = "";
					// x counts the four-digit groups to the right of the current one. A length
					// that is an exact multiple of four starts one group lower with a full group,
					// e.g. 8 digits give x 1 and remain 4.
					if (remain == 0) {
						x--;
						remain = 4;
					}

					if (x > 0) {
						StringBuffer key = new StringBuffer("10000");
						for (int y = 1; y < x; y++) {
							key.append("0000");
						}
						leader = numberWords.get(key.toString()) + gap;
					}

					String clip = input2.substring(length - 4 * x - remain, length
							- 4 * x);
					int abb = new Integer(clip).intValue();
					if (abb != 0) {
						for (int y = remain; y > 0; y--) {
							String number;

							if (!(number = clip.substring(remain - y, remain - y + 1))
									.equals("0")) {

								// A run of zeros before a non-zero digit, including an all-zero
								// group, becomes a single 零, e.g. 10005 gives 壹萬零伍.
								if (zeroCount > 0) {
									outStr.append(numberWords.get("0"));
								}
								// From 10 to 19 the tens digit reads 拾 alone, with no tail, so 15
								// gives 拾伍 while 25 gives 貳拾伍.
								if (y == 2 && number.charAt(0) == '1'
										&& intA < 20) {
									number = number + "0";
								}
								outStr.append(numberWords.get(number) + gap);

								String tail = "";
								switch (y) {
								case 1:
									break;
								case 2:
									tail = (intA >= 20) ? (String) numberWords
											.get("10") : "";
									break;
								case 3:
									tail = (String) numberWords.get("100");
									break;
								case 4:
									tail = (String) numberWords.get("1000");
									break;
								}
								outStr.append(tail + gap);

								zeroCount = 0;

							} else if (y == 1) {
								// Zeros at the end of a group are not voiced and do not carry a 零
								// into the next group, e.g. 1200 gives 壹仟貳佰.
								zeroCount = 0;
							} else {
								zeroCount++;
							}

						}
						outStr.append(gap + leader);
						remain = 4;
					} else {
						// the whole group of four digits is zero
						zeroCount = 1;
					}
				}
			}

			if (dcm != 0) {
				outStr.append(numberWords.get("and") + " ");
				String dotStr;

				if (decml.startsWith("x")) {
					dotStr = ""; // 沒有小數
				} else {
					double dotDouble;
					// Dividing by 10^dcm restores leading zeros lost in the integer decml, e.g. 5
					// over 100 prints as 0.05, and cutting off 0. leaves 05.
					dotDouble = new Double(decml).doubleValue() / aa1;
					String mm = BigDecimal.valueOf(dotDouble).toPlainString();
					dotStr = mm.substring(2, mm.length());
				}
				// dotStr 內為 小數點部份
				int len = dotStr.length();

				// Right-pads so that exactly dcm digits are read, each as a bare digit word with
				// no place value.
				if (dcm - len > 0) {
					int count = dcm - len;

					for (int xx = 0; xx < count; xx++) {
						dotStr = dotStr + "0";
					}
				}

				for (int ii = 0; ii < dcm; ii++) {
					String number = dotStr.substring(ii, ii + 1);
					outStr.append(numberWords.get(number));
				}
			}

			return outStr.toString();

		} catch (Throwable t) {
			// A null or non-Number argument fails here instead of throwing.
			return "Error";
		}
	}

}
