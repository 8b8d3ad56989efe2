package com.intel.webrtc.participant;

import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.AbstractStream;
import com.renvaza.core.log.Logger2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Stream} implementation for remote mixed stream.
 */
public class RemoteMixedStream extends com.intel.webrtc.base.Stream {

    private static String logTag = "WooGeen-RemoteMixedStream";
    private String mixedStreamId;
    private List<Region> regions = null;
    private List<Integer> layoutIds;
    /**
     * Grows with every addLayoutSize call and is never cleared here. getLayoutSizes returns this
     * same list, not a copy.
     */
    private List<Hashtable<String, Integer>> layoutSizes = new ArrayList<Hashtable<String, Integer>>();

    /**
     * Interface for subscribing stream layout change events.
     */
    public interface LayoutListener extends AbstractStream.StreamListener {
        void onLayoutChanged();
    }

    /**
     * Constructor.
     *
     * @param streamId Stream identifier.
     * @param mixedStreamId Stream identifier for the remote mixed stream.
     * @param hasAudio Stream has audio track.
     * @param hasVideo Stream has video track.
     */
    RemoteMixedStream(String streamId, String mixedStreamId, boolean hasAudio, boolean hasVideo) {
        super(streamId, hasAudio, hasVideo);
        this.mixedStreamId = mixedStreamId;
    }

    /**
     * Height comes first: addLayoutSize(480, 640) stores {height=480, width=640}.
     */
    void addLayoutSize(int height, int width) {
        Hashtable<String, Integer> size = new Hashtable<String, Integer>();
        size.put("height", height);
        size.put("width", width);
        layoutSizes.add(size);
    }

    void updateLayout(String layout) {
        parseRegions(layout);
        for (com.intel.webrtc.base.AbstractStream.StreamListener listener : listeners) {
            if (listener instanceof LayoutListener) {
                ((LayoutListener) listener).onLayoutChanged();
            }
        }
    }

    /**
     * Get supported layout sizes of remote mixed stream. Please make call to this method in onReady().
     * @return Layout sizes which are presented by hashtable in list.
     */
    public List<Hashtable<String, Integer>> getLayoutSizes() {
        return layoutSizes;
    }

    /**
     * Reuses the existing lists, so a list obtained earlier from getLayoutIds reflects the new
     * layout. Invalid JSON leaves the old contents in place. An entry without "id" or "streamID"
     * stops parsing and leaves the lists partly filled. A missing left, top or relativeSize
     * becomes NaN.
     */
    void parseRegions(String layout) {
        try {
            JSONArray regionsJson = new JSONArray(layout);
            if (regions != null) {
                regions.clear();
            } else {
                regions = new ArrayList<Region>();
            }
            if (layoutIds != null) {
                layoutIds.clear();
            } else {
                layoutIds = new ArrayList<Integer>();
            }
            for (int i = 0; i < regionsJson.length(); i++) {
                Region r = new Region(
                            ((JSONObject)regionsJson.get(i)).getInt("id"),
                            ((JSONObject)regionsJson.get(i)).getString("streamID"),
                            ((JSONObject)regionsJson.get(i)).optDouble("left"),
                            ((JSONObject)regionsJson.get(i)).optDouble("top"),
                            ((JSONObject)regionsJson.get(i)).optDouble("relativeSize"));
                    regions.add(r);
                layoutIds.add(((JSONObject)regionsJson.get(i)).getInt("id"));
                Logger2.logDebug(
                                logTag,
                                "setCurrentRegions ["
                                        + i
                                        + "], layoutId="
                                        + ((JSONObject)regionsJson.get(i))
                                                .getInt("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get layout ids of remote mixed stream. Please make call to this method in onReady().
     * @return Layout ids.
     */
    public List<Integer> getLayoutIds() {
        // Created lazily, so the result is never null, even before any layout arrives.
        if (layoutIds == null)
            layoutIds = new ArrayList<Integer>();
        return layoutIds;
    }

}
