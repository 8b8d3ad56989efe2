/*
 * Static helpers used by several screens. They send text to other apps (the WeChat SDK first, then
 * a plain send intent) and open the group or peer call screen with its extras. They also build
 * letter indexes, fold call history, sync the phone book with the server and tear an account down
 * on logout. Helpers that start an activity from a plain Context add FLAG_ACTIVITY_NEW_TASK, which
 * the platform requires outside an Activity. The contact sync reads the phone book on a new
 * thread, uploads the numbers, and reports the outcome through AliasManager either way.
 */
package com.iqiyi.openqiju.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.http.HttpResult;
import com.iqiyi.openqiju.http.QijuHttpAction;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.manager.AliasManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.ui.activity.GroupVideoChatActivity;
import com.iqiyi.openqiju.ui.activity.PeerVideoChatActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sharing (send intents), joining meetings and rooms (the call screens), and list helpers.
 */
public class ShareUtils {

    /**
     * Package that the fallback send intent is aimed at.
     */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    // ---- share ----

    private static void send(Context context, String packageName, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null subject is left out of the intent and also leaves the chooser without a title.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // When the target app is not installed, the package is dropped, so the chooser offers
        // every app that takes plain text instead of finding nothing.
        if (packageName != null) {
            intent.setPackage(packageName);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setPackage(null);
            }
        }
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof android.app.Activity)) {
            // The flag goes on the chooser because the chooser is the intent that is actually
            // started.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** 120 x 120 pixels stay under the SDK's THUMB_LENGTH_LIMIT (64 KB) even at 3 bytes a pixel. */
    private static final int WECHAT_THUMB_SIZE = 120;

    /**
     * Sends the message to WeChat through its SDK (WeChat answers in WXEntryActivity); false when
     * WeChat is not installed or the SDK refuses the message, so the caller falls back to a send intent.
     */
    private static boolean sendToWechat(Context context, WXMediaMessage.IMediaObject object, String title,
                                        String description, Drawable icon, int scene) {
        // The third argument turns off the SDK's signature check.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
        if (!api.isWXAppInstalled()) {
            return false;
        }
        WXMediaMessage message = new WXMediaMessage(object);
        message.title = title;
        message.description = description;
        if (icon != null) {
            // The icon is drawn over white at 120 x 120, so the thumbnail has no transparent parts
            // whatever the icon's size.
            Bitmap thumb = Bitmap.createBitmap(WECHAT_THUMB_SIZE, WECHAT_THUMB_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumb);
            canvas.drawColor(Color.WHITE);
            icon.setBounds(0, 0, WECHAT_THUMB_SIZE, WECHAT_THUMB_SIZE);
            icon.draw(canvas);
            message.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WeChat echoes the transaction string in its reply; the current time makes it differ from
        // one request to the next.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        return api.sendReq(req);
    }

    public static void shareToWechat(Context context, String text) {
        // Plain text goes to a chat (the session scene), and the same text also serves as the
        // description.
        if (!sendToWechat(context, new WXTextObject(text), null, text, null, SendMessageToWX.Req.WXSceneSession)) {
            send(context, WECHAT_PACKAGE, null, text);
        }
    }

    public static void shareToWechat(Context context, String title, String message, String url, Drawable icon) {
        if (!sendToWechat(context, new WXWebpageObject(url), title, message, icon, SendMessageToWX.Req.WXSceneSession)) {
            // The fallback cannot carry a link card, so the title, message and URL are joined on
            // three lines of plain text.
            send(context, WECHAT_PACKAGE, title, title + "\n" + message + "\n" + url);
        }
    }

    public static void shareToWeChatMoment(Context context, String subject, String text) {
        // The timeline scene posts to Moments; the fallback is the same intent as a chat share,
        // with the subject kept.
        if (!sendToWechat(context, new WXTextObject(text), subject, text, null, SendMessageToWX.Req.WXSceneTimeline)) {
            send(context, WECHAT_PACKAGE, subject, text);
        }
    }

    public static void shareBySms(Context context, String phone, String text) {
        // A smsto: URI with an empty number opens the messaging app with no recipient; the body
        // travels in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
        intent.putExtra("sms_body", text);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void sendSms(Context context, String phone, String text) {
        shareBySms(context, phone, text);
    }

    public static void shareByEmail(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the whole clip with one plain-text item that has no label.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    // ---- join: the call screens ----

    private static void startRoom(Context context, String roomId, String sessionId, int access,
                                  String password, String name, GeneralActionCallback callback) {
        // At least one of room id and session id is needed; with neither, the callback hears the
        // failure and no screen opens.
        if (TextUtils.isEmpty(roomId) && TextUtils.isEmpty(sessionId)) {
            if (callback != null) {
                callback.onFailure(context.getString(com.iqiyi.openqiju.R.string.join_room_session_id_error));
            }
            return;
        }
        Intent intent = new Intent(context, GroupVideoChatActivity.class);
        // These extras are read by the group call screen; join is true and needCreate false here,
        // while shareRecords sets the opposite pair for a new call.
        intent.putExtra("groupId", "qijuProGroup");
        intent.putExtra("roomId", roomId);
        intent.putExtra("callId", sessionId);
        // With no logged-in user the creator is sent as "0".
        intent.putExtra("creator", String.valueOf(QijuApp.getUserInfo() == null ? 0 : QijuApp.getUserInfo().getUserId()));
        intent.putExtra("access", access);
        intent.putExtra("password", password);
        intent.putExtra("roomName", name);
        intent.putExtra("invited", false);
        intent.putExtra("needCreate", false);
        intent.putExtra("transfered", false);
        intent.putExtra("passThrough", false);
        intent.putExtra("join", true);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Success means only that the screen was started, not that the room was entered.
        if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        }
    }

    public static void joinMeeting(Context context, String roomId, String sessionId, int access, GeneralActionCallback callback) {
        startRoom(context, roomId, sessionId, access, null, null, callback);
    }

    /**
     * joinRoom passes the same arguments as joinMeeting, so the two behave alike.
     */
    public static void joinRoom(Context context, String roomId, String sessionId, int access, GeneralActionCallback callback) {
        startRoom(context, roomId, sessionId, access, null, null, callback);
    }

    public static void joinRoomWithPassword(Context context, String roomId, String password, String name, int access,
                                            GeneralActionCallback callback) {
        // The session id is null here, so roomId must be non-empty or the join fails at once.
        startRoom(context, roomId, null, access, password, name, callback);
    }

    public static void joinLiveshow(Context context, String roomId, String sessionId, GeneralActionCallback callback) {
        // A live show always joins with access 0.
        startRoom(context, roomId, sessionId, 0, null, null, callback);
    }

    /**
     * Calls one peer (a contact, or a room by its id); type is the room type of the call.
     */
    public static void shareRecord(Context context, long peerId, int type) {
        Intent intent = new Intent(context, PeerVideoChatActivity.class);
        intent.putExtra("remote_user", String.valueOf(peerId));
        // The peer id goes out as a string, and PeerNameUtils is given it both as text and as a
        // number to find the display name.
        intent.putExtra("remote_user_name", PeerNameUtils.getPeerName(String.valueOf(peerId), peerId));
        intent.putExtra("is_initiator", true);
        intent.putExtra("is_video", true);
        intent.putExtra("is_sharescreen", false);
        intent.putExtra("qiju_video_mode", false);
        intent.putExtra("room_type", type);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Calls several peers at once: a new group call that invites them.
     */
    public static void shareRecords(Context context, List<Long> peerIds, int type) {
        // Ids become strings for the string-list extra, and peerId carries the same ids
        // comma-joined, so [12, 34] gives "12,34".
        ArrayList<String> members = new ArrayList<>();
        for (Long id : peerIds) {
            members.add(String.valueOf(id));
        }
        Intent intent = new Intent(context, GroupVideoChatActivity.class);
        intent.putExtra("groupId", "qijuProGroup");
        intent.putExtra("peerId", TextUtils.join(",", peerIds));
        intent.putStringArrayListExtra("inviteMembers", members);
        // Needs a logged-in user, because getUserInfo() is dereferenced directly.
        intent.putExtra("creator", String.valueOf(QijuApp.getUserInfo().getUserId()));
        intent.putExtra("invited", false);
        intent.putExtra("needCreate", true);
        intent.putExtra("transfered", false);
        intent.putExtra("passThrough", false);
        intent.putExtra("join", false);
        intent.putExtra("room_type", type);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- lists ----

    /**
     * Index letter of a contact as the list headers show it: the first letter of its display
     * pinyin, "#" for anything outside A-Z.
     */
    private static String letterOf(Contact contact) {
        String pinyin = contact.getDisplayPinyin();
        String name = contact.getDisplayName();
        // An empty pinyin or name, or a name whose upper-cased first character
        // DefaultAvatarUtils.isValidXmlChar rejects, is filed under "#".
        if (TextUtils.isEmpty(pinyin) || TextUtils.isEmpty(name)
                || !DefaultAvatarUtils.isValidXmlChar(name.toUpperCase().charAt(0))) {
            return "#";
        }
        char c = pinyin.toUpperCase().charAt(0);
        // The pinyin "zhang\tsan" gives "Z", and a pinyin that starts with a digit gives "#".
        return c < 'A' || c > 'Z' ? "#" : String.valueOf(c);
    }

    /**
     * Letter to the position of the first item under it, in list order.
     */
    public static Map<String, Integer> buildLetterMap(List<? extends Contact> contacts) {
        // LinkedHashMap keeps the letters in first-seen order, so the list must already be sorted
        // for the index to run A to Z; letters A, A, B give {A=0, B=2}, and a letter that shows up
        // again later keeps its first position.
        Map<String, Integer> map = new LinkedHashMap<>();
        if (contacts == null) {
            return map;
        }
        for (int i = 0; i < contacts.size(); i++) {
            String letter = letterOf(contacts.get(i));
            if (!map.containsKey(letter)) {
                map.put(letter, i);
            }
        }
        return map;
    }

    public static String[] buildLetters(Map<String, Integer> letterMap) {
        // The letters come out in the map's iteration order, which for buildLetterMap's map is
        // first-seen order.
        return letterMap.keySet().toArray(new String[0]);
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Both times are read in the default time zone; the year and the day of the year must both
        // match, so the same date in different years counts as different.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    /**
     * Two call rows fold into one when they hold the same call with the same peers on the same
     * day: one peer list, one initiator, one type and one answered state per merged record.
     */
    public static boolean canMerge(MergedCallRecord upper, MergedCallRecord lower) {
        // Peer lists are compared as comma-joined strings, so order counts: [1,2] and [2,1] do not
        // merge. The day test pairs the upper record's last time with the lower one's first, the
        // two ends that meet in the list.
        return TextUtils.equals(TextUtils.join(",", upper.getPeerIdList()), TextUtils.join(",", lower.getPeerIdList()))
                && upper.getGroupCall() == lower.getGroupCall()
                && upper.getInitiator() == lower.getInitiator()
                && upper.getType() == lower.getType()
                && upper.getCallAccepted() == lower.getCallAccepted()
                && isSameDay(upper.getLastTimestamp(), lower.getFirstTimestamp());
    }

    /**
     * Folds consecutive calls that canMerge into merged records, keeping the order.
     */
    public static List<MergedCallRecord> mergeRecords(List<CallRecord> records) {
        List<MergedCallRecord> merged = new ArrayList<>();
        if (records == null) {
            return merged;
        }
        for (CallRecord record : records) {
            // Each call first becomes a one-call merged record, so canMerge compares records of
            // the same kind.
            MergedCallRecord item = new MergedCallRecord(record);
            // Only the last merged record is tried, so equal calls split by a different one stay
            // apart: A, A, B, A gives three rows.
            MergedCallRecord last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && canMerge(last, item)) {
                // The absorbed call's ids, times and durations are appended to the record that
                // takes it in, in list order.
                last.addCallId(item.getCallIds());
                last.appendTimestamps(item.getTimestamps());
                last.appendDurations(item.getDurations());
            } else {
                merged.add(item);
            }
        }
        return merged;
    }

    // ---- phone book ----

    /**
     * Phone number to name of every contact in the address book.
     */
    public static HashMap<String, String> readContacts(Context context) {
        HashMap<String, String> map = new HashMap<>();
        if (context == null) {
            return map;
        }
        Cursor cursor = null;
        try {
            // Asks for every phone-number row with its contact's display name, so a contact with
            // several numbers gives several entries.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String phone = cursor.getString(0);
                if (!TextUtils.isEmpty(phone)) {
                    // Numbers are reduced to digits and '+', so "12 34-56" becomes "123456"; a
                    // later row with the same number overwrites the earlier name.
                    map.put(phone.replaceAll("[^0-9+]", ""), cursor.getString(1));
                }
            }
        } catch (SecurityException e) {
            // Without the contacts permission the listener is told, and an empty map is returned.
            AliasManager.getInstance().notifyNoPermission();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Sends the address book to the server, which answers with the numbers that belong to users;
     * those become known users and the listener hears that the sync is done.
     */
    public static void uploadContacts(final Context context, final HashMap<String, String> phoneMap) {
        // The numbers and names are packed into one JSON object; if that fails, nothing is
        // uploaded and nobody is told.
        JSONObject list = new JSONObject();
        try {
            for (Map.Entry<String, String> e : phoneMap.entrySet()) {
                list.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        QijuHttpAction.fetchContactStatus(context, UserPrefs.getUserId(context), UserPrefs.getAuthCookie(context),
                QijuApp.getDeviceId_2(), list, new RequestCanceller.ResponseCallback() {
                    @Override
                    public void onResponse(HttpResult result) {
                        if (result.isSuccess()) {
                            // the phone book is kept in the contact store, its users with their ids
                            Map<String, ContactInfo> book = new LinkedHashMap<>();
                            for (Map.Entry<String, String> e : phoneMap.entrySet()) {
                                ContactInfo c = new ContactInfo();
                                // Every phone-book number starts as an entry with user id -1,
                                // meaning it belongs to no known user.
                                c.setUserId(-1);
                                c.setPhone(e.getKey());
                                book.put(e.getKey(), c);
                            }
                            List<ContactInfo> users = JsonModelParser.parseContactList(result.getData());
                            if (users != null) {
                                for (ContactInfo u : users) {
                                    // A number the server returns replaces its placeholder with
                                    // the server's record, and the user id is also filed under the
                                    // phone-book name, or under the number when there is no name.
                                    book.put(u.getContactPhone(), u);
                                    String name = phoneMap.get(u.getContactPhone());
                                    UserInfoManager.getInstance().putUserIdByName(name != null ? name : u.getContactPhone(), u.getUserId());
                                }
                            }
                            // Every entry, user or not, gets its phone-book name and full pinyin,
                            // the form that sorting and search use.
                            for (ContactInfo c : book.values()) {
                                String name = phoneMap.get(c.getContactPhone());
                                c.setPhoneBookNick(name);
                                c.setPhoneBookPinyin(PinyinUtils.toPinyin(name, false));
                            }
                            // All entries are written for the logged-in user with one shared
                            // timestamp before the listeners hear that the sync is done.
                            ContactDaoManager.contactDao.upsertAll(UserPrefs.getUserId(context), new ArrayList<>(book.values()),
                                    System.currentTimeMillis());
                            AliasManager.getInstance().notifyContactStatusSynced();
                        } else {
                            // On failure the listeners are only told that refreshing has stopped.
                            AliasManager.getInstance().notifyRefreshing(false);
                        }
                    }
                });
    }

    public static void syncContacts(final Context context) {
        // The content-resolver query runs on a new thread so the caller is not blocked; an empty
        // phone book, a denied permission included, ends with refreshing off and no upload.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> map = readContacts(context);
                if (map.size() > 0) {
                    uploadContacts(context, map);
                } else {
                    AliasManager.getInstance().notifyRefreshing(false);
                }
            }
        }.start();
    }

    // ---- account, push and files of the start, login and settings screens ----

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /** After a login: the app registers with WeChat for sharing. */
    public static void init(Context context) {
        // Registers the app id with the WeChat SDK; sendToWechat builds its API object with the
        // same id.
        com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false).registerApp(WECHAT_APP_ID);
    }

    /** Forgets the saved login, so the next start does not log in again. */
    public static void clearLoginInfo(Context context) {
        // Zero and empty strings are the values that stand for no saved login.
        UserPrefs.saveUserId(context, 0L);
        UserPrefs.saveToken(context, "");
        UserPrefs.saveAuthCookie(context, "");
    }

    /** The current user becomes an empty one and the background service stops. */
    public static void clearUserInfo(Context context) {
        QijuApp.setUserInfo(new com.iqiyi.openqiju.model.UserInfo());
        QijuApp.stopMainService();
    }

    /** Drops the lists of the account that was logged in. */
    public static void clearAccountCache(Context context) {
        UserInfoManager.getInstance().clearCompanyUsers();
        UserInfoManager.getInstance().clearUserList();
    }

    public static void clearCache(Context context) {
        clearAccountCache(context);
    }

    /**
     * Push is turned off first, while the user info still holds the id and cookie that disablePush
     * sends; clearUserInfo then replaces them with an empty user.
     */
    public static void logout(Context context) {
        disablePush(context);
        clearLoginInfo(context);
        clearUserInfo(context);
        clearAccountCache(context);
    }

    public static void startLogin(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, com.iqiyi.openqiju.ui.activity.LoginActivity.class));
        // The calling screen is finished, so Back does not return to it.
        activity.finish();
    }

    /** Registers for push; the push receiver uploads the token it gets. */
    public static void enablePush(Context context) {
        AppUtils.initPush(context);
    }

    /** Tells the server to send no more pushes to this device and stops the push client. */
    public static void disablePush(Context context) {
        com.iqiyi.openqiju.model.UserInfo user = QijuApp.getUserInfo();
        // The server is told only for a real user, with an id other than 0; the local push client
        // is unregistered either way.
        if (user.getUserId() != 0) {
            com.iqiyi.openqiju.api.ContactApi.pushUnregister(context, user.getUserId(), user.getAuthCookie(),
                    QijuApp.getDeviceId_2(), new UIUtils.UIResponseCallback2() {
                        @Override
                        public void uiCallback(Context context, Object data) {
                        }

                        @Override
                        public void uiCallbackError(Context context, String code, String msg) {
                            LogUtil.logDebug("ShareUtils", "push unregister failed: " + code + " " + msg);
                        }
                    });
        }
        com.xiaomi.mipush.sdk.MiPushClient.unregisterPush(context);
    }

    /** A missed meeting is joined like any other. */
    public static void confirmMeeting(Context context, String roomId, String sessionId, int access,
                                      GeneralActionCallback callback) {
        joinMeeting(context, roomId, sessionId, access, callback);
    }

    /** The part of a camera capture's file name that is the same when the capture is read back. */
    public static String getUniqueSuffix() {
        // The user id is used, so captures made under different accounts get different names.
        return String.valueOf(QijuApp.getUserInfo().getUserId());
    }

    public static String getCaptureFileSuffix() {
        return getUniqueSuffix();
    }

    /** Opens the image grid; a picked image goes on to the crop screen. */
    public static void selectImage(android.app.Activity activity, int selectType) {
        Intent intent = new Intent(activity, com.iqiyi.openqiju.ui.activity.MultiImageSelectActivity.class);
        // SelectType is passed on for the image grid to read.
        intent.putExtra("SelectType", selectType);
        activity.startActivity(intent);
    }

    public static void openImageSelector(android.app.Activity activity, int selectType) {
        selectImage(activity, selectType);
    }

    /** Writes the bitmap as PNG (format 1) or JPEG into dir, creating dir when asked. */
    public static boolean saveBitmap(String dir, android.graphics.Bitmap bitmap, String fileName, int format,
                                     boolean createDir) {
        java.io.File folder = new java.io.File(dir);
        // The folder is created only when asked; otherwise a missing folder makes opening the file
        // throw, and the method returns false.
        if (createDir && !folder.exists()) {
            folder.mkdirs();
        }
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(new java.io.File(folder, fileName));
            // Compressed at quality 100; the PNG format ignores the quality value.
            return bitmap.compress(format == 1 ? android.graphics.Bitmap.CompressFormat.PNG
                    : android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        } catch (java.io.IOException e) {
            LogUtil.logDebug("ShareUtils", "saveBitmap failed: " + e.getMessage());
            return false;
        } finally {
            // The stream is closed in every case, and an error while closing is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /** Uploads one image the way the avatar screen does; the callback gets its share URL. */
    public static void uploadFile(String path, com.iqiyi.openqiju.m.FileUploader.UploadCallback callback) {
        List<com.iqiyi.upload.model.CommonUploadData> dataList = new ArrayList<com.iqiyi.upload.model.CommonUploadData>();
        // One image entry for the uploader: an external share with expiry 0 and an empty share
        // target.
        com.iqiyi.upload.model.CommonUploadData uploadData = new com.iqiyi.upload.model.CommonUploadData();
        uploadData.setFilePath(path);
        uploadData.setBizId("qiju_pro");
        uploadData.setAuthToken("YOUR_AUTH_TOKEN");
        uploadData.setShareExpire(0L);
        uploadData.setShareTarget("");
        uploadData.setShareType("external");
        uploadData.setUploadType(com.iqiyi.cloud.upload.client.CloudUploader.FileType.UPLOAD_FILE_TYPE_IMAGE);
        dataList.add(uploadData);
        // The uploader starts at once, and its results reach the callback.
        new com.iqiyi.openqiju.m.FileUploader("YOUR_AUTH_TOKEN", 0, dataList, callback).start();
    }

    /** A network failure gets its own message here (true); other codes are left to the screen. */
    public static boolean handleCommonError(Context context, String code) {
        // The constant is the receiver of equals, so a null code gives false.
        if (RequestCanceller.QIJU_NETWORK_ERROR_CODE.equals(code)) {
            com.iqiyi.openqiju.ui.widget.toast.ToastManager.show(
                    context.getString(com.iqiyi.openqiju.R.string.qiju_hint_network_error), android.widget.Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    public static boolean handleUploadError(Context context, String code) {
        // Upload errors get the same handling as any other request error.
        return handleCommonError(context, code);
    }
}
