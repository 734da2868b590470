// Stand-in for the Adobe AIR runtime's FRE API (com.adobe.fre): thrown when an FREObject is read
// as a type it does not hold.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
	private static final long serialVersionUID = 1L;

	public FRETypeMismatchException(String message) {
		super(message);
	}
}
