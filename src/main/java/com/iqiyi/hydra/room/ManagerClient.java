/*
 * Sends a signed HTTP request to the conference manager and returns the response body. The
 * constructor fixes the base URL and the credentials. Each send call builds a fresh timestamp and
 * random nonce and signs them, together with the non-empty user ID and service type, using
 * HMAC-SHA1 keyed by the private key. It then puts those parts and the signature in an
 * Authorization header. A 200 reply is read as text, and every other outcome reaches the caller as
 * an IOException.
 */
package com.iqiyi.hydra.room;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ManagerClient {
    private String url;
    private String serviceType;
    private String userID;
    private String privateKey;
    private String result;

    public ManagerClient(String url, String serviceType, String userID, String privattKey) {
        this.url = url;
        this.serviceType = serviceType;
        this.userID = userID;
        this.privateKey = privattKey;
        this.result = "";
    }

    /**
     * Base64-encodes the bytes on one line, without the line breaks that the default Base64 flags
     * would insert.
     */
    public static String encode(byte[] data) {
        return new String(Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /**
     * Returns the Base64 HMAC-SHA1 of the string, with both key and message turned to bytes in the
     * platform default charset; any failure is printed and then thrown again to the caller.
     */
    private String calculateSignature(String stringToSign, String privateKey) throws Exception{
        try {
            System.out.print("String will by signature:  " + stringToSign);
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(privateKey.getBytes(),"HmacSHA1");
            mac.init(secret);

            byte[] digest = mac.doFinal(stringToSign.getBytes());

            String Final_String = Base64.encodeToString(digest, Base64.NO_WRAP);

            return Final_String;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String send(String method, JSONObject bodyJson, String resource) throws IOException {
        String result = "";

        try {
            StringBuilder returnString = new StringBuilder("MAuth realm=http://marte3.dit.upm.es,mauth_signature_method=HMAC_SHA1");
            String timestamp = String.valueOf(System.currentTimeMillis());
            SecureRandom randomGenerator = new SecureRandom();
            // The nonce is a random number from 0 to 9998.
            String cnouce = String.valueOf(randomGenerator.nextInt(9999));
            // The signed text is built in a fixed order that the server has to reproduce: time
            // 1000, nonce 42, user u and service s give "1000,42,u,s". An empty user ID or service
            // type is left out of both the signed text and the header.
            String stringToSign = timestamp + "," + cnouce;

            if (!"".equals(userID)) {
                returnString.append(",mauth_username=").append(userID);
                stringToSign += "," + userID;
            }
            if (!"".equals(serviceType)) {
                returnString.append(",mauth_serviceType=").append(serviceType);
                stringToSign += "," + serviceType;
            }

            String signature = calculateSignature(stringToSign, privateKey);

            // Timestamp and nonce are sent in the clear so the server can rebuild the signed text.
            returnString.append(",mauth_timestamp=").append(timestamp);
            returnString.append(",mauth_cnonce=").append(cnouce);
            returnString.append(",mauth_signature=").append(signature);

            // The resource is appended to the base URL as is, so the base must already end with
            // the separator the resource expects.
            String url2 = this.url + resource;
            URL url = new URL(url2);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", returnString.toString());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("WWW-Authenticate", "Authorization");

            if(method.equals("POST")){
                conn.setDoOutput(true);
                conn.setUseCaches(false);
            }
            conn.setConnectTimeout(3000);
            conn.setRequestMethod(method);

            // Only a non-null body opens the connection early and writes the JSON; a GET with no
            // body connects when the response code is requested.
            if (bodyJson != null) {
                conn.connect();

                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes(bodyJson.toString());
                printout.flush();
                printout.close();

            }

            int HttpResult = conn.getResponseCode();
            switch (HttpResult) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String lineString;
                    // Lines are joined without their line breaks.
                    while ((lineString = br.readLine()) != null) {
                        result += lineString;
                    }
                    br.close();
                    conn.disconnect();
                    return result;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new IOException("Unauthorized operation, code: " + HttpURLConnection.HTTP_FORBIDDEN + ".");
                default:
                    throw new IOException("Connection Error." + "Response code:" + conn.getResponseCode() + ", body: " + conn.getResponseMessage());
            }

        } catch (ConnectException ce) {
            throw new IOException(ce.getMessage());
        } catch (Exception e) {
            // Every other failure, including the IOExceptions thrown by the switch above, is
            // rewrapped as an IOException that keeps only the message.
            throw new IOException(e.getMessage());
        }
    }
}
