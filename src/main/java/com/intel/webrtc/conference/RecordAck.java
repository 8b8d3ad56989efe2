/*
 * Carries the host, path, stream id and recorder id of a recording. The setters are
 * package-private, so only conference-package code fills it, while the getters are public for any
 * caller.
 */
package com.intel.webrtc.conference;

public class RecordAck {
  private String host;
  private String path;
  private String streamId;
  private String recorderId;

  void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  void setStreamId(String streamId) {
    this.streamId = streamId;
  }

  public String getStreamId() {
    return streamId;
  }

  void setRecorderId(String recorderId) {
    this.recorderId = recorderId;
  }

  public String getRecorderId() {
    return recorderId;
  }
}
