/*
 * Wraps a socket.io connection to a conference server. ConnectToRoom parses a JSON token, then
 * opens the socket on its own Looper thread and binds one listener per server event. On each
 * connect the token is sent, and the server's ack fills the room with its users and existing
 * streams. Later events update the ConferenceClient room and fan out to ConferenceClientObserver
 * objects, some of them on a fresh thread per observer. Signaling messages go to
 * SocketClientObserver objects, and the room is registered as one in the constructor. The sendMsg
 * overloads need the socket to exist, and disconnect clears it.
 */
package com.intel.webrtc.conference;

import android.os.Looper;
import android.util.Log;

import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper of the socket.io client.
 */
class SocketClient {
  private static final String TAG = "WooGeen-SocketClient";
  /**
   * Application observers for room events, filled by addRoomClientObserver and read by every event
   * listener below.
   */
  private List<ConferenceClient.ConferenceClientObserver> observers =
      new ArrayList<ConferenceClient.ConferenceClientObserver>();
  /**
   * Receivers of signaling messages; the constructor puts the room here.
   */
  private List<SocketClientObserver> socketClientObservers = new ArrayList<SocketClientObserver>();

  // Message types.
  public static final String UNPUBLISH = "unpublish";
  public static final String PUBLISH = "publish";
  public static final String SUBSCRIBE = "subscribe";
  public static final String UNSUBSCRIBE = "unsubscribe";
  public static final String SETREGION = "setRegion";
  public static final String SENDDATA = "customMessage";
  public static final String GETREGION = "getRegion";
  public static final String STARTRECORDER = "startRecorder";
  public static final String STOPRECORDER = "stopRecorder";

  /**
   * A streamId key marks a message about a published stream, and otherwise peerId names the peer;
   * the mess text goes unchanged to each observer, so {streamId:"s1", mess:"x"} gives
   * onMessage(true, "s1", "x").
   */
  private Emitter.Listener signalingMessageErizoCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject jsonAck;
      try {
        // A missing payload is logged and dropped without telling any observer.
        if (args == null || args[0] == null) {
          Log.e(TAG, "signaling_message_erizo callback replied with unexpected message.");
          return;
        }

        jsonAck = (JSONObject) args[0];
        String peerId;
        boolean inPub = jsonAck.has("streamId");
        if (inPub) {
          peerId = jsonAck.getString("streamId");
        } else {
          peerId = jsonAck.getString("peerId");
        }
        String sdp = jsonAck.getString("mess");
        for (SocketClientObserver observer : socketClientObservers) {
          observer.onMessage(inPub, peerId, sdp);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The room is told of the disconnect first, then each application observer gets
   * onServerDisconnected directly on the socket thread.
   */
  private Emitter.Listener disconnectedCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      Log.d(TAG, "onDisconnect");

      room.onRoomDisconnect();
      for(ConferenceClient.ConferenceClientObserver observer : observers) {
        observer.onServerDisconnected();
      }
    }
  };

