package org.evmelin.fixed;

/**
 * Class for parsing decimal strings into packable format, suitable for feeding directly to a Fixed type.
 * 
 *
 */

final class StringData
{
	
	/**
	 * Instantiate a StringData from a string.
     *
	 * @param n	The string in decimal format.  Formats are along the lines of
	 * <code>[+/-&lt;int&gt;.&lt;Fraction&gt;][e&lt;exp&gt;]</code>. The string
     *  must not be empty.
     * 
   	 * @throws NumberFormatException	One of the strings was not in a parsable format.
	 */
	StringData(String n) throws NumberFormatException {
		String nstr = n.trim();
	    // Only the first 'e' is used. 'E' is looked for only when there is no 'e'.
	    int exppos = nstr.indexOf('e');
	    if (exppos < 0)
	        exppos = nstr.indexOf('E');
		int exp = 0;
	    if (exppos >= 0) {
	        String estr = nstr.substring(exppos+1);
	        try {
	        	exp = Integer.parseInt(estr);
	        } catch (NumberFormatException e) {
	            throw new NumberFormatException("invalid exponent \"" + nstr.substring(exppos) + "\": " + e.getMessage());
	        }
	    }
	    
	    int len = nstr.length();
	    // The mantissa ends where the exponent begins.
	    int top = (exppos < 0) ? len : exppos;

	    int sign = 1;
	    int begin = 0;
	    // An empty or all-blank string throws StringIndexOutOfBoundsException here, not
	    // NumberFormatException. A sign is recognised only at the first character.
	    int first = nstr.codePointAt(0);
	    if (first == '-') {
	        sign = -1;
	        begin = 1;
	    } else if (first == '+') {
	        begin = 1;
	    }

	    int dot = nstr.indexOf('.');
	    String iPart = nstr.substring(begin, (dot < 0) ? top : dot);
	    String fPart = (dot < 0) ? "" : nstr.substring(dot+1, top);
	    String unscaled = iPart + fPart;
		// After this step, exp is the power of ten that scales the digits in unscaled. For
		// "12.345e1", unscaled is "12345" and exp is 1-3 = -2, so iPart is "123" and fPart is
		// "45".
		exp -= fPart.length();
		
		int usl = unscaled.length();
	    if (exp >= 0) {
	    	// A non-negative exp appends zeros to the integer part. "12e2" gives "1200".
	    	this.iPart = unscaled + zeros(exp);
	    	this.fPart = "";
	    } else if (-exp >= usl) {
	    	this.iPart = "";
	    	this.fPart = zeros(-exp-usl) + unscaled;
	    } else {
	    	this.iPart = unscaled.substring(0, usl+exp);
	    	this.fPart = unscaled.substring(usl+exp);
	    } 
	    
	    // The sign is always -1 or 1, so "-0" keeps the sign -1.
	    this.signum = sign;
	    this.iWords = words(this.iPart);
	    this.fWords = words(this.fPart);
	}
	
	/**
	 * Create a string of (n) zeros.
	 */
	private static final String zeros(int n) {
		// The constructor only ever passes n >= 0.
		if (n == 0)
			return "";
		StringBuffer sb = new StringBuffer(n);
		while (n-- > 0)
			sb.append('0');
		return sb.toString();
	}
	
	/**
	 * Return the number of 32-bit words that this number will occupy.
     *
	 * @param	numeric		the numeric string (as described for n in the constructor) to shorten.
     * 
	 * @return	The number of words n will occupy, at least 1.
	 */
	private final int words(String numeric) {
	    int digs = numeric.length();
	    // Allow 3.5 bits per decimal digit, plus 4 spare bits.
		int words = (int) Math.ceil((digs * 3.5f + 4.0f) / 32.0f);
	    if (words < 1)
	        words = 1;
	    return words;
	}
	
	/**
     * Sign of the value: -1 or 1.
     */
    private final int signum;
    private final String iPart;
    private final String fPart;
    private final int iWords;
    private final int fWords;
    
    int 	getSignum() {
        return signum;
    }
    
    boolean	isNegative() {
        if (signum < 0)
            return true;
        return false;
    }
    
    String 	getIPart() {
        return iPart;
    }
    
    String 	getFPart() {
        return fPart;
    }

    int 	getIWords() {
        return iWords;
    }

    int 	getFWords() {
        return fWords;
    }

    @Override
    public String toString() {
    	return "StringData<" + ((signum > 0) ? '+' : '-') + "\"" + iPart + "\".\"" + fPart + "\">";
    }
}
