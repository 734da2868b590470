/*
 * Runs one HTTP request on an AsyncTask and reports to a GameFeatAsyncRequestListener on the UI
 * thread, in the order onStart, then onSuccess or onError, then onFinish. get and post pass the
 * method, the URL and an optional query-style parameter string to execute, so each instance serves
 * one call. Only POST does network work: it sends the parameters as form fields with 5-second
 * connect and read timeouts, and counts only status 200 as success.
 */
package jp.basicinc.douzo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * GET／POSTリクエス実施クラス
 * AsyncTaskを継承しているのでこのクラス内では
 * UIスレッドにアクセスできないため、コールバックをListenerで行う
 *
 */
public class GameFeatAsyncRequest extends AsyncTask<String, Integer, Integer> {
	private String METHOD_GET = "GET";
	private String METHOD_POST = "POST";
	/**
	 * doInBackground always returns one of these two objects, which onPostExecute compares against
	 * SUCCESS.
	 */
	private Integer SUCCESS = 1;
	private Integer ERROR = 0;
	private GameFeatAsyncRequestListener mListener;
	
	public GameFeatAsyncRequest(GameFeatAsyncRequestListener listener) {
		mListener = listener;
	}
	
	public void get(String url){
		this.execute(METHOD_GET, url);
	}

	public void post(String url, String strParams){
		this.execute(METHOD_POST, url, strParams);
	}

	//時間のかかる処理を開始する前に呼び出されます。
	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}
	
	//時間のかかる処理を実行します。
	@Override
	protected Integer doInBackground(String... params) {
		String method = params[0];
		String url = params[1];
		String strParams = "";
		if(params.length >= 3) {
			strParams = params[2];
		}
		Integer result = ERROR;
		// GET returns ERROR without any request, so get() always ends in onError.
		if(method.indexOf(METHOD_GET)>=0){
			return result;
		}else if(method.indexOf(METHOD_POST)>=0){
				HttpClient objHttp = new DefaultHttpClient();
				HttpParams objParam = objHttp.getParams();
				objParam.setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
				HttpConnectionParams.setConnectionTimeout(objParam, 5000);
				HttpConnectionParams.setSoTimeout(objParam, 5000);
				
				// Every exception is swallowed and leaves result as ERROR.
				try {
					HttpPost objPost = new HttpPost(url);	
					List < NameValuePair > objValuePairs = new ArrayList < NameValuePair >(1);
					// For "a=1&is_dev=1&b", this sends the fields a=1 and b with an empty value,
					// and drops is_dev.
					String[] paramsArray = strParams.split("&");
					for(int i = 0; i < paramsArray.length; i++){
						// The limit of 2 keeps any later '=' inside the value.
						String[] param = paramsArray[i].split("=", 2);
						//is_dev,show_typeの2つはSDK用のパラメータを取り除く
						if(!(param[0].equals("is_dev") || param[0].equals("show_type"))) {
							objValuePairs.add(new BasicNameValuePair(param[0], param.length > 1 ? param[1] : ""));
						}
					}
					objPost.setEntity(new UrlEncodedFormEntity(objValuePairs));
					HttpResponse response = objHttp.execute(objPost);
					int intStatusCode = response.getStatusLine().getStatusCode();
					Log.d("jp.mbga.a12016162", "TIME:::::"+System.currentTimeMillis());
					Log.d("jp.mbga.a12016162", "STATUS_CODE:::::"+intStatusCode);
					switch(intStatusCode){
						case 200: result = SUCCESS;break;
						// Any other status returns ERROR at once; the finally block still runs.
						default: return result;
					}
				} catch (SocketTimeoutException e) {
					//タイムアウト時の処理
				} catch (IOException e){
					//タイムアウト以外の通信エラー時処理
				}catch (Exception e) {
					//その他エラー時の処理
				} finally {
					// Releases the connections of this one-off client on every path, including
					// early returns and exceptions.
					objHttp.getConnectionManager().shutdown();
				}
		}
		return result;
	}
 
	//時間のかかる処理が終了した後に呼び出されます。
	protected void onPostExecute(Integer result) {
		if(result == SUCCESS){
			mListener.onSuccess();
		}else{
			//エラー処理
			mListener.onError();
		}
		mListener.onFinish();
	}
}
