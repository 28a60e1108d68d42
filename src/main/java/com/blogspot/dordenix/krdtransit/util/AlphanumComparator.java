package com.blogspot.dordenix.krdtransit.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings in runs of digits and runs of other characters; digit runs compare by value,
 * so "9" comes before "10" and "10A" before "11".
 */
public final class AlphanumComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		int i1 = 0;
		int i2 = 0;
		// An empty string skips the loop and sorts before any other, as the length difference
		// below decides.
		while (i1 < s1.length() && i2 < s2.length()) {
			String run1 = nextRun(s1, i1);
			String run2 = nextRun(s2, i2);
			i1 += run1.length();
			i2 += run2.length();
			int result;
			if (Character.isDigit(run1.charAt(0)) && Character.isDigit(run2.charAt(0))) {
				// BigInteger takes digit runs of any length without overflow; "007" equals "7"
				// here and the loop goes on.
				result = new BigInteger(run1).compareTo(new BigInteger(run2));
			} else {
				result = run1.compareTo(run2);
			}
			if (result != 0) {
				return result;
			}
		}
		// Characters left over make a string sort later: for "10" against "10A" this is 0 - 1 =
		// -1.
		return (s1.length() - i1) - (s2.length() - i2);
	}

	/**
	 * The run starting at from: all digits, or all non-digits.
	 */
	String nextRun(String s, int from) {
		boolean digits = Character.isDigit(s.charAt(from));
		int end = from;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
			end++;
		}
		return s.substring(from, end);
	}
}
