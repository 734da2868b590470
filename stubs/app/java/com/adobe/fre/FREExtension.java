// Stand-in for the Adobe AIR runtime's FRE API (com.adobe.fre): the entry point of a native
// extension, which the host initializes, asks for contexts and disposes.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
