/*
 * Posts a JSON body to one named method under Constant.BASE_URL + "/xml/" and returns the reply
 * text without its first and last characters. Reading the body is left to retrieveInputStream from
 * HttpDownLoader. Any failure is logged and rethrown wrapped in a new Exception.
 */
package com.pelmezo.ktv.net;

import android.util.Log;

import com.pelmezo.ktv.util.Constant;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * 以POST方式把json字符串提交给接口，返回xml字符串
 */
public class XmlWebDataByPost extends HttpDownLoader {

	private static final String TAG = "syso";

	private final String BASE_URL = Constant.BASE_URL;
	private final String EXTENSION = "/xml/";

	/**
	 * @param methodStr 方法名
	 * @param jsonStr   提交的json字符串
	 * @return 网页上返回的xml字符串
	 */
	public String getString(String methodStr, String jsonStr) throws Exception {
		// For example, methodStr "GetAreaList" gives the URL BASE_URL + "/xml/GetAreaList".
		HttpPost postMethod = new HttpPost(BASE_URL + EXTENSION + methodStr);
		Log.d(TAG, "do the postRequest,url=" + BASE_URL + EXTENSION + methodStr);

		String result;
		String temp;
		try {
			// The body is encoded as UTF-8 so that non-ASCII text in the JSON survives, and the
			// content type is set separately to application/json.
			StringEntity entity = new StringEntity(jsonStr, HTTP.UTF_8);
			entity.setContentType("application/json");
			postMethod.setEntity(entity);
			HttpResponse httpResponse = new DefaultHttpClient().execute(postMethod);
			Log.d(TAG, "statuscode = " + httpResponse.getStatusLine().getStatusCode());
			temp = retrieveInputStream(httpResponse.getEntity());

			// For a body of 7 characters this keeps characters 1 to 5. A body shorter than 2
			// characters makes substring throw, and that lands in the catch below.
			result = temp.substring(1, temp.length() - 1);  // 去掉服务器包在xml两端的引号（第一个和最后一个字符）
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw new Exception(e);
		} finally {
			// Runs on both success and failure, releasing the request's connection either way.
			postMethod.abort();
		}

		return result;
	}
}
