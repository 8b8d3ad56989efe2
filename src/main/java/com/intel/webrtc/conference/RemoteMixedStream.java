/*
 * Models a remote stream that keeps a list of the resolutions it can be received at and passes
 * layout-change notices to its observers. Package code fills the list through
 * addSupportedResolution and fires onVideoLayoutChanged. Only observers that implement
 * RemoteMixedStreamObserver get that call; other stream observers are skipped.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RemoteMixedStream extends RemoteStream {
  private static String TAG = "Woogeen-RemoteMixedStream";

  private List<Hashtable<String, Integer>> supportedResolutions =
      new ArrayList<Hashtable<String, Integer>>();

  public RemoteMixedStream(String id, boolean hasVideo, boolean hasAudio) {
    super(id, hasVideo, hasAudio);
  }

  void onVideoLayoutChanged() {
    for(Stream.StreamObserver observer : observers) {
      if(observer instanceof RemoteMixedStreamObserver) {
        ((RemoteMixedStreamObserver) observer).onVideoLayoutChanged();
      }
    }
  }

  /**
   * Each entry is a map with the keys height and width, appended in call order with duplicates
   * kept; note that height comes first in the parameters.
   */
  void addSupportedResolution(int height, int width) {
    Hashtable<String, Integer> resolution = new Hashtable<String, Integer>();
    resolution.put("height", height);
    resolution.put("width", width);
    supportedResolutions.add(resolution);
  }

  /**
   * Returns the field itself, so callers see later additions and share the same list.
   */
  public List<Hashtable<String, Integer>> getSupportedResolutions() {
    return supportedResolutions;
  }

  public interface RemoteMixedStreamObserver extends Stream.StreamObserver {
    void onVideoLayoutChanged();
  }
}
