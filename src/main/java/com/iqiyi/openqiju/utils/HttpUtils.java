/*
 * Builds request payloads: query strings appended to a URL for GET-style calls, and JSON bodies
 * that also carry fixed client type and version fields.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {


	private static final String PARAM_KEY_VERSION = "client_version";
	private static final String PARAM_KEY_TYPE= "client_type";
	/**
	 * Sent in every JSON body that appendParamsPost builds.
	 */
	private static final Integer PARAM_VALUE_TYPE = 1;
	private static final long PARAM_VALUE_VERSION = 1L;
	
	public static String appendParams(String url, @NonNull Bundle params) {

		if (!params.isEmpty() && !url.endsWith("?")) {
			url += "?";
		}

		// With no parameters the format call adds nothing, so the result is the URL plus "?".
		if (params.isEmpty()) {
			url += "?";
		}


		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			postParams.add(new BasicNameValuePair(key, params.getString(key)));
		}
		
		return url + URLEncodedUtils.format(postParams, "UTF-8");
	}

	public static String appendParamsPost(Context cxt, @NonNull Bundle params) {

		String postString = "";

		try {
			JSONObject jsonParams = new JSONObject();

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			for (String key : params.keySet()) {
				jsonParams.put(key, params.get(key));
			}
			
			// Written after the bundle entries, so these replace any same-named keys; a
			// JSONException leaves the empty string.
			jsonParams.put(PARAM_KEY_TYPE, PARAM_VALUE_TYPE);
			jsonParams.put(PARAM_KEY_VERSION, PARAM_VALUE_VERSION);
			
			postString = jsonParams.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}




		return postString;
	}
}
