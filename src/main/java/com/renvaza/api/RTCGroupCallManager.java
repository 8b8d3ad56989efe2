/*
 * Runs one multi-party video call: it exchanges JSON "groupChat" signaling over the signal
 * channel, joins and leaves a conference room, publishes the front camera, and shows the mixed or
 * screen-share streams the room offers. The public entry points (invite, accept, join) check the
 * network type and may ask the listener before allowing mobile data. They then send signaling and
 * call joinRoom, which queues MSG_LOGIN for RoomHandler on a dedicated HandlerThread, where all
 * room SDK calls run. A successful subscribe triggers a single publish, and a successful publish
 * reports onRoomConnected and starts a once-per-second stats timer. mConnectStatus (DISCONNECTED,
 * CONNECTING, CONNECTED) gates joining, and onServerDisconnected uses it together with the
 * user-leave, server-reconnect and wait-for-network flags to decide whether and how to rejoin.
 * Callers must set the ids and call configureRenders before joining; most listener events are
 * posted to the UI thread.
 */
package com.renvaza.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.LocalCameraStreamParameters;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenSurfaceRenderer;
import com.intel.webrtc.conference.ConferenceClient;
import com.intel.webrtc.conference.ConferenceClientConfiguration;
import com.intel.webrtc.conference.PublishOptions;
import com.intel.webrtc.conference.RemoteMixedStream;
import com.intel.webrtc.conference.Room;
import com.intel.webrtc.conference.SubscribeOptions;
import com.intel.webrtc.conference.User;
import com.iqiyi.hydra.room.Utils;
import com.iqiyi.hydra.utils.NetTypeUtils;
import com.iqiyi.openqiju.R;
import com.renvaza.common.HydraSessionStore;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.sip.SipStatusManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnection;

import static com.renvaza.core.log.Logger2.logDebug;
import static com.renvaza.core.log.Logger2.logError;
import static com.renvaza.core.log.Logger2.logInfo;
import static com.renvaza.core.log.Logger2.logWarn;

/**
 * Registered as the conference client's observer in the constructor. Observer callbacks either
 * queue work for the room thread or post UI work with runOnUiThread.
 */
public class RTCGroupCallManager extends RTCBaseManager implements ConferenceClient.ConferenceClientObserver {

  private final static String TAG = "VideoConf";
  /**
   * Created once in the constructor and never replaced, so one client serves every join and rejoin
   * made by this manager.
   */
  private ConferenceClient mRoom;
  /**
   * Message codes for RoomHandler. Each code selects one room operation, and the handler runs it
   * on roomThread so these SDK calls happen one at a time, in the order they were queued.
   */
  private final static int MSG_ROOM_DISCONNECTED = 98;
  private final static int MSG_PUBLISH = 99;
  private final static int MSG_LOGIN = 100;
  private final static int MSG_SUBSCRIBE = 101;
  private final static int MSG_UNSUBSCRIBE = 102;
  private final static int MSG_UNPUBLISH = 103;
  /**
   * Started in the constructor and quit in destroy. Every message sent to roomHandler runs on this
   * thread.
   */
  private HandlerThread roomThread;
  private RoomHandler roomHandler;
  /**
   * Set only by MSG_PUBLISH and cleared when a publish fails or an unpublish succeeds. The enable,
   * disable and switch methods do nothing while it is null.
   */
  private LocalCameraStream localStream;

  /**
   * The remote stream most recently made current by a subscribe. getStats queries it for downlink
   * stats, and onServerDisconnected clears it.
   */
  private RemoteStream currentRemoteStream;
  /**
   * All three renderers come from configureRenders. The local one shows the camera preview, the
   * remote one shows mixed streams, and the screen one shows screen-share streams.
   */
  private WoogeenSurfaceRenderer localStreamRenderer;
  private WoogeenSurfaceRenderer remoteStreamRenderer;
  private WoogeenSurfaceRenderer remoteScreenRenderer;
  private String logRootdir;
  private RTCGroupCallManager.Listener listener;
  private AppRTCAudioManager audioManager = null;
  /**
   * One EGL context is shared by the three renderers and by ClientContext for hardware video
   * acceleration.
   */
  private EglBase rootEglBase ;
  private String mRoomId;
  private String mMyId;
  private String mCreatorId;
  private String mGroupId;
  /**
   * Stays null until setCallId sets it or generateCallId fills it from a room id. Outgoing
   * groupChat messages carry it as "callId".
   */
  private String mCallId = null;
  private Map<String, String> extraInfo;
  /**
   * Only joinRoom moves the status from DISCONNECTED to CONNECTING, and only a successful join
   * callback sets CONNECTED. Leave success, server disconnect and stream connect failure set it
   * back to DISCONNECTED.
   */
  private RTCGroupCallManager.ConnectStatus mConnectStatus = RTCGroupCallManager.ConnectStatus.DISCONNECTED;
  /**
   * Written by leaveRoom. When it is true, onServerDisconnected does not try to reconnect.
   */
  private boolean mIsUserDisconnect = false;
  /**
   * Set after a server disconnect that did not end in a rejoin. The network listener rejoins on
   * the next connected event while this flag is set.
   */
  private boolean mWaitNetRecover = false;
  private boolean mAcceptMobileNet = false;
  private boolean mHasJoinRoom = false;
  /**
   * Once a screen stream is subscribed this becomes true and stays true unless setShareScreenMode
   * changes it. It decides which renderer the previous stream is detached from.
   */
  private boolean mShareScreenMode = false;
  /**
   * Ensures only one publish per connection. It is reset when a leave succeeds or the server
   * disconnects.
   */
  private boolean mHasStartSelfVideo = false;
  private String mSessionId;
  /**
   * Marks a server-requested leave-then-rejoin. onServerDisconnected consumes it by calling
   * joinRoom instead of running the network checks.
   */
  private boolean mServerReconnectRequest = false;

