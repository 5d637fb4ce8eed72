/*
 * Builds request URLs as BASE_URL + "/xml/" + method name + optional query string and fetches them
 * through getRequest, so each reply arrives with its first and last character removed. The string
 * variants return that text. getBoolean parses it as XML with a BooleanHandler and returns that
 * handler's result.
 */
package com.pelmezo.ktv.net;

import android.util.Log;

import com.pelmezo.ktv.parsehandler.BooleanHandler;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XmlWebData extends HttpDownLoader {
    private final String BASE_URL = Constant.BASE_URL;
    private final String EXTENSION = "/xml/";

    /**
     * 只有方法名的时候使用
     *
     * @param methodStr 方法名
     * @return 网页返回的字符串
     */
    public String getString(String methodStr) throws Exception {
        return getRequest(BASE_URL + EXTENSION + methodStr);
    }

    /**
     * 特定的方法名和参数集合
     *
     * @param methodStr 方法名
     * @param map       参数集合
     * @return 网页上返回的xml字符串
     */
    public String getString(String methodStr, Map<String, String> map) throws Exception {
        String paramStr = "";
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mapEntry = iterator.next();
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();
            // Keys are used as given. A null value becomes the literal text "null", because the
            // null is concatenated. Pairs follow the map's iteration order.
            paramStr += "&" + key + "=" + (value == null ? null : URLEncoder.encode(value, "UTF-8"));
        }
        Log.d("showMsg", "paramStr:" + paramStr);
        // substring(1) drops the leading "&". An empty map leaves paramStr empty, and substring(1)
        // then throws.
        methodStr += "?" + paramStr.substring(1);
        // The values are URL-encoded (UTF-8), so the "市" of a city name such as 北京市 is
        // dropped in its encoded form.
        methodStr = methodStr.replace(URLEncoder.encode("市", "UTF-8"), "");
        Log.d("showMsg", BASE_URL + EXTENSION + methodStr);
        return getRequest(BASE_URL + EXTENSION + methodStr);
    }

    /**
     * @param methodStr 方法名
     * @param params    调用方法传递的参数列表
     * @return 调用接口后的执行结果
     */
    public String getString(String methodStr, String params) throws Exception {
        // params is appended without encoding, so the caller passes an already-encoded query
        // without the leading "?".
        methodStr += "?" + params;
        Log.d("showMsg", "xmlwebData>>>>" + BASE_URL + EXTENSION + methodStr);
        return getRequest(BASE_URL + EXTENSION + methodStr);
    }

    /**
     * @param methodStr 方法名
     * @param params    调动方法传递的参数列表
     * @return 布尔类型的返回值
     * @throws Exception
     */
    public Boolean getBoolean(String methodStr, String params) throws Exception {
        BooleanHandler booleanhandler = new BooleanHandler();
        methodStr += "?" + params;
        Log.d("showMsg", "xmlwebData>>>>" + BASE_URL + EXTENSION + methodStr);
        String reply = getRequest(BASE_URL + EXTENSION + methodStr);
        // getBytes uses the platform default charset. A reply that is not well-formed XML makes
        // parse throw, and that exception reaches the caller.
        InputSource inputSource = new InputSource(new ByteArrayInputStream(reply.getBytes()));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(booleanhandler);
        reader.parse(inputSource);
        return booleanhandler.getBoolean();
    }
}
