/*
 * Sends a JSON body by HTTP POST and returns the response body as one string, turning every
 * failure into a checked HttpException. The request is streamed in chunks and encoded as UTF-8,
 * and the response lines are joined without their line breaks. If the server answered with a
 * status above 299, the exception carries that status and the server's message. Otherwise it
 * carries code -1 and the original failure's message. The reader, stream and connection are
 * released in the finally block whatever the outcome.
 */
package com.iqiyi.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonHttpClient {

    /**
     * Wraps the original cause and keeps the status code and message chosen in postJson.
     */
    public static class HttpException extends Exception {
        int statusCode;
        String message;

        public HttpException(Throwable cause, int code, String msg) {
            super(cause);
            statusCode = code;
            message = msg;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            return message;
        }
    }

    public static String postJson(String urlString, String requestJson) throws HttpException {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Chunked mode sends the body without knowing its length in advance, in chunks of 4096
            // bytes.
            conn.setChunkedStreamingMode(4096);

            // send request parameters
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(requestJson);
            writer.flush();
            writer.close();
            outputStream.close();

            // send and receive response data
            inputStream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
            return data.toString();
        } catch (Throwable t) {
            int code = -1;
            String msg = t.getMessage();
            try {
                // If the URL was invalid, conn is still null; the resulting exception is caught
                // below and the code stays -1. For a 404 reply, code becomes 404 and msg becomes
                // the server's reason phrase.
                if (conn.getResponseCode() > 299) {
                    code = conn.getResponseCode();
                    msg = conn.getResponseMessage();
                }
            } catch (Throwable t2) {
            }
            throw new HttpException(t, code, msg);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