  /**
   * The last uplink and downlink stats received by getStats. They are stored only while a listener
   * is registered.
   */
  ConnectionStats uplinkStats;
  ConnectionStats downlinkStats;
  /**
   * Set on the first join only. Zero means no join has happened yet.
   */
  private long callStartedTimeMs = 0;
  /**
   * A new Timer is created by each joinRoom and cancelled on disconnect, on destroy, or when stats
   * are disabled.
   */
  private Timer statsTimer;


  /**
   * Passed to onGroupCallUsingMobileData so the listener can tell which action raised the
   * mobile-data question: invite, accept, a network-change rejoin, or join.
   */
  public static final int GROUP_CALL_INVITE = 101;
  public static final int GROUP_CALL_ACCEPT = 102;
  public static final int GROUP_CALL_NETCHANGE = 103;
  public static final int GROUP_CALL_JOIN = 104;

  /**
   * The state that joinRoom and onServerDisconnected use to avoid joining twice or tearing down a
   * login that is still in progress.
   */
  private enum ConnectStatus {
    DISCONNECTED, CONNECTING, CONNECTED
  }

  /**
   * Most of these callbacks are posted to the UI thread. The mobile-data prompt and the "NETWORK
   * ERROR" onError are called on the thread of the public method that raised them.
   */
  public interface Listener {

     void onGroupCallAccepted(String tid);

     void onGroupCallRejected(String tid);

     /**
      * The listener must answer through the callback. onAccept continues the pending action and
      * onDeny abandons it, and both store the mobile-data choice.
      */
     void onGroupCallUsingMobileData(int callType, UserCallback callback);

     void onRoomConnected();

     void onGroupCallUserJoined(String tid);

     void onGroupCallUserLeft(String tid);

     void onError(String errorMsg);

     void onBusy(String tid);

     void onGotSessionId(String sessionId);

     /**
      * isLocal is true for uplink stats of the published camera stream and false for downlink
      * stats of the current remote stream.
      */
     void onConnectionStatus(ConnectionStats connectionStats, boolean isLocal);

     void onRemoteHandle();

     /**
      * Raised when the room's user list has exactly one entry.
      */
     void onRoomEmpty();
  }

