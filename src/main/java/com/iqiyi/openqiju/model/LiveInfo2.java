/*
 * Collects the metadata of one live broadcast: title, host, stream and replay URLs, timings,
 * viewer count and a status taken from its name. setStatusByName maps a status string onto the
 * LiveStatus enum. setReasonCode keeps only codes that have a message in the shared messageMap.
 * Most fields have setters only.
 */
package com.iqiyi.openqiju.model;

import android.util.SparseArray;

public class LiveInfo2 {
	private long sequence;
	private LiveStatus status;
	private long createTime;
	private long updateTime;
	private int viewers;
	
	private String title;
	private String host;
	private String description;
	private String cover;
	private int bitrate;
	private int resolution;
	
	private String streamUrl;
	private long startTime;
	private long duration;

	private long endTime;
	
	private String replayUrl;
	
	private enum LiveStatus
	{
		WAITING,
		LIVE_TYPE,
		REPLAY_TYPE,
		EXCEPTION,
		FORCE_END,
		END,
		ABONDON,

		OTHER
	}
	
	private int reasonCode;
	/**
	 * Static and shared by all instances. Each constructor call puts the same five entries again,
	 * which replaces the values and keeps the map at five entries.
	 */
	private static SparseArray<String> messageMap = new SparseArray<String>();
	
	public LiveInfo2(){
		
		// The status starts as OTHER and stays there until setStatusByName finds a matching name.
		this.status = LiveStatus.OTHER;
		
//		11 直播涉及到政治问题
//		12 直播涉及到色情问题
//		13 直播内容低俗
//		14 直播内容涉及暴力
//		15 直播内容非法
		messageMap.put(11, "直播涉及到政治问题");
		messageMap.put(12, "直播涉及到色情问题");
		messageMap.put(13, "直播内容低俗");
		messageMap.put(14, "直播内容涉及暴力");
		messageMap.put(15, "直播内容非法");
		
	}
	
	public void setStartTime(long time){
		
		startTime = time;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String Title){
		this.title = Title;
	}
	
	public void setHost(String host){
		this.host = host;
	}

	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String descrip){
		this.description = descrip;
	}
	
	/**
	 * Matches an enum constant name ignoring case, so "live_type" sets LIVE_TYPE. A null or
	 * unknown name leaves the current status unchanged.
	 */
	public void setStatusByName(String status){
		if(status != null)
		{
			for(LiveStatus value : LiveStatus.values())
			{
				if (status.equalsIgnoreCase(value.toString())) {
					this.status = value;
					break;
				}
			}
		}
	}
	
	public long getEndTime() {
		return this.endTime;
	}

	public void setEndTime(long time){
		this.endTime = time;
	}
	
	public void setCreateTime(long time){
		this.createTime = time;
	}
	
	public void setUpdateTime(long time){
		this.updateTime = time;
	}
	
	/**
	 * Only codes with a message in messageMap, 11 to 15, are stored: "13" sets 13, while "20"
	 * leaves reasonCode as it was. An empty string is ignored, null throws NullPointerException,
	 * and non-numeric text throws NumberFormatException.
	 */
	public void setReasonCode(String code){
		if(!code.equals(""))
		{
			int codeValue = Integer.valueOf(code);
			if(messageMap.get(codeValue) != null)
				this.reasonCode = codeValue;
		}
	}
	
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence){
		this.sequence = sequence;
	}
	
	public void setViewers(int viewers){
		this.viewers = viewers;
	}
	
	public String getCover() {
		return cover;
	}

	public void setCover(String cover){
		this.cover = cover;
	}
	
	public void setBitrate(int bitrate){
		this.bitrate = bitrate;
	}
	
	public void setResolution(int resolution){
		this.resolution = resolution;
	}
	
	public void setStreamUrl(String url){
		this.streamUrl = url;
	}
	
	public void setDuration(long duration){
		this.duration = duration;
	}
	
	public void setReplayUrl(String url){
		this.replayUrl = url;
	}
	
	
}
