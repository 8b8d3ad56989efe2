/*
 * Keeps one process-wide cache of contacts used to pick and invite people. It holds contact groups
 * keyed by user id, colleague and room entries in one map keyed by user id, and pending users. It
 * also holds phone-book groups indexed both by phone and by id, aliases by uid, and an ordered
 * list of added users. Lists fetched elsewhere come in through the add, set and replace methods,
 * then applyStatusToAll and applyAliases copy selected/invited flags from the added-user list and
 * alias text onto contact objects. Getters return the live maps and list, so a caller's edits
 * change the cache, and nothing but getInstance is synchronized.
 */
package com.iqiyi.openqiju.manager;

import android.text.TextUtils;

import com.iqiyi.openqiju.model.AliasInfo;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserInfoManager {
	
	/**
	 * Created lazily by getInstance, whose method-level lock alone guards creation, so every
	 * caller shares this one instance.
	 */
	private static UserInfoManager instance = null;
	/** 所有联系人Map */
	private Map<Long, ContactInfo2> contactGroups = new HashMap<Long, ContactInfo2>();
	/** 作为企聚用户所有userId Map */
	private Map<Long, Contact> companyUsers = new HashMap<Long, Contact>();
	/** 以非企聚用户方式所有userId Map */
	private Map<Long, Contact> pendingUsers = new HashMap<Long, Contact>();
	/**
	 * Filled only through putUserIdByName; a repeated name keeps the last id given.
	 */
	private Map<String, Long> userIdsByName = new HashMap<String, Long>();
	/** 候选用户列表（聚合联系人） */
	private Map<String, ContactInfo> groupsByName = new HashMap<String, ContactInfo>();
	/**
	 * Holds the same ContactInfo objects as groupsByName for groups with an id, so an edit through
	 * one map shows in the other; placeholders made by mergeGroupNames live only in groupsByName.
	 */
	private Map<Long, ContactInfo> groupsById = new HashMap<Long, ContactInfo>();
	/** 已添加的用户列表 */
	private List<Contact> userList = new ArrayList<Contact>();
	
	/**
	 * Alias records keyed by uid; applyAlias copies alias and pinyin from here onto contacts.
	 */
	private Map<Long, AliasInfo> aliases = new HashMap<Long, AliasInfo>();
	
	private UserInfoManager() {
	}

	public static synchronized UserInfoManager getInstance() {
		if(instance == null) {
			synchronized(UserInfoManager.class) {
				instance = new UserInfoManager();
			}
		}
		return instance;
	}
	
	/**
	 * A null or empty list leaves the current groups untouched instead of clearing them; otherwise
	 * entries tagged "GeneralHeaderView" are dropped and each group is stored as a new ContactInfo2
	 * built from the given one, keyed by user id.
	 */
	public void replaceContactGroups(List<ContactInfo2> contacts) {
		if(contacts == null || contacts.size() == 0)
			return;
		
		contactGroups.clear();
		for(ContactInfo2 c : contacts) {
			if("GeneralHeaderView".equals(c.getUserTag()))
				continue;
			addContactGroup(new ContactInfo2(c));
		}
	}

	public void addContactGroup(ContactInfo2 contactGroup) {
		if(contactGroup != null)
			contactGroups.put(contactGroup.getUserId(), contactGroup);
	}
	
	/**
	 * Returns the stored ContactInfo2 typed as a Contact, or null when the id is absent.
	 */
	public Contact getContactGroup(long groupId) {
		return contactGroups.get(groupId);
	}
	
	public Map<Long, ContactInfo2> getContactGroups() {
		return contactGroups;
	}
	
	public void removeContactGroup(long id) {
		contactGroups.remove(id);
	}

    // reset selected and invited flags of all contact groups
	public void resetContactGroupFlags() {
		if(contactGroups == null)
			return;
		
		Iterator<ContactInfo2> ci2 = contactGroups.values().iterator();
		while(ci2.hasNext()) {
			Contact c = ci2.next();
			c.setSelected(false);
			c.setInvited(false);
		}
	}
	
	public void addCompanyUsers(List<? extends Contact> contacts) {
		if(contacts == null || contacts.size() == 0)
			return;
		
		LogUtil.logDebug("UserInfoManager", "addInfo2CompanyMap list size = " + contacts.size());
		if(companyUsers == null)
			companyUsers = new HashMap<Long, Contact>();
		
		// Only entries of the same kind as the first element are replaced, so a mixed list is
		// treated as whatever its first item is. Example: the map holds rooms 1 and 2 and user 5,
		// and passing [room 3] leaves user 5 and room 3.
		if(contacts.get(0) instanceof RoomInfo) {
			Iterator<Map.Entry<Long, Contact>> iter = companyUsers.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Long, Contact> entry = iter.next();
				if(entry.getValue() instanceof RoomInfo) {
					iter.remove();
				}
			}
		} else if(contacts.get(0) instanceof UserInfo) {
			Iterator<Map.Entry<Long, Contact>> iter = companyUsers.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Long, Contact> entry = iter.next();
				if(entry.getValue() instanceof UserInfo) {
					iter.remove();
				}
			}
		}
		
		// A later element with an id already present overwrites the earlier one.
		for(Contact c : contacts) {
			companyUsers.put(c.getUserId(), c);
		}
	}
	
	public Map<Long, Contact> getUserMap() {
		return companyUsers;
	}
	
	/**
	 * Collects the UserInfo entries of companyUsers into a new map, so removing from the result
	 * leaves the cache as it was.
	 */
	public Map<Long, Contact> getExternalUsers() {
		Map<Long, Contact> map = new HashMap<Long, Contact>();
		for(Contact c : companyUsers.values()) {
			if(c instanceof UserInfo)
				map.put(c.getUserId(), c);
		}
		return map;
	}
	
	/**
	 * Collects the RoomInfo entries of companyUsers into a new map, the counterpart of
	 * getExternalUsers.
	 */
	public Map<Long, Contact> getCompanyUsers() {
		Map<Long, Contact> map = new HashMap<Long, Contact>();
		for(Contact c : companyUsers.values()) {
			if(c instanceof RoomInfo)
				map.put(c.getUserId(), c);
		}
		return map;
	}
	
	public void resetCompanyUserFlags() {
		if(companyUsers == null)
			return;
		
		Iterator<Contact> ci2 = companyUsers.values().iterator();
		while(ci2.hasNext()) {
			Contact c = ci2.next();
			c.setSelected(false);
			c.setInvited(false);
		}
	}
	
	public Contact getCompanyUser(long userId) {
		return companyUsers.get(userId);
	}
	
	public void addPendingUsers(List<? extends Contact> contacts) {
		if(contacts == null || contacts.size() == 0)
			return;
		
		for(Contact c : contacts)
			addPendingUser(c);
	}
	
	public void addPendingUser(Contact contact) {
		if(contact != null)
			pendingUsers.put(contact.getUserId(), contact);
	}
	
	public Contact getPendingUser(long userId) {
		return pendingUsers.get(userId);
	}

	public void applyStatusToAll(List<? extends Contact> contactList) {
		if(contactList != null && contactList.size() > 0) {
			for(int i = 0; i < contactList.size(); i++) {
				applyStatus(contactList.get(i));
			}
		}
	}
	
	/**
	 * An id other than -1 is matched by id and -1 is matched by phone ignoring case, so list
	 * entries must have a non-null phone then. The loop never stops early, so with several matches
	 * the last one wins, and with no match the contact keeps its own flags.
	 */
	public void applyStatus(Contact contact) {
		if(contact == null)
			return;
		
		for(int i = 0; i < userList.size(); i++) {
			if(contact.getUserId() != -1 && userList.get(i).getUserId() == contact.getUserId() || contact.getUserId() == -1 && userList.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
				contact.setSelected(userList.get(i).isSelected());
				contact.setInvited(userList.get(i).isInvited());
			}
		}
	}
	
	/**
	 * Rebuilds both indexes from scratch. A later group with the same phone overwrites an earlier
	 * one, only positive ids are indexed by id, and a null list throws.
	 */
	public void setGroups(List<ContactInfo> groups) {
		groupsByName.clear();
		groupsById.clear();
		
		for(ContactInfo item : groups) {
			groupsByName.put(item.getPhone(), item);
			
			if(item.getUserId() > 0)
				groupsById.put(item.getUserId(), item);
		}
	}
	
	/**
	 * Unlike setGroups, adds or replaces without clearing, and indexes every group by id even when
	 * the id is zero or negative.
	 */
	public void updateGroups(List<ContactInfo> groups) {
		for(ContactInfo g : groups) {
			String name = g.getPhone();
			if(groupsByName.containsKey(name)) {
				// keep phone book nick name and pinyin from the existing entry
				g.setPhoneBookNick(groupsByName.get(name).getPhoneBookNick());
				g.setPhoneBookPinyin(groupsByName.get(name).getPhoneBookPinyin());
			}
			
			groupsByName.put(name, g);
			groupsById.put(g.getUserId(), g);
		}
	}
	
	/**
	 * Changes the stored object in place; an unknown id is ignored.
	 */
	public void setGroupFlag(Long id, boolean isQijuContact) {
		if(groupsById.containsKey(id)) {
			ContactInfo group = groupsById.get(id);
			group.setQijuContact(isQijuContact);
			groupsById.put(id, group);
			
			String name = group.getPhone();
			if(groupsByName.containsKey(name)) {
				groupsByName.put(name, group);
			}
		}
	}
	
	public void setGroupName(Long id, String name) {
		if(groupsById.containsKey(id)) {
			ContactInfo group = groupsById.get(id);
			// The alias pinyin is computed from the new name, so the two always come from the same
			// text.
			String pinyin = PinyinUtils.toPinyin(name, false);
			group.setAlias(name);
			group.setAliasPinyin(pinyin);
			groupsById.put(id, group);
			
			String phoneNumber = group.getPhone();
			if(groupsByName.containsKey(phoneNumber)) {
				groupsByName.put(phoneNumber, group);
			}
		}
	}

    /**
     * A number not yet known gets a placeholder ContactInfo carrying only phone and phone-book
     * nick and pinyin, stored in groupsByName alone.
     */
    public void mergeGroupNames(HashMap<String, String> groupNames) {
        for(Map.Entry<String, String> entry : groupNames.entrySet()) {
            String phoneNumber = entry.getKey();
            String phoneNickName = entry.getValue();
            String phoneBookPinyin = PinyinUtils.toPinyin(phoneNickName, false);

            if(groupsByName.containsKey(phoneNumber)) {
                groupsByName.get(phoneNumber).setPhoneBookNick(phoneNickName);
                groupsByName.get(phoneNumber).setPhoneBookPinyin(phoneBookPinyin);
            } else {
                ContactInfo nameInfo = new ContactInfo();
                nameInfo.setPhoneBookNick(phoneNickName);
                nameInfo.setPhoneBookPinyin(phoneBookPinyin);
                nameInfo.setPhone(phoneNumber);
                groupsByName.put(phoneNumber, nameInfo);
            }
        }
    }
	
	public Map<String, ContactInfo> getGroupsByName() {
		return groupsByName;
	}
	
	public ContactInfo getGroupById(Long id) {
		return groupsById.get(id);
	}
	
	public ContactInfo getGroupByName(String name) {
		return groupsByName.get(name);
	}

	public void clearCompanyUsers() {
		companyUsers.clear();
	}
	
	public void clearPendingUsers() {
		pendingUsers.clear();
	}
	
	public void putUserIdByName(String name, long userId) {
		userIdsByName.put(name, userId);
	}
	
	public Map<String, Long> getUserIdsByName() {
		return userIdsByName;
	}
	
	public void clearUserIdsByName() {
		userIdsByName.clear();
	}
	
	public void clearGroups() {
		groupsByName.clear();
		groupsById.clear();
	}
	
	/**
	 * Appends without checking for duplicates; updateOrAddUser does that check first.
	 */
	public void addUserToList(Contact contact) {
		userList.add(contact);
	}
	
	/**
	 * Marks the first matching added user invited, or appends the contact marked invited when none
	 * matches, so calling twice with the same contact adds it once.
	 */
	public void updateOrAddUser(Contact contact) {
		boolean found = false;
		for(int i = 0; i < userList.size(); i++) {
			if(contact.getUserId() != -1 && userList.get(i).getUserId() == contact.getUserId() || contact.getUserId() == -1 && userList.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
				userList.get(i).setInvited(true);
				found = true;
				break;
			}
		}
		
		if(!found) {
			contact.setInvited(true);
			addUserToList(contact);
		}
	}
	
	/**
	 * Removes only the first matching added user. Then, in both caches, every entry loses its
	 * invited flag, while selected is cleared only on entries matching the contact.
	 */
	public void removeUser(Contact contact) {
		for(int i = 0; i < userList.size(); i++) {
			if(contact.getUserId() != -1 && userList.get(i).getUserId() == contact.getUserId() || contact.getUserId() == -1 && userList.get(i).getPhone().equalsIgnoreCase(contact.getPhone())) {
				userList.remove(i);
				break;
			}
		}
		
		if(contactGroups != null) {
            Iterator<ContactInfo2> ci2 = contactGroups.values().iterator();
            while(ci2.hasNext()) {
                Contact c = ci2.next();
                if(contact.getUserId() != -1 && c.getUserId() == contact.getUserId() || contact.getUserId() == -1 && c.getPhone().equalsIgnoreCase(contact.getPhone())) {
                    c.setSelected(false);
                }
                c.setInvited(false);
            }
		}

		if(companyUsers != null) {
			Iterator<Contact> ci2 = companyUsers.values().iterator();
			while(ci2.hasNext()) {
				Contact c = ci2.next();
				if(contact.getUserId() != -1 && c.getUserId() == contact.getUserId() || contact.getUserId() == -1 && c.getPhone().equalsIgnoreCase(contact.getPhone())) {
					c.setSelected(false);
				}
				c.setInvited(false);
			}
		}
	}
	
	/**
	 * Answers through removeUserFromList, so a true result also means the first match was removed
	 * from userList.
	 */
	public boolean containsUser(Contact contact){
		if(removeUserFromList(userList, contact.getUserId(), contact.getPhone()))
			return true;
		
		return false;
	}
	
	/**
	 * Any negative id matches by phone ignoring case, unlike the -1 test used elsewhere, and the
	 * phone must be non-null then; other ids match by id. Stops at the first match.
	 */
	private boolean removeUserFromList(List<Contact> users, long userId, String phone){
		for(int i = 0; i < users.size(); i++) {
			if(userId < 0) {
				if(phone.equalsIgnoreCase(users.get(i).getPhone())) {
					users.remove(i);
					return true;
				}
			}
			else {
				if(users.get(i).getUserId() == userId) {
					users.remove(i);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Keeps the RoomInfo entries of userList in their list order.
	 */
	public List<RoomInfo> getCompanyUserList() {
		List<RoomInfo> qchatUsers = new ArrayList<RoomInfo>();
		for(Contact c : userList) {
			if(c instanceof RoomInfo) {
				qchatUsers.add((RoomInfo)c);
			}
		}
		return qchatUsers;
	}
	
	/**
	 * Returns added users whose invited flag is clear; updateOrAddUser sets that flag on every
	 * entry it adds or matches.
	 */
	public List<Contact> getActiveUsers() {
		List<Contact> qijuUsers = new ArrayList<Contact>();
		for(Contact c : userList) {
			if(!c.isInvited())
				qijuUsers.add(c);
		}
		return qijuUsers;
	}
	
	public List<Contact> getUserList() {
		return userList;
	}
	
	public void clearUserList() {
		userList.clear();
	}
	
	/**
	 * Sets aliases in place and returns the same list object; a null list gives null.
	 */
	public List<? extends Contact> applyAliases(List<? extends Contact> contacts) {
		if(contacts == null)
			return null;
		
		for(Contact c : contacts) {
			applyAlias(c);
		}
		return contacts;
	}
	
	/**
	 * A contact with no alias record gets empty strings, overwriting any alias set earlier.
	 */
	public void applyAlias(Contact contact) {
		AliasInfo alias = getAlias(contact.getUserId());
		if(alias != null) {
			contact.setAlias(alias.getAlias());
			contact.setAliasPinyin(alias.getAliasPinyin());
		} else {
			contact.setAlias("");
			contact.setAliasPinyin("");
		}
	}
	
	/**
	 * A null or empty alias deletes the record; an existing record is updated in place with fresh
	 * pinyin.
	 */
	public void setAlias(String alias, long uid) {
		if(TextUtils.isEmpty(alias)) {
			aliases.remove(uid);
		} else {
			AliasInfo info = getAlias(uid);
			if(info == null) {
				AliasInfo alias2 = new AliasInfo();
				alias2.setUid(uid);
				alias2.setAlias(alias);
				alias2.setAliasPinyin(PinyinUtils.toPinyin(alias, false));
				addAlias(alias2);
			} else {
				info.setAlias(alias);
				info.setAliasPinyin(PinyinUtils.toPinyin(alias, false));
			}
		}
	}
	
	/**
	 * A null or empty list leaves the stored aliases as they are instead of clearing them.
	 */
	public void setAliases(List<AliasInfo> aliases) {
		if(aliases == null || aliases.size() == 0)
			return;
		
		LogUtil.logDebug("UserInfoManager", "addInfo2AliasMap list size = " + aliases.size());
		this.aliases.clear();
		
		for(AliasInfo c : aliases) {
			addAlias(c);
		}
	}
	
	public void addAlias(AliasInfo alias) {
		if(alias != null)
			aliases.put(alias.getUid(), alias);
	}
	
	public AliasInfo getAlias(long uid) {
		return aliases.get(uid);
	}
	
	/**
	 * Null when no record exists for the uid.
	 */
	public String getAliasName(long uid) {
		AliasInfo alias = aliases.get(uid);
		return alias == null ? null : alias.getAlias();
	}
	
	public void clearAliases() {
		aliases.clear();
	}


	// ColleagueListFragment reads the cached colleagues back through getUserMap().
	public void cacheUsers(List<? extends Contact> contacts) { addCompanyUsers(contacts); }
	/**
	 * Only copies flags from the added-user list; it stores nothing.
	 */
	public void updateUsers(List<? extends Contact> contacts) { applyStatusToAll(contacts); }
	public void addRoomToList(Contact contact) { addUserToList(contact); }
}
