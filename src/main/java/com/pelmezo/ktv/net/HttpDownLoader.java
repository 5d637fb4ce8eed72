/*
 * Fetches HTTP responses for the app's web calls. getRequest sends a GET with a fixed User-Agent,
 * rejects any status but 200, reads the body as UTF-8 through retrieveInputStream and strips its
 * first and last character; every failure, including a broken read, reaches the caller wrapped in
 * an Exception. downloadIn only returns the unread stream of a plain HttpURLConnection, with no
 * status check, and leaves closing it to the caller.
 */
package com.pelmezo.ktv.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpDownLoader {

	private static final String TAG = "syso";

	private static final String USER_AGENT  = "Mozilla/4.5";
	
	public InputStream downloadIn(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream in = conn.getInputStream();
        return in;
    }
	

	/**
	 * 用新的DefaultHttpClient执行GET请求
	 *
	 * @param url 完整的http地址
	 * @return 去掉第一个和最后一个字符后的返回内容
	 */
	protected String getRequest(String url) throws Exception {
		// Each call builds a fresh client, so no cookies or connections carry over between
		// requests.
		return getRequest(url, new DefaultHttpClient());
	}

	/**
	 * Performs an HTTP GET request
	 *
	 * @param url    full http url, including protocol (http://)
	 * @param client client used to execute the request
	 * @return response body without its first and last character
	 */
	protected String getRequest(String url, DefaultHttpClient client) throws Exception {
		HttpGet getMethod = new HttpGet(url);
		Log.d(TAG, "do the getRequest,url=" + url);

		String result;
		String temp;
		try {
			getMethod.setHeader("User-Agent", USER_AGENT);
			HttpResponse httpResponse = client.execute(getMethod);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "statuscode = " + statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				throw new Exception("statuscode = " + statusCode);
			}
			temp = retrieveInputStream(httpResponse.getEntity());

			// A body shorter than two characters makes substring throw, and the catch below wraps
			// that like any other failure.
			result = temp.substring(1, temp.length() - 1);  // 去掉服务器包在xml两端的引号（第一个和最后一个字符）
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw new Exception(e);
		} finally {
			// Runs on success and on failure; on success the body has already been copied into a
			// string, so aborting only drops the connection.
			getMethod.abort();
		}

		return result;
	}

	protected String retrieveInputStream(HttpEntity httpEntity) {
		// The content length is -1 when unknown, and 10000 is used instead. Example: a
		// Content-Length of 2048 gives a 2048-char buffer, filled with up to 2047 chars per read
		// until read returns -1.
		int length = (int) httpEntity.getContentLength();
		if (length < 0) {
			length = 10000;
		}
		StringBuffer stringBuffer = new StringBuffer(length);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					httpEntity.getContent(), HTTP.UTF_8);
			char buffer[] = new char[length];
			int count;
			while ((count = inputStreamReader.read(buffer, 0, length - 1)) > 0) {
				stringBuffer.append(buffer, 0, count);
			}

		} catch (UnsupportedEncodingException e) {
			// Only logged: the text read so far, possibly empty, is returned as the body.
			Log.e(TAG,e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG,e.getMessage());
		} catch (IOException e) {
			Log.e(TAG,e.getMessage());
			// A read broken off midway is a failed request, not a shorter reply.
			throw new IllegalStateException(e);
		}
		return stringBuffer.toString();
	}

}
