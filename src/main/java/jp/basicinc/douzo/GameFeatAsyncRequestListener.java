/*
 * Callbacks that GameFeatAsyncRequest invokes on the UI thread around one request.
 */
package jp.basicinc.douzo;

import java.util.EventListener;

public interface GameFeatAsyncRequestListener extends EventListener{
	public void onStart();
	public void onFinish();
	public void onSuccess();
	public void onError();
}
