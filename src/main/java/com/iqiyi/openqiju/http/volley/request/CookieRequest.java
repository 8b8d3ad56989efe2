/*
 * POSTs a request, parses the reply body as a JSON object, and copies the server's Set-Cookie
 * header into both the public cookieFromResponse field and a "Cookie" key of the delivered object.
 * Outgoing headers come from one map reused across getHeaders calls: an empty User-agent is always
 * set, and setSendCookie adds a Cookie entry that must be in place before the request is
 * performed.
 */
package com.iqiyi.openqiju.http.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.iqiyi.openqiju.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mMap;

    public CookieRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject jsonObject;

        try {
            Map<String, String> responseHeaders =
                    response.headers;
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(responseHeaders));
            LogUtil.logWarn("LOG","get headers in parseNetworkResponse " + response.headers.keySet().toString());
            String setCookie = responseHeaders.get("Set-Cookie");
            // Joins multi-line cookie values, so "a=1\nb=2" becomes "a=1;b=2". The field is null
            // when the reply has no Set-Cookie header.
            cookieFromResponse = setCookie != null ? setCookie.replace("\n",";") : null;
            LogUtil.logWarn("LOG","cookie from server received");
            jsonObject = new JSONObject(jsonString);
            // org.json's put with a null value removes the key, so a reply without Set-Cookie
            // yields an object with no "Cookie" key.
            jsonObject.put("Cookie",cookieFromResponse);
            LogUtil.logWarn("LOG","jsonObject " + jsonString);

            return Response.success(jsonObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }

    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }


    /**
     * Sized for one entry but holds up to two, User-agent and Cookie; the map grows as needed.
     */
    private Map<String, String> sendHeader = new HashMap<String, String>(1);

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        sendHeader.put("User-agent", "");
        return sendHeader;
    }

    public String cookieFromResponse;

    public void setSendCookie(String cookie) {
        sendHeader.put("Cookie", cookie);
    }

}
