/*
 * Performs one blocking HTTP POST that sends a JSON string as the form field json and returns the
 * reply parsed as a JSONObject. A new client is built per call and shut down in the finally block
 * on every path, so no connection is reused between calls. Success needs both HTTP 200 and a reply
 * whose ret field is 0.
 */
package jp.co.taltevan.golco18.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltevan.golco18.exception.ServerApiException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebDao {
	/**
	 * JSONでのRequest送信(ResponseもJSON).
	 * 
	 * @param sUrl
	 * @param sJson
	 * @return
	 */
	public static final JSONObject postJsonData(String sUrl, String sJson)
			throws Exception {
		JSONObject objRet = null;
		// 通信用オブジェクト生成
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		// Both values are milliseconds: 10 s to connect and 10 s of socket silence while reading.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		try {
			// Post 用のリクエストを生成
			HttpPost httpRequest = new HttpPost(sUrl);
			// key - value変っけとなる引数情報を生成
			// ここでは以下のような引数情報を生成 ("json" : sJson)
			List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>(2);
			objValuePairs.add(new BasicNameValuePair("json", sJson));
			// POST送信引数を設定
			httpRequest.setEntity(new UrlEncodedFormEntity(objValuePairs,
					"UTF-8"));
			// HTTP リクエストを実行し，データを取得
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					// Only 200 yields a body; 404 and every other status throw RuntimeException,
					// which the catch clauses below pass on unchanged.
					switch (response.getStatusLine().getStatusCode()) {
					// 常： 200 OKの場合
					case HttpStatus.SC_OK:
						HttpEntity entity = response.getEntity();
						return EntityUtils.toString(entity, "UTF-8");
					case HttpStatus.SC_NOT_FOUND:
						throw new RuntimeException("データがありません");
					default:
						throw new RuntimeException("通信エラー");
					}
				}
			};
			String body_text = httpClient.execute(httpRequest, responseHandler);
			objRet = new JSONObject(body_text);
			// A server-level failure arrives as HTTP 200 with a nonzero ret, and its msg becomes
			// the ServerApiException message. A missing ret or a body that is not a JSON object
			// throws JSONException instead.
			if (objRet.getInt("ret") != 0) {
				throw new ServerApiException(objRet.getString("msg"));
			}
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (ServerApiException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			// ClientConnect close
			httpClient.getConnectionManager().shutdown();
		}
		// 成功していればここまで返ってくる
		return objRet;
	}
}
