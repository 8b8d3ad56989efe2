/*
 * Filters a map of rooms down to those whose nickname or pinyin contains a search string.
 */
package com.iqiyi.openqiju.utils;

import com.iqiyi.openqiju.bean.RoomInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchRoomUtils {
	
	public static List<RoomInfo> searchRoomByKey(Map<Long,RoomInfo> allroomlist,String restring){
		List<RoomInfo> searchroomlist = new ArrayList<RoomInfo>();
		Iterator<Map.Entry<Long , RoomInfo>> iter = allroomlist.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<Long , RoomInfo> entry = iter.next();
			// The substring test is case-sensitive. An empty search string matches every room, and
			// results follow the map's iteration order.
			if(entry.getValue().getNickname().contains(restring)||entry.getValue().getPinyin().contains(restring)){
				searchroomlist.add(entry.getValue());
			}
		}
		return searchroomlist;		
	}

}