  /**
   * Reports a failed connection attempt to the room with the error text from args[0]; application
   * observers are not told here.
   */
  private Emitter.Listener connectionErrorCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      String errorMsg = args[0].toString();
      Log.e(TAG, "Socket.IO is not connected:" + errorMsg);
      room.onRoomConnectFailed(new WoogeenException(
        "Socket.IO connected failed: " + errorMsg));
    }
  };

  /**
   * Each connect event sends the stored token and handles the server's ack, which is either
   * "success" with a JSON object or another status with an error text.
   */
  private Emitter.Listener connectedCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      Log.d(TAG, "onConnection successfully");
      socketClient.emit("token", jsonToken, new Ack() {
        @Override
        public void call(Object... args) {
          JSONObject jsonAck;
          String errorMsg;
          try {
            if (args == null || args[0] == null) {
              room.onRoomConnectFailed(
                  new WoogeenException("connect callback replied with unexpected message."));
            } else {
              Log.d(TAG, "args:" + args[0].toString());
              // The first ack argument is a status string; any value other than success makes
              // args[1] the error text.
              String ackType = (String) args[0];
              if (ackType.equals("success")) {
                jsonAck = (JSONObject) args[1];
                boolean isP2P = jsonAck.getBoolean("p2p");
                if (isP2P) {
                  // Only MCU conferences are supported.
                  room.onRoomConnectFailed(new WoogeenException("P2P room is not supported."));
                  return;
                }

                // The server names this client by clientId; the matching entry in users becomes
                // myself, and every user, myself included, is added to the room.
                String clientId = jsonAck.getString("clientId");
                User myself = null;
                JSONArray usersInRoom = jsonAck.getJSONArray("users");
                for (int i = 0; i < usersInRoom.length(); i++) {
                  User user = new User(usersInRoom.getJSONObject(i));
                  room.addUser(user);
                  if (user.getId().equals(clientId)) {
                    myself = user;
                  }
                }

                // With no matching user the join fails, while the users added in the loop above
                // stay in the room.
                if (myself == null) {
                  room.onRoomConnectFailed(new WoogeenException(
                    "Received message invalid. Failed to find myself information."));
                  return;
                }

                // The state becomes CONNECTED and onRoomConnected runs before any existing stream
                // is announced, so observers see stream additions only after the connection.
                room.changeState(ConferenceClient.RoomState.CONNECTED);
                room.onRoomConnected(myself);

                // Streams already in the room are registered and announced to each observer on its
                // own thread.
                JSONArray streams = jsonAck.getJSONArray("streams");
                for (int i = 0; i < streams.length(); i++) {
                  JSONObject stream = streams.getJSONObject(i);
                  // buildRemoteStream returns null on bad input, and such a stream is skipped here.
                  RemoteStream remoteStream = buildRemoteStream(stream);
                  if (remoteStream == null) {
                    continue;
                  }
                  room.addRemoteStream(remoteStream);
                  for(ConferenceClient.ConferenceClientObserver observer : observers) {
                    invokeOnStreamAdded(observer, remoteStream);
                  }
                }
              } else {
                errorMsg = (String) args[1];
                room.onRoomConnectFailed(
                    new WoogeenException("Received unexpected data from server." + errorMsg));
              }
            }
          } catch (JSONException e) {
            room.onRoomConnectFailed(new WoogeenException(
                "Received unexpected message from server while joining a conference."));
            e.printStackTrace();
          } catch (WoogeenException e) {
            room.onRoomConnectFailed(e);
            e.printStackTrace();
          }
        }
      });
    }
  };

  /**
   * A socket error makes the room leave with a null argument, then every observer is told the
   * server disconnected.
   */
  private Emitter.Listener errorCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      Log.d(TAG, "onError");
      room.leave(null);

      for(ConferenceClient.ConferenceClientObserver observer : observers) {
        observer.onServerDisconnected();
      }
    }
  };

  /**
   * Parses the object under user, removes it from the room and notifies each observer on a new
   * thread; on a parse error the trace is printed and nothing is notified.
   */
  private Emitter.Listener clientLeaveCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject leaveMsg;
      if (args == null || args[0] == null) {
        Log.e(TAG, "client leave callback replied with unexpected message.");
        return;
      }

      leaveMsg = (JSONObject) args[0];
      Log.d(TAG,"ClientLeave Receive event: " + leaveMsg.toString());
      try {
        JSONObject userStr = leaveMsg.getJSONObject("user");
        try {
          User user = new User(userStr);
          room.removeUser(user);
          for(ConferenceClient.ConferenceClientObserver observer : observers) {
            invokeOnUserLeft(observer, user);
          }
        } catch (WoogeenException e) {
          e.printStackTrace();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Mirrors the leave handler: the user is added to the room before any observer learns of it,
   * each observer on its own thread.
   */
  private Emitter.Listener clientJoinCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject joinMsg;
      if (args == null || args[0] == null) {
        Log.e(TAG, "client join callback replied with unexpected message.");
        return;
      }

      joinMsg = (JSONObject) args[0];
      Log.d(TAG,"ClientJoin Receive event: " + joinMsg.toString());
      try {
        JSONObject userStr = joinMsg.getJSONObject("user");
        User user = new User(userStr);
        room.addUser(user);
        for(ConferenceClient.ConferenceClientObserver observer : observers) {
          invokeOnUserJoined(observer, user);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (WoogeenException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The whole message goes to invokeOnMessageReceived, which pulls out the sender, payload and
   * recipient for each observer.
   */
  private Emitter.Listener messageCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject dataJSON;
      if (args == null || args[0] == null) {
        Log.e(TAG, "message callback replied with unexpected message.");
        return;
      }

      dataJSON = (JSONObject) args[0];
      Log.d(TAG,"Received custom message."+ dataJSON.toString());
      for(ConferenceClient.ConferenceClientObserver observer : observers) {
        invokeOnMessageReceived(observer, dataJSON);
      }
    }
  };

  /**
   * Adds a newly published stream unless one with the same id is already in the room, so a
   * repeated add_stream for s1 announces s1 only once.
   */
  private Emitter.Listener addStreamCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject streamJSON;

      if (args == null || args[0] == null) {
        Log.e(TAG, "add stream callback replied with unexpected message.");
        return;
      }

      streamJSON = (JSONObject) args[0];
      Log.d(TAG,"Receive addStream : " + streamJSON.toString());
      try {
        String streamId = streamJSON.getString("id");
        RemoteStream remoteStream = buildRemoteStream(streamJSON);
        // A stream that can't be built becomes an exception here, so the catch below logs it and
        // nothing is added.
        if (remoteStream == null) {
          throw new WoogeenException("received unknown stream");
        }

        boolean streamExists = false;
        // Linear scan of the room's streams by id; the stream built above is dropped if a
        // duplicate is found.
        for (RemoteStream stream: room.getRemoteStreams()) {
          if (stream.getId().equals(streamId)) {
            streamExists = true;
            break;
          }
        }

        if (!streamExists) {
          room.addRemoteStream(remoteStream);
          for(ConferenceClient.ConferenceClientObserver observer : observers) {
            invokeOnStreamAdded(observer, remoteStream);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (WoogeenException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Removes by id; observers get onStreamRemoved directly on the socket thread, and an unknown id
   * is only logged.
   */
  private Emitter.Listener removeStreamCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject streamJSON;
      if (args == null || args[0] == null) {
        Log.e(TAG, "remove stream callback replied with unexpected message.");
        return;
      }

      streamJSON = (JSONObject) args[0];
      Log.d(TAG, "Receive removeStream : " + streamJSON.toString());
      try {
        String streamId = streamJSON.getString("id");
        RemoteStream stream = room.removeRemoteStream(streamId);
        if(stream == null) {
          Log.e(TAG, "removeStream is unknown.");
        } else {
          for (ConferenceClient.ConferenceClientObserver observer : observers) {
            observer.onStreamRemoved(stream);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * The update payload goes straight to the room; no application observer is called here.
   */
  private Emitter.Listener updateStreamCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      JSONObject streamJSON;
      if (args == null || args[0] == null) {
        Log.e(TAG, "update stream callback replied with unexpected message.");
        return;
      }

      Log.d(TAG, "Receive updateStream");
      streamJSON = (JSONObject) args[0];
      room.onStreamUpdated(streamJSON);
    }
  };

  /**
   * The log line reads id first, so a payload without id fails before any observer is called; each
   * observer then gets the id on the socket thread.
   */
  private Emitter.Listener addRecorderCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      if (args == null || args[0] == null) {
        Log.e(TAG, "add recorder callback replied with unexpected message.");
        return;
      }

      JSONObject message = (JSONObject) args[0];
      try {
        Log.d(TAG, "Add recorder " + message.getString("id"));
        for(ConferenceClient.ConferenceClientObserver observer : observers) {
          observer.onRecorderAdded(message.getString("id"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  private Emitter.Listener removeRecorderCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      if (args == null || args[0] == null) {
        Log.e(TAG, "remove recorder callback replied with unexpected message.");
        return;
      }

      JSONObject message = (JSONObject) args[0];
      try {
        Log.d(TAG, "Remove recorder " + message.getString("id"));
        for(ConferenceClient.ConferenceClientObserver observer : observers) {
          observer.onRecorderRemoved(message.getString("id"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Same shape as the add and remove handlers, mapping reuse_recorder to onRecorderContinued.
   */
  private Emitter.Listener reuseRecorderCallback = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      if (args == null || args[0] == null) {
        Log.e(TAG, "remove recorder callback replied with unexpected message.");
        return;
      }

      JSONObject message = (JSONObject) args[0];
      try {
        Log.d(TAG, "Reuse recorder " + message.getString("id"));
        for(ConferenceClient.ConferenceClientObserver observer : observers) {
          observer.onRecorderContinued(message.getString("id"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Room whose state the listeners read and update; it is also the first SocketClientObserver.
   */
  private ConferenceClient room;
  /**
   * Created on the socket thread in ConnectToRoom and set to null by disconnect; every sendMsg
   * checks it against null.
   */
  private Socket socketClient;
  /**
   * Parsed token from ConnectToRoom, kept so the connect listener can send it on each connect
   * event.
   */
  private JSONObject jsonToken;

  /**
   * Only registers the room as a signaling observer; no socket exists until ConnectToRoom runs.
   */
  SocketClient(ConferenceClient room) {
    this.room = room;
    socketClientObservers.add(room);
  }

  /**
   * Maps each server event name to its listener; it must run after socketClient is created and
   * before connect, so that connect and connect_error already have handlers.
   */
  private void bindCallbacks() {
    socketClient
      .on("add_stream", addStreamCallback)
      .on("remove_stream", removeStreamCallback)
      .on("update_stream", updateStreamCallback)
      .on("user_join", clientJoinCallback)
      .on("user_leave", clientLeaveCallback)
      .on("custom_message", messageCallback)
      .on("signaling_message_erizo", signalingMessageErizoCallback)
      .on("add_recorder", addRecorderCallback)
      .on("remove_recorder", removeRecorderCallback)
      .on("reuse_recorder", reuseRecorderCallback)
      .on("disconnect", disconnectedCallback)
      .on("connect_error", connectionErrorCallback)
      .on("connect", connectedCallback)
      .on("error", errorCallback);
  }

  void addRoomClientObserver(ConferenceClient.ConferenceClientObserver observer) {
    Log.d(TAG, "Add a RoomClientObserver for SocketClient.");
    observers.add(observer);
  }

  void removeRoomClientObserver(ConferenceClient.ConferenceClientObserver observer) {
    observers.remove(observer);
  }

  void removeSocketClientObserver(SocketClientObserver observer) {
    socketClientObservers.remove(observer);
  }

  /**
   * Each invoke helper starts a new thread per call, so observer code runs off the socket thread
   * and calls to different observers may finish in any order.
   */
  void invokeOnUserJoined(final ConferenceClient.ConferenceClientObserver observer, final User user) {
    final Thread thread = new Thread() {
      public void run() {
        observer.onUserJoined(user);
      }
    };
    thread.start();
  }

  void invokeOnUserLeft(final ConferenceClient.ConferenceClientObserver observer, final User user) {
    final Thread thread = new Thread() {
      public void run() {
        observer.onUserLeft(user);
      }
    };
    thread.start();
  }

  void invokeOnStreamAdded(final ConferenceClient.ConferenceClientObserver observer, final RemoteStream stream) {
    final Thread thread = new Thread() {
      public void run() {
        observer.onStreamAdded(stream);
      }
    };
    thread.start();
  }

  void invokeOnStreamRemoved(final ConferenceClient.ConferenceClientObserver observer, final RemoteStream stream) {
    final Thread thread = new Thread() {
      public void run() {
        observer.onStreamRemoved(stream);
      }
    };
    thread.start();
  }

  /**
   * Reads from, data and to before starting the thread, and a to of all marks a broadcast:
   * {from:"u1", data:"hi", to:"all"} yields onMessageReceived("u1", "hi", true). A missing key
   * prints the trace and skips that observer.
   */
  void invokeOnMessageReceived(final ConferenceClient.ConferenceClientObserver observer, final JSONObject message) {
    try {
      final String msg_from = message.getString("from");
      final String msg_message = message.getString("data");
      final boolean msg_is_broadcast = message.getString("to").equals("all");
      final Thread thread = new Thread() {
        public void run() {
          observer.onMessageReceived(msg_from, msg_message, msg_is_broadcast);
        }
      };
      thread.start();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void ConnectToRoom(final String token) throws WoogeenException {
    Log.d(TAG, "Connecting to room.");
    String url;
    try {
      jsonToken = new JSONObject(token);
      String host = jsonToken.getString("host");
      if (jsonToken.getBoolean("secure")) {
        url = "https://" + host;
      } else {
        url = "http://" + host;
      }
    } catch (JSONException e) {
      throw new WoogeenException("Invalid token.");
    }

    final String uring = url;
    final Thread thread = new Thread() {
      public void run() {
        // The Looper is prepared so that Looper.loop at the end can keep this thread alive after
        // connect returns.
        Looper.prepare();
        Log.d(TAG, "Socket thread is started.");
        IO.Options opt = new IO.Options();
        // forceNew gives this socket its own manager instead of sharing one for the same URL, and
        // reconnection lets socket.io retry after a drop.
        opt.forceNew = true;
        opt.reconnection = true;
        try {
          socketClient = IO.socket(uring, opt);
        } catch (URISyntaxException e) {
          e.printStackTrace();
          Log.d(TAG, "Exception is in ConnectToRoom.");
          return;
        }
        bindCallbacks();
        socketClient.connect();
        Looper.loop();
      }
    };
    thread.start();
  }

  /**
   * Every overload fails fast when no socket exists, both before ConnectToRoom's thread has made
   * it and after disconnect.
   */
  public void sendMsg(String type, JSONObject msg) throws WoogeenException {
    if(socketClient == null) {
      throw new WoogeenException("Conference is disconnected.");
    }
    socketClient.emit(type, msg);
  }

  public void sendMsg(String type, String msg) throws WoogeenException {
    if(socketClient == null) {
      throw new WoogeenException("Conference is disconnected.");
    }
    socketClient.emit(type, msg);
  }

  public void sendMsg(String type, JSONObject msg, Ack ackCallback) throws WoogeenException {
    if(socketClient == null) {
      throw new WoogeenException("Conference is disconnected.");
    }
    socketClient.emit(type, msg, ackCallback);
  }

  public void sendMsg(String type, String msg, Ack ackCallback) throws WoogeenException {
    if(socketClient == null) {
      throw new WoogeenException("Conference is disconnected.");
    }
    socketClient.emit(type, msg, ackCallback);
  }

  /**
   * Emits two payload arguments followed by the ack callback.
   */
  public void sendMsg(String type, JSONObject msg1, String msg2, Ack ackCallback) throws WoogeenException {
    if(socketClient == null) {
      throw new WoogeenException("Conference is disconnected.");
    }
    socketClient.emit(type, msg1, msg2, ackCallback);
  }

  /**
   * Does nothing when no socket exists; clearing the field makes later sendMsg calls throw.
   */
  public void disconnect() {
    if(socketClient != null) {
      Log.d(TAG, "SocketIOClient Disconnected.");
      socketClient.disconnect();
      socketClient = null;
    }
  }

  /**
   * Picks the stream type from video: a boolean value gives a camera stream with that flag, an
   * object without device gives a camera stream with video, mcu gives a RemoteMixedStream with its
   * resolutions, screen gives a screen stream and any other device a camera stream. Exceptions are
   * logged, and the result is null unless a stream was created before the failure.
   */
  private RemoteStream buildRemoteStream(JSONObject option) {
    RemoteStream remoteStream = null;

    try {
      String streamId = option.getString("id");
      String remoteUserId = option.getString("from");

      // audio defaults to false when the key is absent.
      boolean hasAudio = false;
      if (option.has("audio")) {
        hasAudio = option.getBoolean("audio");
      }

      // getString turns a boolean video value into "true" or "false", so this branch catches plain
      // flags, while an object value fails both tests.
      if (option.getString("video").equals("true") ||
          option.getString("video").equals("false")) {
        remoteStream = new RemoteCameraStream(streamId, remoteUserId,
            option.getBoolean("video"), hasAudio);
      } else {
        JSONObject videoInfo = option.getJSONObject("video");
        // No "device" property means this is a remote camera stream.
        if (!videoInfo.has("device")) {
          remoteStream = new RemoteCameraStream(streamId, remoteUserId,
              true, hasAudio);
        } else {
          if (videoInfo.getString("device").equals("mcu")) {
            // The mixed stream is built without the from user id, unlike the other stream types.
            remoteStream = new RemoteMixedStream(streamId, true, hasAudio);

            JSONArray resolutions = videoInfo.getJSONArray("resolutions");
            for (int i = 0; i < resolutions.length(); i++) {
              if (resolutions.get(i) != null) {
                // Each resolution object adds its height and width, in array order.
                JSONObject resolution = (JSONObject) resolutions.get(i);
                ((RemoteMixedStream) remoteStream).addSupportedResolution(
                    resolution.getInt("height"), resolution.getInt("width"));
              } else {
                break;
              }
            }
          } else if (videoInfo.getString("device").equals("screen")) {
            remoteStream = new RemoteScreenStream(streamId, remoteUserId, true, hasAudio);
          } else {
            remoteStream = new RemoteCameraStream(streamId, remoteUserId, true, hasAudio);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, "Unexpected JSON format from MCU");
      e.printStackTrace();
    } catch (Exception e) {
      Log.e(TAG, "Exception happened when handling message from MCU.");
      e.printStackTrace();
    }

    return remoteStream;
  }

  /**
   * Receives the signaling messages parsed by signalingMessageErizoCallback; the room implements
   * it.
   */
  interface SocketClientObserver {
    void onMessage(boolean isPub, String peerId, String sdp);
  }
}
