/*
 * Keyword search over contacts, groups, chat rooms, call records and saved search history. Each
 * public search pair dispatches on whether a previous result list is given: null or empty scans
 * the full set held by UserInfoManager, otherwise only that list is re-filtered. Every candidate
 * is wrapped in a new object and ranked by matchContact. Its code (1 alias, 2 phone-book nick, 3
 * nickname, 4 phone, 5 email local part, 0 none) becomes the sort key, and the matched text
 * becomes the remark. Pinyin hits are cut from the name by syllable index.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.model.StatusResult;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchUtils {
	
	public static List<Contact> searchMembers(Context context, String keyword, List<Contact> lastChatMembers) {
		
		// Null and empty both fall back to a full search, so a narrowing search that found nothing
		// makes the next keystroke start again from all members.
		if(lastChatMembers == null || lastChatMembers.size() == 0) {
			return searchAllMembers(context, keyword);
		} else {
			return filterMembers(context, keyword, lastChatMembers);
		}
	}
	
	public static List<Contact> searchAllMembers(Context context, String keyword) {

		List<Contact> result = new ArrayList<Contact>();

		Map<Long, ContactInfo2> allMembers = UserInfoManager.getInstance().getContactGroups();
		Iterator<Map.Entry<Long, ContactInfo2>> it = allMembers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, ContactInfo2> entry = it.next();
			ContactInfo2 src = entry.getValue();

			// Sort key, remark and any filled-in phone or email from matchMember are written to
			// this new object, not to the map entry.
			ContactInfo2 dest = new ContactInfo2(src);

			if (matchMember(dest, keyword)) {
				result.add(dest);
			}
		}

		return result;
	}
	
	public static List<Contact> filterMembers(Context context, String keyword, List<Contact> members) {

		List<Contact> result = new ArrayList<Contact>();

		for (Contact src : members) {
			ContactInfo2 dest = new ContactInfo2(src);
			if (matchMember(dest, keyword)) {
				result.add(dest);
			}
		}

		return result;
	}
	
	private static boolean matchMember(Contact c, String keyword) {
		// Matching runs against the contact looked up by user id, not against the wrapper. If that
		// lookup gives null, matchContact returns code 0, so the fill-ins below never dereference
		// a null original.
		Contact original = PeerNameUtils.getContact(c.getUserId());
		StatusResult sr = matchContact(original, keyword);
		if(sr.getCode() != 0) {
			// 手机号为空时用原联系人的号码补全
			if(TextUtils.isEmpty(c.getPhone())) {
				c.setPhone(original.getPhone());
			}
			// 邮箱为空时用原联系人的邮箱补全
			if(TextUtils.isEmpty(c.getEmail())) {
				c.setEmail(original.getEmail());
			}
			c.setSortKey(sr.getCode());
			c.setRemark(sr.getMessage());
			UserInfoManager.getInstance().applyStatus(c);
			return true;
		}
		return false;
	}

	public static List<UserInfo> searchAllGroups(Context context, String keyword) {

		List<UserInfo> result = new ArrayList<UserInfo>();

		Map<Long, Contact> externalUsers = UserInfoManager.getInstance().getExternalUsers();

		Iterator<Map.Entry<Long, Contact>> it = externalUsers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Contact> entry = it.next();
			Contact src = entry.getValue();

			UserInfo dest = new UserInfo(src);

			if (matchGroup(dest, keyword)) {
				result.add(dest);
			}
		}
		return result;
	}
	
	public static List<UserInfo> searchGroups(Context context, String keyword, List<UserInfo> lastChatGroups) {
		if (lastChatGroups == null || lastChatGroups.size() == 0) {
			return searchAllGroups(context, keyword);
		} else {
			return filterGroups(context, keyword, lastChatGroups);
		}
	}
	
	public static List<UserInfo> filterGroups(Context context, String keyword, List<UserInfo> lastChatGroups) {

		List<UserInfo> result = new ArrayList<UserInfo>();

		Map<Long, Contact> allGroups =UserInfoManager . getInstance().getExternalUsers();

		for (Contact src : lastChatGroups) {
			UserInfo dest = new UserInfo(src);

			if (matchGroup(dest, keyword)) {
				result.add(dest);
			}
		}

		return result;
	}
	
	private static boolean matchGroup(Contact c, String keyword) {
		Contact original = PeerNameUtils.getContact(c.getUserId());
		StatusResult sr = matchContact(original, keyword);
		// Same ranking as matchMember, but phone and email are left as they are.
		if(sr.getCode() != 0) {
			c.setSortKey(sr.getCode());
			c.setRemark(sr.getMessage());
			UserInfoManager.getInstance().applyStatus(c);
			return true;
		}
		return false;
	}

	public static List<RoomInfo> queryChats(Context context, String keyword, List<RoomInfo> lastChats) {
		if (lastChats == null || lastChats.size() == 0) {
			return searchAllChats(context, keyword);
		} else {
			return searchChats(context, keyword, lastChats);
		}
	}

	public static List<RoomInfo> searchAllChats(Context context, String keyword) {

		List<RoomInfo> result = new ArrayList<RoomInfo>();

		List<RoomInfo> allChats = UserInfoManager.getInstance().getCompanyUserList();

		List<Contact> userList = UserInfoManager.getInstance().getUserList();

		for (RoomInfo src : allChats) {

			RoomInfo dest = new RoomInfo(src);

			// Only rooms that match are then compared with the current user list to set their
			// selected and invited flags.
			if (matchRecord(dest, keyword)) {
				markMatchedRecord(dest, userList);
				result.add(dest);
			}
		}
		return result;
	}

	public static List<RoomInfo> searchChats(Context context, String keyword, List<RoomInfo> lastChats) {

		List<RoomInfo> result = new ArrayList<RoomInfo>();

		List<Contact> userList = UserInfoManager.getInstance().getUserList();

		for (Contact src : lastChats) {
			RoomInfo dest = new RoomInfo(src);

			if (matchRecord(dest, keyword)) {
				markMatchedRecord(dest, userList);
				result.add(dest);
			}
		}
		return result;
	}
	
	public static List<MergedCallRecord> searchByIds(Context context, String keyword, HashMap<Long, Map<Integer, String>> peers2) {
		List<CallRecord> src = CallRecordDao.search(peers2.keySet(), keyword);

		// 为搜索到的成员标上类别
		for (CallRecord sr : src) {
			// Only the first peer id of a record is looked up, and the first entry of that peer's
			// map supplies both the status and the note.
			Map<Integer, String> map = peers2.get(sr.getPeerIdList().get(0));
			if(map != null) {
				Iterator<Map.Entry<Integer, String>> it = map.entrySet().iterator();
				Map.Entry<Integer, String> entry2 = it.next();
				sr.setStatus(entry2.getKey());
				sr.setNote(entry2.getValue());
			} else {
				// 备注搜索匹配
				sr.setStatus(6);
				// A record found by the DAO whose first peer is not a key of peers2 gets status 6
				// and the raw keyword as its note.
				sr.setNote(keyword);
			}
		}
		return ShareUtils.mergeRecords(src);
	}

	public static List<MergedCallRecord> filterMessages(Context context, String keyword, List<MergedCallRecord> src) {
		
		List<MergedCallRecord> result = new ArrayList<MergedCallRecord>();
		
		for(MergedCallRecord mcr : src) {
			// Position 6 entries are re-checked only against the first peer name, without
			// matchContact. continue keeps them out of the contact path whether or not they match.
			if(mcr.getPosition() == 6) {
				String note = findSubstringMatch(mcr.getPeerNameList().get(0), keyword);
				if(!TextUtils.isEmpty(note)) {
					// 置POSITION为备注
					mcr.setPosition(6);
					mcr.setRemark(keyword);
					result.add(mcr);
				}
				continue;
			}
			
			// Other entries are ranked again from scratch, so a longer keyword can change a
			// record's code and matched text or drop it.
			Contact contact = PeerNameUtils.getContact(mcr.getPeerIdList().get(0));
			StatusResult sr = matchContact(contact, keyword);
			if(sr.getCode() != 0) {
				mcr.setPosition(sr.getCode());
				mcr.setRemark(sr.getMessage());
				result.add(mcr);
			}
		}
		
		return result;
	}
	
	public static List<ContactInfo> searchRecords(Context context, String keyword, List<ContactInfo> lastChats) {
		if (lastChats == null || lastChats.size() == 0) {
			return searchAllRecords(context, keyword);
		} else {
			return filterRecords(context, keyword, lastChats);
		}
	}
	
	public static List<ContactInfo> searchAllRecords(Context context, String keyword) {
		
		List<ContactInfo> result = new ArrayList<ContactInfo>();

		Map<Long, Contact> allRecords = UserInfoManager.getInstance().getUserMap();

		Iterator<Map.Entry<Long, Contact>> it = allRecords.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Contact> entry = it.next();
			Contact src = entry.getValue();

			ContactInfo dest = new ContactInfo(src);

			// Here the new ContactInfo itself is matched, unlike the member and group paths, which
			// look the contact up by id. applyStatus is not called.
			StatusResult sr = matchContact(dest, keyword);
			if (sr.getCode() != 0) {
				dest.setSortKey(sr.getCode());
				dest.setRemark(sr.getMessage());
				result.add(dest);
			}
		}
		return result;
	}

	public static List<ContactInfo> filterRecords(Context context, String keyword, List<ContactInfo> lastChats) {

		List<ContactInfo> result = new ArrayList<ContactInfo>();

		for (Contact src : lastChats) {
			ContactInfo dest = new ContactInfo(src);

			StatusResult sr = matchContact(dest, keyword);
			if (sr.getCode() != 0) {
				dest.setSortKey(sr.getCode());
				dest.setRemark(sr.getMessage());
				result.add(dest);
			}
		}

		return result;
	}
	
	private static boolean matchRecord(Contact c, String keyword) {
		StatusResult sr = matchContact(c, keyword);
		if(sr.getCode() != 0) {
			c.setSortKey(sr.getCode());
			c.setRemark(sr.getMessage());
			UserInfoManager.getInstance().applyStatus(c);
			return true;
		}
		return false;
	}
	
	private static void markMatchedRecord(Contact dest, List<Contact> userList) {

		for (Contact ui : userList) {
			// Negative ids are matched by phone ignoring case, others by equal id. Every matching
			// user is applied in turn, so with several matches the last one's invited flag
			// remains, and selected stays true once set.
			if (dest.getUserId() < 0) {
				if (dest.getPhone().equalsIgnoreCase(ui.getPhone())) {
					dest.setSelected(true);
					dest.setInvited(ui.isInvited());
				}
			} else {
				if (ui.getUserId() == dest.getUserId()) {
					dest.setSelected(true);
					dest.setInvited(ui.isInvited());
				}
			}
		}

	}

	public static StatusResult matchContact(Contact c, String keyword) {

		// A null contact is a non-match (code 0), which every caller treats as skip.
		if (c == null) {
			return new StatusResult(0);
		}

		// The order sets priority: literal hits in alias, phone-book nick and nickname come before
		// any pinyin hit. For example, a keyword li found literally in the nickname returns code 3
		// even if the alias pinyin also starts with li.
		String aliasString = findSubstringMatch(c.getAlias(), keyword);
		if (!TextUtils.isEmpty(aliasString)) {
			return new StatusResult(1, aliasString);
		}

		String phoneBookNickString = findSubstringMatch(c.getPhoneBookNick(), keyword);
		if (!TextUtils.isEmpty(phoneBookNickString)) {
			return new StatusResult(2, phoneBookNickString);
		}

		String nicknameString = findSubstringMatch(c.getNickname(), keyword);
		if (!TextUtils.isEmpty(nicknameString)) {
			return new StatusResult(3, nicknameString);
		}

		String aliasPinyin = c.getAliasPinyin();
		// Pinyin hits reuse code 1, 2 or 3 of the same field, so only the remark text shows
		// whether the hit was literal or phonetic.
		String aliasPinyinString = extractPinyinSpan(c.getAlias(), aliasPinyin, keyword);
		if (!TextUtils.isEmpty(aliasPinyinString)) {
			return new StatusResult(1, aliasPinyinString);
		}

		String phoneBookNickPinyin = c.getPhoneBookPinyin();
		String phoneBookNickPinyinString = extractPinyinSpan(c.getPhoneBookNick(), phoneBookNickPinyin, keyword);
		if (!TextUtils.isEmpty(phoneBookNickPinyinString)) {
			return new StatusResult(2, phoneBookNickPinyinString);
		}

		String nicknamePinyin = c.getPinyin();
		String nicknamePinyinString = extractPinyinSpan(c.getNickname(), nicknamePinyin, keyword);
		if (!TextUtils.isEmpty(nicknamePinyinString)) {
			return new StatusResult(3, nicknamePinyinString);
		}

		String phoneString = findSubstringMatch(c.getPhone(), keyword);
		if (!TextUtils.isEmpty(phoneString)) {
			return new StatusResult(4, phoneString);
		}

		// Only the part before @ is searched, so a keyword that appears only in the domain gives
		// no code 5. An address without @ searches an empty string and never matches.
		String emailString = findSubstringMatch(extractBeforeAt(c.getEmail()), keyword);
		if (!TextUtils.isEmpty(emailString)) {
			return new StatusResult(5, emailString);
		}

		return new StatusResult(0);
	}

	private static String extractBeforeAt(String email) {

		if (!TextUtils.isEmpty(email)) {
			int pos = email.indexOf("@");
			if (pos != -1) {
				return email.substring(0, pos);
			}
		}

		return "";
	}

	private static String findSubstringMatch(String src, String keyword) {
		String result = "";

		if (!TextUtils.isEmpty(src)) {
			// Case is ignored for the search, but the returned text is cut from src: src McLean
			// with keyword lea finds index 2 and returns Lea. An empty or null src returns an
			// empty string, which callers read as no match.
			int pos = src.toLowerCase().indexOf(keyword.toLowerCase());
			if (pos != -1) {
				result = src.substring(pos, pos + keyword.length());
			}
		}

		return result;
	}

	private static String extractPinyinSpan(String src, String pinyinList, String keyword) {

		if (!TextUtils.isEmpty(pinyinList)) {
			ArrayList<Integer> posList = findPinyinMatch(pinyinList, keyword);

			if (posList != null && posList.size() > 0) {
				// The two indexes are a start syllable and one past the last matched syllable, and
				// they are used directly as character positions in src. With pinyin zhang\tsan and
				// keyword zhangs the list is [0,2], so the first two characters of src are
				// returned.
				return src.substring(posList.get(0), posList.get(posList.size() - 1));
			}
		}

		return "";
	}

	/**
	 * 检查关键字是否满足昵称连续匹配的拼音
	 */
	private static ArrayList<Integer> findPinyinMatch(String aliasPinyin, String keyword) {

		String[] pinyinSet = aliasPinyin.split("\n"); // 此处只选择第一个拼音串

		if (pinyinSet.length > 0) {
			return findPinyinSpan(pinyinSet[0], keyword);
		}

		return null;
	}

	private static ArrayList<Integer> findPinyinSpan(String pinyinList, String keyword) {

		// 获得有序联系人拼音里面的全拼或简拼数组
		String[] p = pinyinList.trim().split("\t");
		ArrayList<Integer> posList = new ArrayList<Integer>();

		// 循环迭代数组内容，找到匹配项目中的位置
		for (int i = 0; i < p.length; i++) {
			// 变量sPin用于存储搜索表达式，比如：
			// 传入的关键字是：zhangs，则sPin将顺次截取[zh][ang][s]作为检索对象
			// 传入的关键字是：zhan，则sPin将顺次截取[zh][ang]两个检索对象
			// 以此类推
			String sPin = p[i];
			// 变量sume用于存储各拼音的首字母
			if (!TextUtils.isEmpty(sPin)) {
				String sume = p[i].substring(0, 1);
				for (int j = i; j < p.length; j++) {
					if (j > i) {
						String p1 = p[j];
						if (!TextUtils.isEmpty(p1)) {
							sPin += p1;
							sume += p1.charAt(0);
						}
					}

					// 匹配成功，设置开始索引位置i，结束索引位置i->j
					if (sPin.toLowerCase().startsWith(keyword.toLowerCase()) || sume.toLowerCase().startsWith(keyword.toLowerCase())) {
						LogUtil.logDebug("pinyin", "singleMatchByPinyin start = " + i + ", length = " + (j - i + 1) + ", matched pinyins = " + sPin + "!");
						posList.add(i);
						posList.add(j + 1);
						return posList;
					}
				}
			}
		}

		// An empty list means no match, and extractPinyinSpan then returns an empty string.
		return posList;
	}

	// /////////////////////////////搜索记录操作//////////////////////////////////

	public static ArrayList<String> loadRecentKeywords(int maxCount) {

		Context context = QijuApp.getAppContext();
		String keywordsRecord = UserPrefs.getSearchKeywords(context);

		if (TextUtils.isEmpty(keywordsRecord)) {
			return new ArrayList<String>();
		}

		// History is one comma-separated string, and the first maxCount entries are returned in
		// their stored order. A maxCount of zero or less gives an empty list, and split drops
		// trailing empty entries.
		String[] keywordsArray = keywordsRecord.split(",");

		ArrayList<String> recentKeywords = new ArrayList<String>();

		int recordCount = keywordsArray.length <= maxCount ? keywordsArray.length : maxCount;

		for (int i = 0; i < recordCount; ++i) {
			recentKeywords.add(keywordsArray[i]);
		}

		return recentKeywords;
	}

	public static void clearRecentKeywords() {

		Context context = QijuApp.getAppContext();
		// An empty string is exactly what loadRecentKeywords treats as having no history.
		UserPrefs.setSearchKeywords(context, "");

	}

}
