package org.evmelin.fixed;

import java.util.Random;

/**
 * Immutable fixed point numbers.  The arithmetic operations return new
 * values; see {@link BaseFixed} for the representation.
 */
public final class Fixed extends BaseFixed
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create an integer value.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	lw		the value; too large a value gives infinity.
	 */
	public Fixed(int iwords, int fwords, long lw) {
		super(iwords, fwords, lw);
	}

	/**
	 * Create a value holding the exact binary value of a double, truncated
	 * to the fraction size.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	v		the value; an infinite or too large value gives infinity.
	 */
	public Fixed(int iwords, int fwords, double v) {
		super(iwords, fwords, v);
	}

	/**
	 * Create a copy of a value, with the same size.
	 * 
	 * @param	n		the value to copy.
	 */
	public Fixed(BaseFixed n) {
		super(n);
	}

	/**
	 * Create a copy of a value with a given size; surplus fraction bits
	 * are truncated.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	n		the value to copy; too large a value gives infinity.
	 */
	public Fixed(int iwords, int fwords, BaseFixed n) {
		super(iwords, fwords, n);
	}

	/**
	 * Create a value from raw magnitude words.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	data	the iwords+fwords unsigned magnitude words, most
	 * 					significant first.
	 * @param	negative	true if the value is negative.
	 */
	public Fixed(int iwords, int fwords, int[] data, boolean negative) {
		super(iwords, fwords, data, negative);
	}

	/**
	 * Create a value from a parsed string.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	sdat	the parsed string.
	 * @throws	NumberFormatException	if the string is not a number.
	 */
	Fixed(int iwords, int fwords, StringData sdat) throws NumberFormatException {
		super(iwords, fwords, sdat);
	}


	// ******************************************************************** //
	// Factories.
	// ******************************************************************** //

	/**
	 * Parse a string, with a size big enough for all its digits.
	 * 
	 * @param	n		the decimal string.
	 * @return	the value.
	 * @throws	NumberFormatException	if the string is not a number.
	 */
	public static Fixed fromString(String n) throws NumberFormatException {
		StringData sdat = new StringData(n);
		return new Fixed(sdat.getIWords(), sdat.getFWords(), sdat);
	}

	/**
	 * Parse a string into a given size, truncating surplus fraction digits.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	n		the decimal string; too large a value gives infinity.
	 * @return	the value.
	 * @throws	NumberFormatException	if the string is not a number.
	 */
	public static Fixed fromString(int iwords, int fwords, String n) throws NumberFormatException {
		return new Fixed(iwords, fwords, new StringData(n));
	}

	/**
	 * Make an exact power of two, with one guard word below it if it is a
	 * fraction.
	 * 
	 * @param	pow		the power.
	 * @return	2^pow.
	 */
	public static Fixed powerOfTwo(int pow) {
		// One fraction word for pow >= 0. Otherwise enough fraction words to hold the bit, plus
		// one guard word. Example: pow = -1 gives 2 fraction words, pow = -33 gives 3. For
		// negative pow, integer division truncates towards zero, so max keeps at least one integer
		// word.
		int iw = Math.max(1, pow / 32 + 1), fw = pow >= 0 ? 1 : (31 - pow) / 32 + 1;
		int[] data = new int[iw + fw];
		// Word iw-1 is the units word. floorDiv and floorMod round towards minus infinity, so a
		// negative power lands in a fraction word with a shift in 0..31. Example: pow = -1 gives
		// word iw, bit 31; pow = 40 gives word 0 of 2, bit 8.
		data[iw - 1 - Math.floorDiv(pow, 32)] = 1 << Math.floorMod(pow, 32);
		return new Fixed(iw, fw, data, false);
	}

	/**
	 * Make a random value of magnitude below 1, with a random sign.
	 * 
	 * @param	words	the number of fraction words.
	 * @return	the value, with one integer word.
	 */
	public static Fixed random(int words) {
		int[] data = new int[words + 1];
		// Word 0, the integer word, stays zero, so the magnitude is always below 1.
		for (int i = 1; i <= words; ++i)
			data[i] = RANDOM.nextInt();
		return new Fixed(1, words, data, RANDOM.nextBoolean());
	}

	/**
	 * Reseed the generator used by {@link #random(int)}.
	 * 
	 * @param	seed	the seed.
	 */
	public static void srandom(long seed) {
		// RANDOM is shared by every caller, so reseeding makes all later random() results repeat
		// from this seed.
		RANDOM.setSeed(seed);
	}

	/**
	 * Return whichever of two values is smaller; if they are equal, the one
	 * with more fraction words, or else the first.
	 * 
	 * @param	val1	first value to compare.
	 * @param	val2	second value to compare.
	 * @return	val1 or val2.
	 */
	public static Fixed min(Fixed val1, Fixed val2) {
		int c = val1.compareTo(val2);
		// Positive when val2 has more fraction words, which selects val2 below.
		if (c == 0)
			c = val2.getAvailableFractionWords() - val1.getAvailableFractionWords();
		return c <= 0 ? val1 : val2;
	}

	/**
	 * Return whichever of two values is greater; if they are equal, the one
	 * with more fraction words, or else the first.
	 * 
	 * @param	val1	first value to compare.
	 * @param	val2	second value to compare.
	 * @return	val1 or val2.
	 */
	public static Fixed max(Fixed val1, Fixed val2) {
		int c = val1.compareTo(val2);
		if (c == 0)
			c = val1.getAvailableFractionWords() - val2.getAvailableFractionWords();
		return c >= 0 ? val1 : val2;
	}

	/**
	 * Get the bits of precision of a number of fraction words.
	 * 
	 * @param	words	the number of fraction words.
	 * @return	the number of bits.
	 */
	public static int getPrecisionForWords(int words) {
		return 32 * words;
	}

	/**
	 * Get the fraction words needed for a number of bits of precision.
	 * 
	 * @param	bits	the number of bits.
	 * @return	the number of words, at least 1.
	 */
	public static int getWordsForPrecision(int bits) {
		// Rounds up to whole words. Example: 33 bits gives 2 words; 0 or negative bits gives 1.
		return Math.max(1, (bits + 31) / 32);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 3093614781559045722L;

	/**
	 * The generator used by {@link #random(int)}.
	 */
	private static final Random RANDOM = new Random();

}
