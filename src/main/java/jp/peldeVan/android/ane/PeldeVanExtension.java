/*
 * Keeps every context it creates, so that dispose can dispose each one and then forget them all.
 * contextType is ignored, so every type gets the same kind of context.
 */
package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * The native extension's entry point: the host creates its contexts here.
 */
public class PeldeVanExtension implements FREExtension {
	private final List<PeldeVanContext> contexts = new ArrayList<PeldeVanContext>();

	@Override
	public void initialize() {
		// Nothing to prepare: the ad managers are made on the first conversion.
	}

	@Override
	public synchronized FREContext createContext(String contextType) {
		PeldeVanContext context = new PeldeVanContext();
		contexts.add(context);
		return context;
	}

	@Override
	public synchronized void dispose() {
		for (PeldeVanContext context : contexts) {
			context.dispose();
		}
		// The list is cleared after the loop, so a second dispose finds nothing left to dispose.
		contexts.clear();
	}
}
