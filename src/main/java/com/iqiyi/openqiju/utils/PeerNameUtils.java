/*
 * Resolves a user id to a contact record or a display name by consulting several in-memory sources
 * held by UserInfoManager: the contact group (getContactById), the company user
 * (getCachedContact), the pending user and the group entry (getRemoteContact). Each lookup first
 * works out the local user id, from the current user when one is set and otherwise from UserPrefs,
 * so the local user is answered from QijuApp and never from a group entry. setPeerName and
 * updateContact push an alias or a fresh profile into every source holding the id and into the
 * contact table. resolvePeerName falls back to a server fetch and reports late names through a
 * listener.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.analytics.event.UserRecordDao;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.manager.ListInfoManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;

public class PeerNameUtils {
    
    /**
     * Builds one merged UserInfo. When a group entry exists it is the base, and the avatar comes
     * from the contact group, else the company user, else the pending user. Without a group entry
     * the contact group wins, then the company user, then the pending user. Example: a group entry
     * plus a company user but no contact group gives the group nickname with the company user's
     * avatar and email. Returns null when no source knows the id.
     */
    public static Contact getContact(long userId) {
        long localUserId;
        if (QijuApp.hasCurrentUser()) {
            localUserId = QijuApp.getCurrentUser().getUserId();
        } else {
            localUserId = UserPrefs.getUserId(QijuApp.getAppContext());
        }
        if (userId == localUserId) {
            return QijuApp.getCurrentUser();
        } else {
            ContactInfo group = getRemoteContact(userId);
            Contact companyGroup = getContactById(userId);
            Contact companyUser = getCachedContact(userId);
            Contact pendingUser = UserInfoManager.getInstance().getPendingUser(userId);
            UserInfo contact = null;
            if (group == null) {
                if (companyGroup == null) {
                    if (companyUser == null) {
                        if (pendingUser != null) {
                            contact = new UserInfo(pendingUser);
                            // The email and phone copied from a pending user are cleared, so only
                            // its name and avatar survive.
                            contact.setEmail("");
                            contact.setPhone("");
                        }
                    } else {
                        contact = new UserInfo(companyUser);
                    }
                } else {
                    contact = new UserInfo(companyGroup);
                    if (companyUser != null) {
                        contact.setEmail(companyUser.getEmail());
                    }
                }
            } else {
                contact = new UserInfo(group);
                if (companyGroup != null) {
                    contact.setAvatar(companyGroup.getAvatar());
                    if (companyUser != null) {
                        contact.setEmail(companyUser.getEmail());
                    }
                } else if (companyUser != null) {
                    contact.setAvatar(companyUser.getAvatar());
                    contact.setEmail(companyUser.getEmail());
                } else if (pendingUser != null) {
                    contact.setAvatar(pendingUser.getAvatar());
                }
            }
            if (contact != null) {
                // applyAlias runs after the merge on whichever base was chosen; a null result
                // skips it.
                UserInfoManager.getInstance().applyAlias(contact);
            }
            return contact;
        }
    }
    
    /**
     * Uses a different order from getContact: contact group, company user, pending user, then the
     * group entry. It returns the first nickname found and defaultName only when none knows the
     * id, and it never calls applyAlias.
     */
    public static String getPeerName(String defaultName, long userId) {
        long localUserId;
        if (QijuApp.hasCurrentUser()) {
            localUserId = QijuApp.getCurrentUser().getUserId();
        } else {
            localUserId = UserPrefs.getUserId(QijuApp.getAppContext());
        }
        if (userId == localUserId) {
            return QijuApp.getCurrentUser().getNickname();
        } else {
            Contact contact = getContactById(userId);
            if (contact != null) {
                return contact.getNickname();
            } else {
                contact = getCachedContact(userId);
                if (contact != null) {
                    return contact.getNickname();
                } else {
                    contact = UserInfoManager.getInstance().getPendingUser(userId);
                    if (contact != null) {
                        return contact.getNickname();
                    } else {
                        ContactInfo contactInfo = getRemoteContact(userId);
                        if (contactInfo != null) {
                            return contactInfo.getNickname();
                        } else {
                            return defaultName;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores nickname as the alias for userId in the alias map, the user record table, each
     * in-memory entry holding the id, the contact table row of a group entry and the list manager.
     * A null or empty nickname becomes "" with an empty pinyin, so clearing an alias takes the
     * same path.
     */
    public static void setPeerName(String nickname, long userId) {
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        String pinyin = nickname.isEmpty() ? "" : PinyinUtils.toPinyin(nickname, false);
        UserInfoManager.getInstance().setAlias(nickname, userId);
        UserRecordDao.insert(userId, nickname, pinyin);
        Contact contact = getContactById(userId);
        if (contact != null) {
            contact.setAlias(nickname);
            contact.setAliasPinyin(pinyin);
        }
        contact = getCachedContact(userId);
        if (contact != null) {
            contact.setAlias(nickname);
            contact.setAliasPinyin(pinyin);
        }
        contact = UserInfoManager.getInstance().getPendingUser(userId);
        if (contact != null) {
            contact.setAlias(nickname);
            contact.setAliasPinyin(pinyin);
        }
        // Only a group entry is persisted, keyed by the local user and stamped with the current
        // time. The id here is read from the current user, with no UserPrefs fallback.
        ContactInfo contactInfo = getRemoteContact(userId);
        if (contactInfo != null) {
            long localUserId = QijuApp.getCurrentUser().getUserId();
            long now = System.currentTimeMillis();
            ContactDaoManager.contactDao.updateAlias(localUserId, userId, nickname, now);
            UserInfoManager.getInstance().setGroupName(Long.valueOf(userId), nickname);
        }
        ListInfoManager.getInstance().setAlias(nickname, userId);
    }

    /**
     * Copies nickname, pinyin and avatar from a fetched record into each source holding the same
     * id. Email goes only into the company user entry, and only when non-empty, so a reply without
     * an email keeps the one already known. The group entry is changed in memory and then written
     * to the contact table with the current time.
     */
    public static void updateContact(ContactInfo contactInfo) {
        long userId = contactInfo.getUserId();
        String nickname = contactInfo.getNickname();
        String avatar = contactInfo.getAvatar();
        String email = contactInfo.getEmail();
        String pinyin = contactInfo.getPinyin();
        Contact contact = getContactById(userId);
        if (contact != null) {
            contact.setNickname(nickname);
            contact.setPinyin(pinyin);
            contact.setAvatar(avatar);
        }
        contact = getCachedContact(userId);
        if (contact != null) {
            contact.setNickname(nickname);
            contact.setPinyin(pinyin);
            contact.setAvatar(avatar);
            if (!TextUtils.isEmpty(email)) {
                contact.setEmail(email);
            }
        }
        contact = UserInfoManager.getInstance().getPendingUser(userId);
        if (contact != null) {
            contact.setNickname(nickname);
            contact.setPinyin(pinyin);
            contact.setAvatar(avatar);
        }
        ContactInfo contactGroup = getRemoteContact(userId);
        if (contactGroup != null) {
            contactGroup.setNickname(nickname);
            contactGroup.setPinyin(pinyin);
            contactGroup.setAvatar(avatar);
            long localUserId = QijuApp.getCurrentUser().getUserId();
            long now = System.currentTimeMillis();
            ContactDaoManager.contactDao.updateContact(localUserId, contactGroup, now);
        }
    }
    
    /**
     * Returns null both when no group entry has this name and when the match is the local user, so
     * callers never get their own record.
     */
    public static ContactInfo findRemoteByName(String name) {
        long localUserId;
        if (QijuApp.hasCurrentUser()) {
            localUserId = QijuApp.getCurrentUser().getUserId();
        } else {
            localUserId = UserPrefs.getUserId(QijuApp.getAppContext());
        }
        ContactInfo info = UserInfoManager.getInstance().getGroupByName(name);
        ContactInfo target;
        if (info == null || info.getUserId() == localUserId) {
            target = null;
        } else {
            target = info;
        }
        return target;
    }

    /**
     * Applies the same local-user rule as findRemoteByName but keyed by id. Every merge and update
     * path goes through it, so the local user's group entry is never merged or rewritten.
     */
    public static ContactInfo getRemoteContact(long userId) {
        long localUserId;
        if (QijuApp.hasCurrentUser()) {
            localUserId = QijuApp.getCurrentUser().getUserId();
        } else {
            localUserId = UserPrefs.getUserId(QijuApp.getAppContext());
        }
        ContactInfo info = UserInfoManager.getInstance().getGroupById(Long.valueOf(userId));
        ContactInfo target;
        if (info == null || info.getUserId() == localUserId) {
            target = null;
        } else {
            target = info;
        }
        return target;
    }
    public static Contact getCachedContact(long userId) {
        return UserInfoManager.getInstance().getCompanyUser(userId);
    }

    public static Contact getContactById(long userId) {
        return UserInfoManager.getInstance().getContactGroup(userId);
    }

    public static boolean hasContact(long userId) {
        return UserInfoManager.getInstance().getContactGroup(userId) != null;
    }
    
    /**
     * Returns a name at once and may also report one through listener. When getContact finds the
     * peer, its display name is returned and sent to the listener synchronously. Otherwise the
     * unknown-name hint is returned, and the server's nickname, or that same hint on error,
     * reaches the listener later.
     */
    public static String resolvePeerName(long peerId, final PeerNameUpdateListener listener) {
        String unknowname = QijuApp.getAppContext().getResources().getString(R.string.qiju_hint_unknow);
        String username = unknowname;
        Contact contact = PeerNameUtils.getContact(peerId);
        if (contact != null) {
            username = contact.getDisplayName();
            if (listener != null) {
                listener.onPeerNameUpdate(contact.getDisplayName());
            }
        } else {
            // Not known locally: fetch from the server and report the name through the listener.
            final String fusername = username;
            ContactApi.fetchContact(QijuApp.getAppContext(), QijuApp.getCurrentUser().getUserId(), QijuApp.getCurrentUser().getAuthCookie(), peerId, new UIUtils.UIResponseCallback2() {
                @Override
                public void uiCallback(Context context, Object result) {
                    onContactLoaded(context, (ContactInfo) result);
                }
                
                public void onContactLoaded(Context context, ContactInfo contact) {
                    if (listener != null) {
                        listener.onPeerNameUpdate(contact.getNickname());
                    }
                }

                @Override
                public void uiCallbackError(Context context, String code, String error) {
                    if (listener != null) {
                        // fusername still holds the unknown hint, since username changes only on
                        // the local path.
                        listener.onPeerNameUpdate(fusername);
                    }
                }
            });
        }
        return username;
    }
    
    /**
     * A peerId that is null or not a decimal long, such as "12x", makes parseLong throw before
     * resolvePeerName runs. The unknown hint is returned and the listener is never called.
     */
    public static String resolvePeerNameFromString(String peerId, PeerNameUpdateListener listener) {
        String unknowname = QijuApp.getAppContext().getResources().getString(R.string.qiju_hint_unknow);
        String username = unknowname;
        try {
            username = resolvePeerName(Long.parseLong(peerId), listener);
        } catch (NumberFormatException nfe) {
            
        }
        return username;
    }
}
