// Stand-in for the Adobe AIR runtime's FRE API (com.adobe.fre): a native function the host calls
// with the ActionScript arguments.
package com.adobe.fre;

public interface FREFunction {
	/**
	 * @return the value handed back to ActionScript, or null for none.
	 */
	FREObject call(FREContext context, FREObject[] args);
}
