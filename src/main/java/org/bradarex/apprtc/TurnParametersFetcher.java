/*
 * Fetches ICE server settings over HTTP and hands them to a listener as AppRTCClient signaling
 * parameters. makeRequest delegates to makeRequestInternal, which calls requestTurnServers
 * synchronously on the caller's thread. It wraps the returned servers with the initiator flag and
 * fires the ready callback. An IOException or JSONException fires the error callback instead. The
 * URL and listener are fixed at construction, so one fetcher can be reused for repeated requests
 * to the same URL.
 */
package org.bradarex.apprtc;

import android.content.Context;

import com.iqiyi.hydra.utils.PPPrefUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Scanner;

import org.bradarex.apprtc.util.LogUtil;
import org.json.JSONException;
import org.webrtc.PeerConnection;

/**
 * Fetches the TURN server from a request URL and reports it as the set of
 * signaling parameters to use.
 */
public class TurnParametersFetcher {
  private static final String TAG = "VideoConf";
  /**
   * Used for both the connect and the read timeout; hitting either raises an IOException that ends
   * in the error callback.
   */
  private static final int TURN_HTTP_TIMEOUT_MS = 5000;
  private final String turnUrl;
  /**
   * Scheme prefixes put in front of the address read from the response body to form the TURN and
   * STUN URIs.
   */
  private static final String TURN_HEADER= "turn:";
  private static final String STUN_HEADER= "stun:";
  private final TurnParametersFetcherEvents events;

  public interface TurnParametersFetcherEvents {
    /**
     * Callback fired once the room's signaling parameters
     * SignalingParameters are extracted.
     */
    void onSignalingParametersReady(final AppRTCClient.SignalingParameters params);

    /**
     * Callback fired once the room's signaling parameters extraction has
     * failed.
     */
    void onSignalingParametersError(final String description);
  }

  public TurnParametersFetcher(String turnRequestUrl, TurnParametersFetcherEvents callback) {
    this.turnUrl = turnRequestUrl;
    this.events = callback;
  }


  /**
   * Blocks on network I/O through requestTurnServers, so callers must invoke it off the main
   * thread; the callback fires on that same thread before this returns.
   */
  public void makeRequest(Context appContext, boolean initiator) {
    LogUtil.LogD(TAG,"Connecting to turn: " + turnUrl);
    makeRequestInternal(appContext, turnUrl, initiator);
  }

  // Fetches |url| and fires off |events|.
  private void makeRequestInternal(Context appContext, String url, boolean initiator) {
    try {
      LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
      boolean rc = false;

      if (!rc) {
        LinkedList<PeerConnection.IceServer> turnParameters = requestTurnServers(appContext, url);
        for (PeerConnection.IceServer turnParameter : turnParameters) {
          LogUtil.LogD(TAG, "TurnServer: " + turnParameter.uri);
          iceServers.add(turnParameter);
        }
      }

      // Servers are passed on in the order requestTurnServers returned them, TURN entry first,
      // then STUN.
      AppRTCClient.SignalingParameters params = new AppRTCClient.SignalingParameters(
              iceServers, initiator, null);
      events.onSignalingParametersReady(params);
    } catch (JSONException e) {
      // Both failure kinds go to the error callback with the exception text, and the ready
      // callback is skipped for this request.
      e.printStackTrace();
      events.onSignalingParametersError("Room JSON parsing error: " + e.toString());
    } catch (IOException e) {
      e.printStackTrace();
      events.onSignalingParametersError("Room IO error: " + e.toString());
    }
  }

  // Requests & returns a TURN ICE Server based on a request URL.  Must be run
  // off the main thread!
  private LinkedList<PeerConnection.IceServer> requestTurnServers(Context appContext, String url)
      throws IOException, JSONException {
    LinkedList<PeerConnection.IceServer> turnServers = new LinkedList<>();
    LogUtil.LogD(TAG, "Request TURN from: " + url);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TURN_HTTP_TIMEOUT_MS);
    connection.setReadTimeout(TURN_HTTP_TIMEOUT_MS);
    // getResponseCode performs the request; any status other than 200, even another 2xx code, is
    // treated as failure.
    int responseCode = connection.getResponseCode();
    if (responseCode != 200) {
      throw new IOException("Non-200 response when requesting TURN server from " + url + " : "
              + connection.getHeaderField(null));
    }
    String turnUri = "";
    BufferedReader in =
            new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    String lineString;
    // Lines are joined with no separator, so a body of "host:3478" plus a trailing newline yields
    // "host:3478", while a multi-line body would run together into one string.
    while ((lineString = in.readLine()) != null) {
      turnUri += lineString;
    }
    connection.disconnect();
    LogUtil.LogD(TAG, "TURN response: " + turnUri);
    turnServers.add(new PeerConnection.IceServer(TURN_HEADER + turnUri, PPPrefUtils.getHydraUid(appContext), PPPrefUtils.getHydraToken(appContext)));
    turnServers.add(new PeerConnection.IceServer(STUN_HEADER +turnUri));
    return turnServers;
  }


  private LinkedList<PeerConnection.IceServer> SolidTurnServer(Context appContext) {
    LinkedList<PeerConnection.IceServer> turnServers = new LinkedList<>();
    LogUtil.LogD(TAG, "Request Solid TURN Server");
    turnServers.add(new PeerConnection.IceServer(STUN_HEADER + "turn.videoconf.example"));
    turnServers.add(new PeerConnection.IceServer(TURN_HEADER + "turn.videoconf.example", PPPrefUtils.getHydraUid(appContext), PPPrefUtils.getHydraToken(appContext)));
    return turnServers;
  }

  // Return the contents of an InputStream as a String.
  private static String drainStream(InputStream in) {
    Scanner s = new Scanner(in).useDelimiter("\\A");
    return s.hasNext() ? s.next() : "";
  }
}
