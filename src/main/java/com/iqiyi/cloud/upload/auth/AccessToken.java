/*
 * Holds an access token string with refresh token and expiry fields. Only the token has a setter
 * and getter, and toString prints all three fields.
 */
package com.iqiyi.cloud.upload.auth;

import java.io.Serializable;

public class AccessToken implements Serializable{


	private String token = "";
	private String refreshToken = "";
	private long expiresTime = 0;//过期时间

	public AccessToken()
	{
		token = "";
		refreshToken = "";
		expiresTime = 0;
	}

	public void setToken(String token){
		this.token = token;
	}

	public String getToken(){
		return token;
	}

	public String toString()
	{
		String str = "token: " + token + " refreshToken: " +  refreshToken + " expiresTime: " + expiresTime;
		return str;
	}

}
