// Stand-in for the Adobe AIR runtime's FRE API (com.adobe.fre): an ActionScript value crossing
// to the native side. Holds an int or a String (or null) and reads back only as that type.
package com.adobe.fre;

/**
 * Holds only an int or a String; the AIR class wraps any ActionScript value and also reads
 * doubles, booleans and properties.
 */
public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) {
		return new FREObject(Integer.valueOf(value));
	}

	/**
	 * @param value the string, or null for an ActionScript null
	 */
	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	/**
	 * @throws FRETypeMismatchException when the value is not an int
	 */
	public int getAsInt() throws FRETypeMismatchException {
		if (!(value instanceof Integer)) {
			throw new FRETypeMismatchException("not an int: " + describe());
		}
		return ((Integer) value).intValue();
	}

	/**
	 * @return the string, or null when the value is null
	 * @throws FRETypeMismatchException when the value is neither a string nor null
	 */
	public String getAsString() throws FRETypeMismatchException {
		if (value != null && !(value instanceof String)) {
			throw new FRETypeMismatchException("not a String: " + describe());
		}
		return (String) value;
	}

	private String describe() {
		return value == null ? "null" : value.getClass().getSimpleName() + " " + value;
	}
}
