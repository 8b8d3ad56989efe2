/*
 * Posts a local file as a raw binary request body over Apache HttpClient and reads the reply as
 * text, and also appends url-encoded query parameters to a url. postFile calls executePost, which
 * builds a fresh client per call through createHttpClient using the retry count and timeouts from
 * CloudUploader's shared TimeoutConfig. executePost hands back the response entity only on status
 * 200, and postFile then turns that entity into a string with readStream. Failures along this path
 * are logged and become a null return rather than an exception.
 */
package com.iqiyi.upload.net;

import android.text.TextUtils;

import com.iqiyi.cloud.upload.client.CloudUploader;
import com.iqiyi.cloud.upload.client.TimeoutConfig;
import com.iqiyi.upload.util.UploadLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;

public class HttpUtils {
    

    /**
     * Reads the whole stream as UTF-8 and puts a newline before every line, so lines "a" and "b"
     * give "\na\nb" and an empty stream gives an empty string; a read error gives null, and the
     * reader, whose close also closes the wrapped stream, is closed in every case.
     */
    public static String readStream(InputStream is) {
    	BufferedReader in = null;
        String result = "";
        StringBuffer sb = new StringBuffer("");
        try {
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append("\n");
                sb.append(line);
            }
            result = sb.toString();
            return result;
        } catch (Exception e) {
            UploadLogger.log(e.toString());
            return null;
        }finally{
        	if(in != null){
        		try{
        			in.close();
        		}catch(Exception e){
        			UploadLogger.log(e.toString());
        		}
        	}
        }
    }


    /**
     * Builds a new client on each call; a retry count, socket timeout or connect timeout of zero
     * or less leaves the client's default for that setting untouched.
     */
    private static HttpClient createHttpClient() {
        HttpClient hc = new DefaultHttpClient();

        TimeoutConfig timeoutConfig = CloudUploader.getTimeoutConfig();
        try {
            int retry = timeoutConfig.getRetryTimes();
            if (retry > 0) {
                ((AbstractHttpClient) hc).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retry, true));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 超时设置
        // 请求超时
        int timeout = timeoutConfig.getSoTimeOutTime();
        if (timeout > 0) {
            hc.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        }

        // 连接超时
        int connectionTimeout = timeoutConfig.getConnectTimeOutTime();
        if (connectionTimeout > 0) {
            hc.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
        }
        return hc;
    }

    /**
     * Returns null when the url is empty, the post fails, the status is not 200 or the body cannot
     * be read.
     */
    public static String postFile(String postUrl, File file) {
        HttpEntity entity = executePost(postUrl, file);
        if (null == entity) {
            return null;
        }
        try {
            return readStream(entity.getContent());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static HttpEntity executePost(String postUrl, File file) {
        UploadLogger.log("doPostUploadSmallFileSimple url = " + postUrl);

        if (TextUtils.isEmpty(postUrl)) {
            return null;
        }

        HttpPost httpPost = new HttpPost(postUrl);
        HttpClient httpClient = createHttpClient();
        try {
            // The whole file is sent as the request body with a binary content type, not wrapped
            // in a multipart form.
            FileEntity entity = new FileEntity(file, "binary/octet-stream");
            httpPost.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            UploadLogger.log("doPostUploadSmallFileSimple responseCode = " + responseCode);

            if (responseCode == 200) {
                return httpResponse.getEntity();
            }

        } catch (ClientProtocolException e) {
            UploadLogger.log("doPostUploadSmallFileSimple ClientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            UploadLogger.log("doPostUploadSmallFileSimple IOException");
            e.printStackTrace();
        } catch (Exception e) {
            UploadLogger.log("doPostUploadSmallFileSimple Exception");
            e.printStackTrace();
        }
        return null;
    }


    public static String appendParams(String url, List<NameValuePair> nvps) {
        if (nvps == null || nvps.size() == 0) {
            return url;
        }

        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String destUrl = url;

        if (!destUrl.endsWith("?")) {
            destUrl = url + "?";
        }
        destUrl = destUrl + URLEncodedUtils.format(nvps, "UTF-8");

        return destUrl;
    }
}