  /**
   * Builds the ICE server list (one STUN server and one TURN server that takes the stored hydra
   * uid and token, with an empty token by default), creates the conference client, and starts the
   * room thread and the audio manager. It also marks SIP as GROUPBUSY, so the busy status applies
   * as soon as the manager exists, before any join.
   */
  public RTCGroupCallManager(Context context, RtcSignalChannel channel) {
    super(context, channel);
    ConferenceClientConfiguration config = new ConferenceClientConfiguration();

    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    iceServers.add(new PeerConnection.IceServer("stun:turn.videochat.example"));
    iceServers.add(new PeerConnection.IceServer("turn:turn.videochat.example",
            HydraSessionStore.getHydraUid(context), PreferenceUtils.getString(context, "hydraToken", "")));

    // If the ICE servers are rejected, the error is only printed and the client is still built
    // from the config.
    try {
      config.setIceServers(iceServers);
    } catch (WoogeenException e) {
      e.printStackTrace();
    }

    mRoom = new ConferenceClient(config);
    mRoom.addObserver(this);
    // The thread must be started before getLooper, or there is no looper for RoomHandler to bind
    // to.
    roomThread = new HandlerThread("Room Thread");
    roomThread.start();
    roomHandler = new RTCGroupCallManager.RoomHandler(roomThread.getLooper());

    // The runnable passed to the audio manager is empty, so audio device changes trigger no action
    // here.
    audioManager = AppRTCAudioManager.create(context, false, new Runnable() {
      @Override
      public void run() {
      }
    });
    audioManager.init();
    SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.GROUPBUSY);
  }

  /**
   * Holds a single listener. Registering again replaces it, and after unregisterListener every
   * event is dropped.
   */
  public void registerListener(Listener listener) {
    this.listener = listener;
  }

  public void unregisterListener() {
    this.listener = null;
  }

  /**
   * Turns off both local video and audio. enterForeground turns both back on regardless of their
   * earlier state.
   */
  @Override
  public void enterBackground() {
    if (localStream != null) {
      localStream.disableVideo();
      localStream.disableAudio();
    }
  }

  /**
   * Clears the preview surface as well, so the last camera frame does not stay on screen.
   * localStreamRenderer is non-null here because publishing attaches the stream to it.
   */
  public void stopVideo() {
    if (localStream != null) {
      localStream.disableVideo();
      localStreamRenderer.cleanFrame();
    }
  }

  public void startVideo() {
    if (localStream != null) {
      localStream.enableVideo();
    }
  }

  public void stopAudio() {
    if (localStream != null) {
      localStream.disableAudio();
    }
  }

  public void startAudio() {
    if (localStream != null) {
      localStream.enableAudio();
    }
  }

  /**
   * The camera switch runs asynchronously, and its result is only logged.
   */
  public void switchCamera() {
    if (localStream != null) {
      localStream.switchCamera(new ActionCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean aBoolean) {
          logDebug(TAG, "switchCamera: " + aBoolean);
        }

        @Override
        public void onFailure(WoogeenException e) {
          logDebug(TAG, "Fail to switchCamera ");
          e.printStackTrace();
        }
      });
    }
  }

  @Override
  public void enterForeground() {
    if (localStream != null) {
      localStream.enableVideo();
      localStream.enableAudio();
    }
  }


  @Override
  public void destroy() {
    // The room's late callbacks (its disconnect after the leave) would find the renderers
    // released below.
    mRoom.removeObserver(this);

    // Stopping the timer first prevents getStats from running while the renderers and streams
    // below are being torn down.
    if (statsTimer != null) {
      statsTimer.cancel();
    }


    if (localStreamRenderer != null) {
      logDebug(TAG, "localStreamRenderer.release ");
      localStreamRenderer.release();
      localStreamRenderer = null;
    }

    if (remoteStreamRenderer != null) {
      logDebug(TAG, "remoteStreamRenderer.release ");
      remoteStreamRenderer.release();
      remoteStreamRenderer = null;
    }

    if (rootEglBase != null) {

      rootEglBase = null;
    }

    if (roomThread != null) {
      // quitSafely lets messages already in the queue, such as a pending leave or unpublish, run
      // before the thread ends.
      roomThread.quitSafely();
      roomThread = null;
    }

    if (audioManager != null) {
      audioManager.close();
      audioManager = null;
    }
    // The base class is torn down last, after the room thread and the audio manager have been
    // released.
    super.destroy();
  }

  /**
   * args[0] is the sub-event name and args[1] the peer. Only "remotehandle" is acted on, by
   * forwarding it to the listener on the UI thread.
   */
  @Override
  protected EventEmitter.Listener getEventListener() {
    return new EventEmitter.Listener() {
      public void call(final Object... args) {
        runOnUiThread(new Runnable() {
          public void run() {
            String subEvent = (String) args[0];
            String eventPeer = (String) args[1];
            logDebug(TAG, "Got a sip event : " + subEvent + ", from : " + eventPeer);

            if (subEvent.equals("remotehandle")) {
              if (RTCGroupCallManager.this.listener != null) {
                listener.onRemoteHandle();
              }
            }
          }
        });
      }
    };
  }

  /**
   * args[0] is a Boolean for local connectivity. The rejoin is attempted only when the wait flag
   * is set, the status is DISCONNECTED and a listener exists. The wait flag is cleared on any
   * connected event while waiting, whether or not a rejoin was tried.
   */
  @Override
  protected EventEmitter.Listener getNetworkStatusListener() {
    return new EventEmitter.Listener() {
      public void call(final Object... args) {
        runOnUiThread(new Runnable() {
          public void run() {
            boolean blocalNetConnected = (Boolean) args[0];
            logDebug(TAG, "onReceiveNetChanged " + blocalNetConnected);

            if (blocalNetConnected && mWaitNetRecover) {
              if (mConnectStatus == RTCGroupCallManager.ConnectStatus.DISCONNECTED
                      && listener != null) {
                networkCheckBeforeConnect();
              }

              mWaitNetRecover = false;
            }
          }
        });
      }
    };
  }

  /**
   * args[0] is the sender id and args[1] a JSON text with a "type". Only "reconnRoom" and
   * "groupChat" are handled; other types and messages without a type are ignored.
   */
  @Override
  protected EventEmitter.Listener getMessageListener() {
    return new EventEmitter.Listener() {
      public void call(final Object... args) {
        runOnUiThread(new Runnable() {
          public void run() {

            String peerId;
            String msg;


            try {
              peerId = (String) args[0];
              msg = (String) args[1];
              JSONObject jMsg = new JSONObject(msg);
              String type = jMsg.optString("type");

              if (TextUtils.isEmpty(type)) {
                return;
              }

              if (type.equals("reconnRoom")) {
                String uid = jMsg.optString("uid");
                String roomID = jMsg.optString("roomID");
                String role = jMsg.optString("role");
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(roomID)) {
                  return;
                }

                // mMyId must be set through setMyId before such a message arrives. A reconnRoom
                // addressed to another uid is ignored.
                if (mMyId.equals(uid)) {
                  if (mServerReconnectRequest) {
                    logInfo(TAG, "server reconnect request already run");
                  } else if (mConnectStatus != RTCGroupCallManager.ConnectStatus.DISCONNECTED) {
                    mServerReconnectRequest = true;
                    logInfo(TAG, "server reconnect request start : leave->rejoin");
                    leaveRoom(false);
                  } else {
                    logInfo(TAG, "server reconnect request start : rejoin");
                    // Already disconnected, so it rejoins the room named in the message at once.
                    // generateCallId keeps an existing call id and only fills one in when none is
                    // set.
                    mRoomId = roomID;
                    generateCallId(mRoomId);
                    joinRoom();
                  }
                }
              } else if (type.equals("groupChat")) {
                // Maps the peer's reply to a listener event. Other statuses, such as the "bye",
                // "join" and "inviteMessage" this class sends, are ignored here.
                String status = jMsg.optString("status");
                if (TextUtils.isEmpty(status)) {
                  return;
                }

                switch (status) {
                  case "busy":
                    if (listener != null) {
                      listener.onBusy(peerId);
                    }
                    break;
                  case "deny":
                    if (listener != null) {
                      listener.onGroupCallRejected(peerId);
                    }
                    break;
                  case "accept":
                    if (listener != null) {
                      listener.onGroupCallAccepted(peerId);
                    }
                    break;
                  default:
                    break;
                }

              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }
    };
  }

  public void setRoomId(String roomId) {
    mRoomId = roomId;
  }

  /**
   * Unlike generateCallId, this always overwrites the call id and passes it to the channel as the
   * session id.
   */
  public void setCallId(String callId) {
    mCallId = callId;
    channel.applySessionId(this.mCallId);
    logDebug(TAG, "set call-id: " + mCallId);
  }

  public void setGroupId(String groupId) {
    mGroupId = groupId;
  }

  public void setCreatorId(String creatorId) {
    mCreatorId = creatorId;
  }

  public void setMyId(String myId) {
    mMyId = myId;
  }

  public void setLogDir(String logRootdir) {
    this.logRootdir = logRootdir;
  }

  public void setShareScreenMode(boolean shareScreen) {
    mShareScreenMode = shareScreen;
    logDebug(TAG, "onStreamAdded mShareScreenMode : " + mShareScreenMode);
  }

  /**
   * Read later by inviteUsersforChat, so changes made to the map before an invite are included in
   * it.
   */
  public void setExtras(Map<String, String> extras) {
    extraInfo = extras;
  }

  /**
   * mMyId, mCreatorId, mGroupId and logRootdir should be set first, because they form the path and
   * the file name. For example, a group id "g7@host" contributes "g7".
   */
  public void configureLogger() {
    SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
    String timestamp = sdfName.format(new Date());
    // Logs go under external storage, in <logRootdir>/hydra_log; missing folders are created.
    // mGroupId must be set, and only the part before any "@" goes into the file name.
    String rootDir =
            Environment.getExternalStorageDirectory().toString() + File.separator + logRootdir
                    + File.separator + "hydra_log";
    String fileName = rootDir + File.separator + "GV_" + mMyId + "_" + mCreatorId + "_"
            + mGroupId.split("@")[0] + "_" + timestamp + ".txt";
    if (!new File(rootDir).exists()) {
      new File(rootDir).mkdirs();
    }
    // From here on, log calls with the "VideoConf" tag at DEBUG level and above are written to the
    // file built above.
    Logger2.log(fileName, "VideoConf", Logger2.LogLevel.DEBUG);

    // Registers native WebRTC logging alongside the Java logger.
    Logging.nativeLogRegister();

    logDebug(TAG, "Start group video call log : <" + mCreatorId + "> in group <" + mGroupId.split("@")[0] +  "> create.");
    logDebug(TAG, "Sip Stack Info : "+channel.getSipStackInfo());
  }

  /**
   * Must run before any join, because publishing and subscribing attach streams to these renderers
   * and ClientContext needs the EGL context. The local preview is drawn as a media overlay so it
   * stays above the remote surfaces.
   */
  public void configureRenders(WoogeenSurfaceRenderer localRenderer,
          WoogeenSurfaceRenderer remoteRenderer, WoogeenSurfaceRenderer screenRenderer) {
    localStreamRenderer = localRenderer;
    remoteStreamRenderer = remoteRenderer;
    remoteScreenRenderer = screenRenderer;
    rootEglBase = EglBase.create();
    ClientContext.setApplicationContext(context, rootEglBase.getEglBaseContext());
    ClientContext.setVideoHardwareAccelerationOptions(rootEglBase.getEglBaseContext());
    localStreamRenderer.init(rootEglBase.getEglBaseContext(), null);
    remoteStreamRenderer.init(rootEglBase.getEglBaseContext(), null);
    remoteScreenRenderer.init(rootEglBase.getEglBaseContext(), null);
    localStreamRenderer.setZOrderMediaOverlay(true);
  }

  /**
   * Runs on roomThread. Each case starts one asynchronous room call; results that touch the UI or
   * the listener are posted with runOnUiThread.
   */
  class RoomHandler extends Handler {

    public RoomHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case MSG_LOGIN:
          // The room token is built from mRoomId and the base userId. If it is null, an error is
          // reported and the status stays CONNECTING.
          String encodeToken = Utils.getRoomToken(context, mRoomId, userId, true);
          if (encodeToken == null) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                logError(TAG, "Error : fail to create token");
                if (listener != null) {
                  listener.onError("ROOM SETUP ERROR");
                }
              }
            });
            return;
          }

          // Joining only changes the status. Publishing waits until the first remote stream is
          // subscribed (see startSelfVideo).
          mRoom.join(encodeToken, new ActionCallback<User>() {
            @Override
            public void onSuccess(User myself) {
              logDebug(TAG, "My channel Id: " + myself.getId());
              mConnectStatus = ConnectStatus.CONNECTED;
            }

            @Override
            public void onFailure(WoogeenException e) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  logError(TAG, "Error : fail to join room");
                  if (listener != null) {
                    listener.onError("ROOM SETUP ERROR");
                  }
                }
              });
            }
          });

          break;

        // A successful leave resets the status and the publish guard on the UI thread.
        // Reconnection decisions are left to onServerDisconnected.
        case MSG_ROOM_DISCONNECTED:
          mRoom.leave(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mConnectStatus = RTCGroupCallManager.ConnectStatus.DISCONNECTED;
                  mHasStartSelfVideo = false;
                }
              });
            }

            @Override
            public void onFailure(WoogeenException e) {
              e.printStackTrace();
            }
          });
          break;

        // Opens the front camera with audio and video at the resolution stored in preferences
        // (320x240 by default). The stream is attached to the preview before it is published.
        case MSG_PUBLISH:

          try {
            LocalCameraStreamParameters msp = new LocalCameraStreamParameters(true, true);
            msp.setCamera(LocalCameraStreamParameters.CameraType.FRONT);
            int width=PreferenceUtils.getInt(context, "groupEncoderWidth", 320);
            int height=PreferenceUtils.getInt(context, "groupEncoderHeight", 240);
            logDebug(TAG, "MSG_PUBLISH width = "+width+" height = "+height);
            msp.setResolution(width, height);
            localStream = new LocalCameraStream(msp);
            localStream.attach(localStreamRenderer);
            PublishOptions option = new PublishOptions();
            // Bandwidth caps for the published stream, passed to PublishOptions as 300 for video
            // and 50 for audio.
            option.setMaximumVideoBandwidth(300);
            option.setMaximumAudioBandwidth(50);
            // Only the exact string "H264" selects H264; any other stored value selects VP8. The
            // hardware-enable preference (default -1) is handed to the matching encoder switch.
            String encoderCodec = PreferenceUtils.getString(context, "groupEncoderCodecName", "H264");
            if ( encoderCodec.equals("H264")) {
              option.setVideoCodec(MediaCodec.VideoCodec.H264);
              MediaCodecVideoEncoder.setEnableHwH264(PreferenceUtils.getInt(context, "groupEncoderHWEnable", -1));
            } else {
              option.setVideoCodec(MediaCodec.VideoCodec.VP8);
              MediaCodecVideoEncoder.setEnableHwVP8(PreferenceUtils.getInt(context, "groupEncoderHWEnable", -1));
            }
            mRoom.publish(localStream, option, new ActionCallback<Void>() {
              @Override
              public void onSuccess(Void result) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (listener != null) {
                      listener.onRoomConnected();
                    }
                    enableStatsEvents(true, 1000);
                  }
                });
              }

              // Closes the stream and clears the preview. mHasStartSelfVideo stays true, so no new
              // publish is tried until a leave or disconnect resets it.
              @Override
              public void onFailure(WoogeenException e) {
                if (localStream != null) {
                  localStream.close();
                  localStreamRenderer.cleanFrame();
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                  });
                  localStream = null;
                }
                e.printStackTrace();
              }
            });
          } catch (Exception e) {
            if (localStream != null) {
              localStream.close();
              localStreamRenderer.cleanFrame();
              runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
              });
              localStream = null;
            }
            e.printStackTrace();
          }
          break;

        // The codec choice follows the same rule as publishing, using the decoder preferences.
        case MSG_SUBSCRIBE:
          SubscribeOptions option = new SubscribeOptions();

          String decoderCodec = PreferenceUtils.getString(context, "groupDecoderCodecName", "H264");

          if ( decoderCodec.equals("H264")) {
            option.setVideoCodec(MediaCodec.VideoCodec.H264);
            MediaCodecVideoDecoder.setEnableHwH264(PreferenceUtils.getInt(context, "groupDecoderHWEnable", -1));
          } else{
            option.setVideoCodec(MediaCodec.VideoCodec.VP8);
            MediaCodecVideoDecoder.setEnableHwVP8(PreferenceUtils.getInt(context, "groupDecoderHWEnable", -1));
          }

          RemoteStream remoteStream = (RemoteStream) msg.obj;
          {
            int width=PreferenceUtils.getInt(context, "groupDecoderWidth", 720);
            int height=PreferenceUtils.getInt(context, "groupDecoderHeight", 720);

            logDebug(TAG, "MSG_SUBSCRIBE width = "+width+" height = "+height);
            // Mixed streams are subscribed at the first resolution the server offers
            if (remoteStream instanceof RemoteMixedStream) {
              List<Hashtable<String, Integer>> resolutions =
                      ((RemoteMixedStream)remoteStream).getSupportedResolutions();
              // When the server offers no resolutions, the options keep their default resolution.
              if (resolutions.size()!=0) {
                option.setResolution(resolutions.get(0).get("width"), resolutions.get(0).get("height"));
              }
            }
          }

          // Each successful subscribe asks startSelfVideo to publish; the guard there limits this
          // to one publish per connection.
          mRoom.subscribe(remoteStream, option, new ActionCallback<RemoteStream>() {
            @Override
            public void onSuccess(RemoteStream remoteStream) {
              logDebug(TAG, "onStreamSubscribed");


              try {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    logDebug(TAG, "Subscribed stream: " + remoteStream.getId());
                    startSelfVideo();
                  }
                });

                // A stream whose id matches our own published stream is not shown.
                if (localStream == null || !remoteStream.getId().equals(localStream.getId())) {
                  // A mixed stream always goes to the remote renderer. It becomes the current
                  // stream only outside share mode, so in share mode stats keep following the
                  // screen stream.
                  if (remoteStream instanceof RemoteMixedStream) {
                    logDebug(TAG, "onStreamAdded RemoteMixedStream");

                    remoteStream.attach(remoteStreamRenderer);

                    if (!mShareScreenMode) {
                      if (currentRemoteStream != null) {
                        currentRemoteStream.detach(remoteStreamRenderer);
                      }

                      currentRemoteStream = remoteStream;
                    }
                  } else {
                    logDebug(TAG, "onStreamAdded RemoteScreenStream");

                    if (!mShareScreenMode) {
                      if (currentRemoteStream != null) {
                        currentRemoteStream.detach(remoteStreamRenderer);
                      }
                    } else if (currentRemoteStream != null) {
                      currentRemoteStream.detach(remoteScreenRenderer);
                    }

                    mShareScreenMode = true;
                    currentRemoteStream = remoteStream;
                    remoteStream.attach(remoteScreenRenderer);

                    // context must be an Activity for these casts. The view changes run on the UI
                    // thread: the remote view is hidden, the screen is forced to landscape, and
                    // the window goes fullscreen.
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        remoteStreamRenderer.setVisibility(View.GONE);
                        ((Activity) context).setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        ((Activity) context).getWindow()
                                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                      }
                    });
                  }
                  logDebug(TAG, "Remote stream is attached to a view.");
                }
              } catch (WoogeenException e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onFailure(WoogeenException e) {
              e.printStackTrace();
            }
          });
          break;

        // Unsubscribes the remote stream carried in msg.obj. Only a failure is reported, by
        // printing it.
        case MSG_UNSUBSCRIBE:
          mRoom.unsubscribe((RemoteStream) msg.obj, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFailure(WoogeenException e) {
              e.printStackTrace();
            }
          });
          break;

        // Does nothing when no stream is published. On success the stream is closed and the
        // preview cleared; on failure the stream is kept.
        case MSG_UNPUBLISH:
          if (localStream != null) {
            mRoom.unpublish(localStream, new ActionCallback<Void>() {
              @Override
              public void onSuccess(Void result) {
                localStream.close();
                localStream = null;
                localStreamRenderer.cleanFrame();
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {

                  }
                });
              }

              @Override
              public void onFailure(WoogeenException e) {
                logError(TAG, e.getMessage());
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {

                  }
                });
              }
            });
          }

          break;

        default:
          break;
      }
      // The return in the MSG_LOGIN token-failure branch skips this call.
      super.handleMessage(msg);
    }
  }


  /**
   * Ignored while CONNECTING. Otherwise it resets stats, views and status. When the user did not
   * leave, it either rejoins for a server request, waits for the network when the net type is 0,
   * or runs the network check.
   */
  @Override
  public void onServerDisconnected() {
    logDebug(TAG, "onRoomDisconnected");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mConnectStatus != ConnectStatus.CONNECTING) {
          if (statsTimer != null) {
            statsTimer.cancel();
          }
          currentRemoteStream = null;
          localStreamRenderer.cleanFrame();
          remoteStreamRenderer.cleanFrame();
          mConnectStatus = RTCGroupCallManager.ConnectStatus.DISCONNECTED;
          mHasStartSelfVideo = false;

          if (!mIsUserDisconnect) {
            if (mServerReconnectRequest) {
              mServerReconnectRequest = false;
              joinRoom();
            } else if (NetTypeUtils.GetNetType(context) == 0) {
              logDebug(TAG, "server disconnect and wait reconnect.");
              mWaitNetRecover = true;
            } else {
              networkCheckBeforeConnect();
              mWaitNetRecover = true;
            }
          }
        }
      }
    });
  }

  /**
   * Net type 1 joins directly. Type 2 asks the listener with GROUP_CALL_NETCHANGE and does not
   * consult the stored mobile-data choice. Any other type does nothing.
   */
  private void networkCheckBeforeConnect() {
    if (NetTypeUtils.GetNetType(context) == 1) {
      joinRoom();
    } else {
      if (NetTypeUtils.GetNetType(context) == 2 && listener != null) {
        listener.onGroupCallUsingMobileData(GROUP_CALL_NETCHANGE, new UserCallback() {
          @Override
          public void onAccept(boolean checkBoxStatus) {
            mAcceptMobileNet = true;
            // checkBoxStatus && true equals checkBoxStatus, so the permission is stored
            // permanently only when the box was ticked.
            NetTypeUtils.savePermanentMobileDataInfo(context, checkBoxStatus && mAcceptMobileNet);
            joinRoom();
          }

          @Override
          public void onDeny() {
            mAcceptMobileNet = false;
            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
          }
        });
      }
    }
  }

  /**
   * Only mixed and screen-share streams are subscribed; other remote streams are only logged. The
   * subscribe is queued so it runs on the room thread.
   */
  @Override
  public void onStreamAdded(RemoteStream remoteStream) {

    logDebug(TAG,
            "onStreamAdded: streamId = " + remoteStream.getId() + ", from "
                    + remoteStream.getRemoteUserId());

    if (remoteStream instanceof RemoteMixedStream || remoteStream instanceof RemoteScreenStream) {
      Message msg = new Message();
      msg.what = MSG_SUBSCRIBE;
      msg.obj = remoteStream;
      roomHandler.sendMessage(msg);
    }
  }

  /**
   * Only logged. currentRemoteStream and the renderers keep pointing at the removed stream.
   */
  @Override
  public void onStreamRemoved(RemoteStream remoteStream) {
    logDebug(TAG, "onStreamRemoved: streamId = " + remoteStream.getId());
  }

  /**
   * The user's name is used as the uid. Users with an empty name produce no event.
   */
  @Override
  public void onUserJoined(final User user) {
    logDebug(TAG, "onUserJoined " + user.getName());

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String uid = user.getName();

        if (!TextUtils.isEmpty(uid)) {
          if ( listener != null) {
            listener.onGroupCallUserJoined(uid);
          }
        }
      }
    });
  }

  /**
   * The leave event is posted to the UI thread, while the room-size check runs straight away on
   * the callback's own thread.
   */
  @Override
  public void onUserLeft(final User user) {
    logDebug(TAG, "onUserLeft " + user.getName());

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String uid = user.getName();

        if (!TextUtils.isEmpty(uid)) {
          if (listener != null) {
            listener.onGroupCallUserLeft(uid);
          }
        }
      }
    });

    checkRoomUserAmounts();
  }

  @Override
  public void onMessageReceived(String senderId, String message, boolean broadcasted) {

  }

  @Override
  public void onRecorderAdded(String recorderId) {

  }

  @Override
  public void onRecorderRemoved(String recorderId) {

  }

  @Override
  public void onRecorderContinued(String recorderId) {

  }

  /**
   * Leaves without the user flag, so the following disconnect goes through the reconnect logic.
   * The status is set to DISCONNECTED at once rather than when the leave succeeds.
   */
  @Override
  public void onStreamConnectFail(Stream stream) {
    leaveRoom(false);
    mConnectStatus = ConnectStatus.DISCONNECTED;
  }

  /**
   * The response is a JSON array of users. Exactly one entry means only this user remains and
   * raises onRoomEmpty; zero entries, a null response or bad JSON raise nothing.
   */
  private void checkRoomUserAmounts() {
    JSONArray jUsers;
    String response = Utils.getRoomUsers(context, mRoomId, true);

    if (response != null) {
      try {
        jUsers = new JSONArray(response);
        if (jUsers.length() == 1) {
          logDebug(TAG, "Room only has one person : ME.");

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onRoomEmpty();
              }
            }
          });
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns each user's "name", with "" where it is missing. It returns null when the response is
   * null or fails to parse, and an empty list for an empty array.
   */
  public List<String> getRoomUsers() {
    List<String> list = null;
    JSONArray jUsers;
    String response = Utils.getRoomUsers(context, mRoomId, true);

    if (response != null) {
      try {
        jUsers = new JSONArray(response);
        list = new ArrayList<>();

        for (int i = 0; i < jUsers.length(); i++) {
          list.add( ((JSONObject)jUsers.get(i)).optString("name") );
        }
      } catch (JSONException e) {
        e.printStackTrace();
        list = null;
      }
    }

    return list;
  }

  /**
   * userBehavior is true only from hangup. The server-reconnect and stream-failure paths pass
   * false so that a rejoin follows.
   */
  private void leaveRoom(boolean userBehavior) {
    Message msg = new Message();
    // The flag is set before the leave is queued, so the disconnect callback already sees whether
    // the user left on purpose. SIP status is set to IDLE
    // immediately, without waiting for the leave result.
    mIsUserDisconnect = userBehavior;
    msg.what = MSG_ROOM_DISCONNECTED;
    roomHandler.sendMessage(msg);
    SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.IDLE);
  }

  /**
   * The first getStats runs immediately and then every periodMs. The timer comes from the last
   * joinRoom; scheduling on a cancelled Timer throws IllegalStateException, which is caught and
   * logged here. Disabling cancels the timer for good, until the next join creates a new one.
   */
  public void enableStatsEvents(boolean enabled, int periodMs) {
    logInfo(TAG, "enableStatsEvents");
    if (enabled) {
      try {
        statsTimer.schedule(new TimerTask() {
          @Override
          public void run (){
            getStats();
          }
        }, 0, periodMs);
      } catch (Exception e) {
        logError(TAG, "Can not schedule statistics timer : " + e.getMessage());
      }
    } else {
      statsTimer.cancel();
    }
  }

  /**
   * Runs on the timer thread. It needs a room, a current remote stream and a published stream, and
   * issues two independent stats queries whose results reach the listener on the UI thread.
   */
  private void getStats() {
    logInfo(TAG, "getStats");
    if (mRoom != null && currentRemoteStream != null && localStream != null) {
      mRoom.getConnectionStats(currentRemoteStream, new ActionCallback<ConnectionStats>() {
        @Override
        public void onSuccess(final ConnectionStats connectionStats) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onConnectionStatus(connectionStats, false);
                // Downlink stats are stored only here.
                downlinkStats = connectionStats;
              }
            }
          });
        }

        @Override
        public void onFailure(WoogeenException ex) {
          logWarn(TAG, "getStats fails to get remote stream info");
        }
      });

      mRoom.getConnectionStats(localStream, new ActionCallback<ConnectionStats>() {
        @Override
        public void onSuccess(final ConnectionStats connectionStats) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onConnectionStatus(connectionStats, true);
                uplinkStats = connectionStats;
              }
            }
          });
        }

        @Override
        public void onFailure(WoogeenException ex) {
          logWarn(TAG, "getStats fails to get local stream info");
        }
      });
    } else {
        logInfo(TAG, "getStats return");
    }
  }

  /**
   * Sends a "bye" with the room and call ids to userId. A JSON error is printed, and whatever
   * fields were already added are still sent.
   */
  private void sendByeMessage() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("type", "groupChat");
      jobj.put("roomId", mRoomId);
      jobj.put("callId", mCallId);
      jobj.put("status", "bye");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    channel.sendMessage(userId, jobj.toString());
  }

  /**
   * Does nothing unless DISCONNECTED, so repeated calls while connecting or connected are ignored.
   * A new Timer is made here because a cancelled Timer cannot be scheduled again.
   */
  private void joinRoom() {
    if (mConnectStatus == RTCGroupCallManager.ConnectStatus.DISCONNECTED) {
      mConnectStatus = RTCGroupCallManager.ConnectStatus.CONNECTING;

      Message msg = new Message();
      msg.what = MSG_LOGIN;
      roomHandler.sendMessage(msg);

      statsTimer = new Timer();
      SipStatusManager.getInstance().setStatus(SipStatusManager.SipStatus.GROUPBUSY);
      // The start time is kept from the first join only, so a reconnect does not reset the call
      // duration.
      if (callStartedTimeMs == 0) {
        callStartedTimeMs = System.currentTimeMillis();
      }
    }
  }

  /**
   * Synchronized because subscribe callbacks can call it from more than one thread. The first
   * caller queues the publish and later callers find the guard already set.
   */
  private synchronized void startSelfVideo() {
    if (!mHasStartSelfVideo) {
      mHasStartSelfVideo = true;
      Message msg = new Message();
      msg.what = MSG_PUBLISH;
      roomHandler.sendMessage(msg);
    }
  }

  /**
   * Builds one invitation and sends it to every listed user except the base userId, passing the
   * passThrough flag on to the channel. For example, [A, me, B] results in two sends.
   */
  private void inviteUsersforChat(List<String> users, boolean passThrough) {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("type", "groupChat");
      jobj.put("callId", mCallId);
      jobj.put("roomId", mRoomId);
      jobj.put("groupId", mGroupId);
      jobj.put("creator", mCreatorId);
      jobj.put("status", "inviteMessage");
      JSONArray memberArray = new JSONArray(users);
      jobj.put("members", memberArray);

      // The extras (type, ptMessage, single-talk-reserve-room-id) travel in the "extra" object,
      // where the receiving signal channel reads them.
      if (extraInfo != null && !extraInfo.isEmpty()) {
        JSONObject extra = new JSONObject();
        for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
          extra.put(entry.getKey(), entry.getValue());
        }
        jobj.put("extra", extra);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String message = jobj.toString();
    for (int i = 0; i < users.size(); i++) {
      logDebug(TAG, "user = " + users.get(i));
      if (!userId.equals(users.get(i))) {
        channel.sendMessageWithFlag(users.get(i), message, passThrough);
      }
    }
  }

  /**
   * The leave is queued with the user flag set, so no automatic reconnect follows. The bye is then
   * sent.
   */
  public void hangup() {
    leaveRoom(true);
    sendByeMessage();
  }

  /**
   * Only signals the refusal to the inviter; the room is not touched.
   */
  public void reject(String invitorUid) {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("type", "groupChat");
      jobj.put("roomId", mRoomId);
      jobj.put("callId", mCallId);
      jobj.put("status", "deny");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    channel.sendMessage(invitorUid, jobj.toString());
  }

  /**
   * On net type 2 the stored mobile-data choice decides: if allowed it proceeds, otherwise the
   * listener is asked (and nothing happens when there is no listener). Type 1 proceeds directly,
   * and any other type reports "NETWORK ERROR".
   */
  public void accept(final String invitorUid) {
    if (NetTypeUtils.GetNetType(context) == 2) {
      mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
      if (mAcceptMobileNet) {
        acceptInternal(invitorUid);
      } else if (listener != null) {
        listener.onGroupCallUsingMobileData(GROUP_CALL_ACCEPT, new UserCallback() {
          @Override
          public void onAccept(boolean checkBoxStatus) {
            mAcceptMobileNet = true;
            NetTypeUtils.savePermanentMobileDataInfo(context, checkBoxStatus && mAcceptMobileNet);
            acceptInternal(invitorUid);
          }

          @Override
          public void onDeny() {
            mAcceptMobileNet = false;
            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
          }
        });
      }
    } else if (NetTypeUtils.GetNetType(context) == 1) {
      acceptInternal(invitorUid);
    } else {
      logError(TAG, "Error : " + context.getString(R.string.videotime_network_error));
      if (listener != null) {
        listener.onError("NETWORK ERROR");
      }
    }
  }

  /**
   * An empty inviter id does nothing at all: no accept is sent and no join is made.
   */
  private void acceptInternal(String invitorUid) {
    if (!TextUtils.isEmpty(invitorUid)) {
      JSONObject jobj = new JSONObject();
      try {
        jobj.put("type", "groupChat");
        jobj.put("roomId", mRoomId);
        jobj.put("callId", mCallId);
        jobj.put("status", "accept");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      channel.sendMessage(invitorUid, jobj.toString());
      joinRoom();
    }
  }

  /**
   * Uses the same network gating as accept, with GROUP_CALL_INVITE as the prompt type.
   */
  public void invite(final List<String> uidList,final boolean roomCreator,final boolean passThrough) {
    if (NetTypeUtils.GetNetType(context) == 2) {
      mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
      if (mAcceptMobileNet) {
        inviteInternal(uidList, roomCreator,passThrough);
      } else if (listener != null) {
        listener.onGroupCallUsingMobileData(GROUP_CALL_INVITE, new UserCallback() {
          @Override
          public void onAccept(boolean checkBoxStatus) {
            mAcceptMobileNet = true;
            NetTypeUtils.savePermanentMobileDataInfo(context, checkBoxStatus && mAcceptMobileNet);
            inviteInternal(uidList, roomCreator,passThrough);
          }

          @Override
          public void onDeny() {
            mAcceptMobileNet = false;
            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
          }
        });
      }
    } else if (NetTypeUtils.GetNetType(context) == 1) {
      inviteInternal(uidList, roomCreator,passThrough);
    } else {
      logError(TAG, "Error : " + context.getString(R.string.videotime_network_error));
      if (listener != null) {
        listener.onError("NETWORK ERROR");
      }
    }
  }

  /**
   * A creator already CONNECTED only invites into the current room. A creator who is not connected
   * first creates a room named userId plus a random number from 0 to 65535 (for example
   * "u1_4242"). A non-creator invites and joins the existing mRoomId.
   */
  private void inviteInternal(final List<String> uidList , final boolean roomCreator, final boolean passThrough) {
    if (roomCreator) {
      if (mConnectStatus == RTCGroupCallManager.ConnectStatus.CONNECTED) {
        inviteUsersforChat(uidList,passThrough);
      } else {
        int rand = (int) (Math.random() * 65536.0D);
        final String roomName = userId + "_" + rand;
        logDebug(TAG, "roomName = " + roomName);
        new AsyncTask<String, Void, Room>() {
          @Override
          protected Room doInBackground(String... params) {
            return Utils.createRoom(context, params[0], true, null);
          }

          @Override
          protected void onPostExecute(Room room) {
            // A failed room creation reports "ROOM SETUP ERROR"; no invitation is sent and no join
            // is made.
            if (room == null) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  logError(TAG, "Error : fail to create room");

                  if (listener != null) {
                    listener.onError("ROOM SETUP ERROR");
                  }
                }
              });
            } else {
              // The call id is generated before the invitation is built, so the message carries
              // it. The join is queued only after the invites are sent.
              mRoomId = room.getId();
              generateCallId(mRoomId);
              inviteUsersforChat(uidList,passThrough);
              joinRoom();
            }
          }
        }.execute(new String[]{roomName});
      }
    } else {
      inviteUsersforChat(uidList,passThrough);
      joinRoom();
    }
  }

  /**
   * Uses the same network gating as accept, with GROUP_CALL_JOIN as the prompt type.
   */
  public void join() {
    if (NetTypeUtils.GetNetType(context) == 2) {
      mAcceptMobileNet = NetTypeUtils.getMobileDataAccessible(context);
      if (mAcceptMobileNet) {
        joinInternal();
      } else if (listener != null) {
        listener.onGroupCallUsingMobileData(GROUP_CALL_JOIN, new UserCallback() {
          @Override
          public void onAccept(boolean checkBoxStatus) {
            mAcceptMobileNet = true;
            NetTypeUtils.savePermanentMobileDataInfo(context, checkBoxStatus && mAcceptMobileNet);
            joinInternal();
          }

          @Override
          public void onDeny() {
            mAcceptMobileNet = false;
            NetTypeUtils.savePermanentMobileDataInfo(context, mAcceptMobileNet);
          }
        });
      }
    } else if (NetTypeUtils.GetNetType(context) == 1) {
      joinInternal();
    } else {
      logError(TAG, "Error : " + context.getString(R.string.videotime_network_error));
      if (listener != null) {
        listener.onError("NETWORK ERROR");
      }
    }
  }

  /**
   * Skips the network checks. It sends a "join" message to mMyId and then joins mRoomId.
   */
  public void joinInternal() {
    JSONObject jobj = new JSONObject();
    try {
      jobj.put("type", "groupChat");
      jobj.put("roomId", mRoomId);
      jobj.put("callId", mCallId);
      jobj.put("status", "join");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    channel.sendMessage(mMyId, jobj.toString());
    joinRoom();
  }

  /**
   * Fills in the call id only when none exists; for room "r1" at time 123456 the id becomes
   * "r1_123456". A call id set earlier by setCallId is kept.
   */
  private void generateCallId(String roomId) {
    if (mCallId == null) {
      mCallId = roomId + '_' + System.currentTimeMillis();
      channel.applySessionId(this.mCallId);
      logDebug(TAG, "set call-id: " + mCallId);
    }
  }

}
