/*
 * Builds the request for each server call of the client and hands it to RequestCanceller. Most
 * methods copy their arguments into a Bundle of string parameters, use UrlUtils.appendQuery to
 * attach that Bundle as a query to an ApiUrls endpoint, log the call, and pass the result to
 * getRequest, postRequest or sendRequest with a label and the caller's callback. Three calls
 * instead drop the leading '?' and send the encoded parameters as a separate body to the bare
 * endpoint. The class keeps no state, so calls may come in any order; the only shared helper is
 * programParams, used by the two live-stream calls.
 */
package com.iqiyi.openqiju.http;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iqiyi.openqiju.http.api.ApiUrls;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.http.request.RequestCanceller.ResponseCallback;
import com.iqiyi.openqiju.http.request.RequestCanceller.ResponseCallback2;
import com.iqiyi.openqiju.model.ClientInfo;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods; every method returns void, so a result reaches the caller only through the
 * listener passed in.
 */
public class QijuHttpAction {

	/**
	 * 根据手机号获取验证码
	 * 
	 * @param phone
	 */
	public static void getAuthcode(Context c, String areaCode, String phone,
			String version, String vCode, ResponseCallback listener) {
		// The four string arguments go into the query unchanged, with no check for null or empty
		// values before they reach UrlUtils.appendQuery.
		Bundle params = new Bundle();
		params.putString("areaCode", areaCode);
		params.putString("phone", phone);
		params.putString("version", version);
		params.putString("vCode", vCode);
		String url = UrlUtils.appendQuery(ApiUrls.GET_AUTHCODE, params);
		// Only the endpoint constant is logged, not the assembled url, so the phone number and
		// codes in the query stay out of the debug output; most methods below log the same way.
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getAuthcode, URL: " + ApiUrls.GET_AUTHCODE);
		// getRequest receives the full URL with the query already attached, and the label matches
		// the method name.
		RequestCanceller.getRequest(c, url, "getAuthcode", listener);
	}

	/**
	 * 根据手机号和验证码登陆
	 * 
	 * @param phone
	 * @param code
	 */
	public static void login(Context c, String areaCode, String phone,
			String code, ResponseCallback listener) {
		// Same shape as getAuthcode, but code replaces version and vCode, so a login request
		// carries three keys.
		Bundle params = new Bundle();
		params.putString("areaCode", areaCode);
		params.putString("phone", phone);
		params.putString("code", code);
		String url = UrlUtils.appendQuery(ApiUrls.LOGIN, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] login, URL: " + ApiUrls.LOGIN);
		RequestCanceller.getRequest(c, url, "login", listener);
	}

	/**
	 * 自动登陆，根据用户id和authCookie
	 * 
	 * @param id
	 * @param authCookie
	 */
	public static void autoLogin(Context c, long id, String authCookie,
			String version, ResponseCallback listener) {
		Bundle params = new Bundle();
		// The numeric id is stored as decimal text because every value in these Bundles is a
		// string; for example 1024L becomes "1024".
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// p is always the fixed text "7", and v is the caller's version string; neither depends on
		// the other arguments.
		params.putString("p", "7");
		params.putString("v", version);
		String url = UrlUtils.appendQuery(ApiUrls.AUTO_LOGIN, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] autoLogin, URL: " + ApiUrls.AUTO_LOGIN);
		// Unlike login and getAuthcode, this call goes through sendRequest, still with the query
		// inside the URL.
		RequestCanceller.sendRequest(c, url, "autoLogin", listener);
	}

	/**
	 * 获取用户的会议室列表
	 * 
	 * @param id
	 * @param authcookie
	 */
	public static void getRoomList(Context c, int appId, long id,
			String authcookie, ResponseCallback listener) {
		Bundle params = new Bundle();
		// appId is an int and id a long, and both are formatted as plain decimal digits;
		// getContactList builds its first three keys the same way.
		params.putString("appId", Integer.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		String url = UrlUtils.appendQuery(ApiUrls.ROOM_LIST, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getRoomList, URL: " + ApiUrls.ROOM_LIST);
		RequestCanceller.getRequest(c, url, "getRoomList", listener);
	}

	/**
	 * 获取同事列表
	 * 
	 * @param id
	 * @param authcookie
	 */
	public static void getContactList(Context c, int appId, long id,
			String authcookie, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("appId", Integer.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		// status is fixed at "0" for every call, so a caller cannot ask for another value.
		params.putString("status", "0");
		String url = UrlUtils.appendQuery(ApiUrls.CONTACT_LIST, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getContactList, URL: " + ApiUrls.CONTACT_LIST);
		// The label passed here is getColleagueList rather than this method's name, so anything
		// keyed on the label sees that string.
		RequestCanceller.getRequest(c, url, "getColleagueList", listener);
	}

	/**
	 * 反馈意见
	 * 
	 * @param message
	 * @param id
	 * @param authcookie
	 */
	public static void feedBack(Context c, String message, long id,
			String authcookie, ResponseCallback listener) {
		// The feedback text goes into the query as is, and its encoding is left to
		// UrlUtils.appendQuery.
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		String url = UrlUtils.appendQuery(ApiUrls.FEEDBACK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] feedBack, URL: " + ApiUrls.FEEDBACK);
		// postRequest is used, but the message still travels in the URL query built above and is
		// not sent as a separate body.
		RequestCanceller.postRequest(c, url, "feedBack", listener);
	}

	/**
	 * 推送注册
	 * 
	 * @param id
	 * @param authcookie
	 * @param deviceId
	 * @param accountId
	 */
	public static void pushRegister(Context c, long id, String authcookie,
			String deviceId, String accountId, int type,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		params.putString("deviceId", deviceId);
		// The accountId argument is sent under the key deviceToken, while deviceId carries its own
		// value under deviceId.
		params.putString("deviceToken", accountId);
		// type is sent as its decimal text, for example 2 becomes "2".
		params.putString("type", Integer.toString(type));
		String url = UrlUtils.appendQuery(ApiUrls.PUSH_REGISTER, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] push_register, URL: " + ApiUrls.PUSH_REGISTER);
		RequestCanceller.getRequest(c, url, "pushRegister", listener);
	}

	/**
	 * 推送取消注册
	 * 
	 * @param id
	 * @param authcookie
	 * @param deviceId
	 */
	public static void pushUnregister(Context c, long id, String authcookie,
			String deviceId, ResponseCallback listener) {
		// Mirrors pushRegister without deviceToken and type, so only the user and the device
		// identify the registration to remove.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		params.putString("deviceId", deviceId);
		String url = UrlUtils.appendQuery(ApiUrls.PUSH_UNREGISTER, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] push_unregister, URL: " + ApiUrls.PUSH_UNREGISTER);
		RequestCanceller.getRequest(c, url, "pushUnregister", listener);
	}

	/**
	 * 版本检测
	 * 
	 * @param android
	 * @param id
	 * @param authcookie
	 */
	public static void versionCheck(Context c, String android, long id,
			String authcookie, ResponseCallback listener) {
		Bundle params = new Bundle();
		// The argument named android is what the server receives as version, and platform is
		// hard-wired to "0".
		params.putString("version", android);
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		params.putString("platform", "0");
		String url = UrlUtils.appendQuery(ApiUrls.VERSION_CHECK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] versionCheck, URL: " + ApiUrls.VERSION_CHECK);
		RequestCanceller.postRequest(c, url, "versionCheck", listener);
	}

	/**
	 * 修改用户昵称和头像接口
	 * 
	 * @param nickMsg
	 * @param smallAvatar
	 * @param id
	 * @param authCookie
	 */
	public static void changeProfile(Context c, String nickMsg,
			String smallAvatar, long id, String authCookie,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("nickname", nickMsg);
		// avatar is added only for non-empty input; TextUtils.isEmpty is true for both null and
		// "", so either omits the key and the request carries the nickname alone.
		if (!TextUtils.isEmpty(smallAvatar)) {
			params.putString("avatar", smallAvatar);
		}
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.CHANGE_PROFILE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] changeProfile, URL: " + ApiUrls.CHANGE_PROFILE);
		RequestCanceller.postRequest(c, url, "changeProfile", listener);
	}

	/**
	 * 绑定邮箱,发送邮件
	 * 
	 * @param id
	 * @param authCookie
	 * @param email
	 * @param listener
	 */
	public static void sendEmailCode(Context c, long id, String authCookie,
			String email, ResponseCallback listener) {
		// Requests the email code for the given address; bindEmail then sends the same id,
		// authcookie and email together with the code the user received.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("email", email);
		String url = UrlUtils.appendQuery(ApiUrls.SEND_EMAIL_CODE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] sendEmailCode, URL: " + ApiUrls.SEND_EMAIL_CODE);
		RequestCanceller.getRequest(c, url, "sendEmailCode", listener);
	}

	/**
	 * 绑定邮箱
	 * 
	 * @param id
	 * @param authCookie
	 * @param email
	 * @param nickName
	 * @param code
	 * @param listener
	 */
	public static void bindEmail(Context c, long id, String authCookie,
			String email, String nickName, String code,
			ResponseCallback listener) {
		// nickname travels with the binding request, so the email binding and the nickname reach
		// the server in a single call.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("email", email);
		params.putString("nickname", nickName);
		params.putString("code", code);
		String url = UrlUtils.appendQuery(ApiUrls.BIND_EMAIL, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] bindEmail, URL: " + ApiUrls.BIND_EMAIL);
		RequestCanceller.getRequest(c, url, "bindEmail", listener);
	}

	/**
	 * 解除邮箱绑定
	 * 
	 * @param id
	 * @param authCookie
	 * @param listener
	 */
	public static void unbindEmail(Context c, long id, String authCookie,
			ResponseCallback listener) {
		// Only the user identity is sent, so the request names no particular address.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.UNBIND_EMAIL, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] unbindEmail, URL: " + ApiUrls.UNBIND_EMAIL);
		RequestCanceller.getRequest(c, url, "unbindEmail", listener);
	}

	/**
	 * 获取联系人状态信息
	 * 
	 * @param id
	 * @param authCookie
	 * @param deviceId
	 * @param phoneNumbers
	 */
	public static void fetchContactStatus(Context c, long id,
			String authCookie, String deviceId, JSONObject phoneNumbers,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("deviceId", deviceId);
		// phoneNumbers is turned into one JSON text value under list, so it must not be null; a
		// null here throws NullPointerException before any request is made.
		params.putString("list", phoneNumbers.toString());
		// 去掉'?'
		String body = UrlUtils.appendQuery("", params).substring(1);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] fetchContactStatus, URL: "
				+ ApiUrls.FETCH_CONTACT_STATUS);
		// The encoded parameters go as a body argument to the sendRequest overload that takes the
		// bare endpoint, so the endpoint URL itself carries no query.
		RequestCanceller.sendRequest(c, ApiUrls.FETCH_CONTACT_STATUS, body,
				"fetchContactStatus", listener);
	}

	/**
	 * 扫码登录,授权
	 * 
	 * @param id
	 * @param authCookie
	 * @param mac
	 * @param tokenCode
	 * @param deviceId
	 * @param listener
	 */
	public static void allowQrCodeLogin(Context c, long id, String authCookie,
			String mac, String tokenCode, String deviceId,
			ResponseCallback listener) {
		// Five values go into the query with no optional keys: the user identity, mac, tokenCode
		// and deviceId.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("mac", mac);
		params.putString("tokenCode", tokenCode);
		params.putString("deviceId", deviceId);
		String url = UrlUtils.appendQuery(ApiUrls.ALLOW_QR_CODE_LOGIN, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] allowQrCodeLogin, URL: "
				+ ApiUrls.ALLOW_QR_CODE_LOGIN);
		RequestCanceller.getRequest(c, url, "allowQrCodeLogin", listener);
	}

	/**
	 * 获取系统消息列表
	 * 
	 * @param id
	 * @param authCookie
	 * @param time
	 * @param listener
	 * @param direction
	 * @param count
	 * @param type
	 */
	public static void queryRecord(Context c, long id, String authCookie,
			long time, int type, int count, int direction,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// time is sent under timestamp as decimal milliseconds or whatever unit the caller uses;
		// this method does not convert it.
		params.putString("timestamp", Long.toString(time));
		params.putString("type", Integer.toString(type));
		// num is sent only for a positive count, for example count 20 adds num=20, while count 0
		// or below sends no num at all.
		if (count > 0) {
			params.putString("num", Integer.toString(count));
		}
		// direction is always present as decimal text, whatever its value.
		params.putString("direction", Integer.toString(direction));
		String url = UrlUtils.appendQuery(ApiUrls.QUERY_RECORD, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] queryRecord, URL: " + ApiUrls.QUERY_RECORD);
		RequestCanceller.getRequest(c, url, "queryRecord", listener);
	}

	/**
	 * 从服务器获取好友列表
	 * 
	 * @param id
	 * @param authCookie
	 * @param deviceId
	 * @param listener
	 */
	public static void getFriendFromServer(Context c, long id,
			String authCookie, String deviceId, ResponseCallback listener) {
		// Three keys identify the user and device; the friend list comes back through the
		// listener.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("deviceId", deviceId);
		String url = UrlUtils.appendQuery(ApiUrls.GET_FRIEND_FROM_SERVER,
				params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getFriendFromServer, URL: "
				+ ApiUrls.GET_FRIEND_FROM_SERVER);
		RequestCanceller.getRequest(c, url, "getFriendFromServer", listener);
	}

	/**
	 * 删除服务器好友
	 * 
	 * @param id
	 * @param authCookie
	 * @param deviceId
	 * @param friendIds
	 * @param listener
	 */
	public static void deleteFriendOnServer(Context c, long id,
			String authCookie, String deviceId, String friendIds,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("deviceId", deviceId);
		// friendIds is passed through as one string, so the caller decides how several ids are
		// joined.
		params.putString("friendIds", friendIds);
		String url = UrlUtils.appendQuery(ApiUrls.DELETE_FRIEND_ON_SERVER,
				params);
		LogUtil.logDebug("QijuHttpAction",
				"[HTTP] deleteFriendOnServer, URL: " + ApiUrls.DELETE_FRIEND_ON_SERVER);
		// postRequest again, with the parameters in the URL query rather than in a body.
		RequestCanceller.postRequest(c, url, "deleteFriendOnServer", listener);
	}

	/**
	 * @param id
	 * @param authCookie
	 * @param peerId
	 * @param listener
	 */
	public static void getUserInfoByUid(Context c, long id, String authCookie,
			long peerId, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// peerId, the user being looked up, is sent as decimal text next to the caller's own id.
		params.putString("peerId", Long.toString(peerId));
		String url = UrlUtils.appendQuery(ApiUrls.GET_USER_INFO_BY_UID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getUserInfoByUid, URL: "
				+ ApiUrls.GET_USER_INFO_BY_UID);
		RequestCanceller.getRequest(c, url, "getUserInfoByUid", listener);
	}

	/**
	 * 根据手机号搜索用户信息
	 * 
	 * @param id
	 * @param authCookie
	 * @param phone
	 * @param listener
	 */
	public static void searchUserInfoByPhone(Context c, long id,
			String authCookie, String phone, ResponseCallback listener) {
		// The phone searched for is sent as given, with no area code key, unlike the login calls.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("phone", phone);
		String url = UrlUtils.appendQuery(ApiUrls.SEARCH_USER_INFO_BY_PHONE,
				params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] searchUserInfoByPhone, URL: "
				+ ApiUrls.SEARCH_USER_INFO_BY_PHONE);
		RequestCanceller.getRequest(c, url, "searchUserInfoByPhone", listener);
	}

	/**
	 * 删除一段消息
	 * 
	 * @param id
	 * @param authCookie
	 * @param start
	 * @param end
	 * @param listener
	 */
	public static void deleteRecords(Context c, long id, String authCookie,
			String start, String end, ResponseCallback listener) {
		// start and end are strings and are sent untouched, so their format is set by the caller.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("start", start);
		params.putString("end", end);
		String url = UrlUtils.appendQuery(ApiUrls.DELETE_RECORDS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] deleteRecords, URL: " + ApiUrls.DELETE_RECORDS);
		RequestCanceller.getRequest(c, url, "deleteRecords", listener);
	}

	/**
	 * 修改用户头像
	 * 
	 * @param id
	 * @param authCookie
	 * @param avatar
	 * @param listener
	 */
	public static void modifyAvatar(Context c, long id, String authCookie,
			String avatar, ResponseCallback listener) {
		// Same identity pair as other calls, plus the avatar value under avatar; unlike
		// changeProfile the avatar key is always present, even when empty.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("avatar", avatar);
		String url = UrlUtils.appendQuery(ApiUrls.MODIFY_AVATAR, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] modifyAvatar, URL: " + ApiUrls.MODIFY_AVATAR);
		RequestCanceller.getRequest(c, url, "modifyAvatar", listener);
	}

	/**
	 * 获取常用联系人
	 * 
	 * @param id
	 * @param authCookie
	 * @param listener
	 */
	public static void getContacts(Context c, long id, String authCookie,
			ResponseCallback listener) {
		// Only the identity pair is sent; getAlias below builds the identical query against a
		// different endpoint.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.GET_CONTACTS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getContacts, URL: " + ApiUrls.GET_CONTACTS);
		RequestCanceller.getRequest(c, url, "getContacts", listener);
	}

	/**
	 * 添加常用联系人
	 * 
	 * @param id
	 * @param authCookie
	 * @param contactId
	 * @param listener
	 */
	public static void addContact(Context c, long id, String authCookie,
			long contactId, ResponseCallback listener) {
		// contactId is a long converted to decimal text; deleteContact and deleteAlias build
		// exactly the same three keys.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("contactId", Long.toString(contactId));
		String url = UrlUtils.appendQuery(ApiUrls.ADD_CONTACT, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] addContact, URL: " + ApiUrls.ADD_CONTACT);
		RequestCanceller.getRequest(c, url, "addContact", listener);
	}

	/**
	 * 删除常用联系人
	 * 
	 * @param id
	 * @param authCookie
	 * @param contactId
	 * @param listener
	 */
	public static void deleteContact(Context c, long id, String authCookie,
			long contactId, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("contactId", Long.toString(contactId));
		String url = UrlUtils.appendQuery(ApiUrls.DELETE_CONTACT, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] deleteContact, URL: " + ApiUrls.DELETE_CONTACT);
		RequestCanceller.getRequest(c, url, "deleteContact", listener);
	}

	/**
	 * 更新常用联系人别名
	 * 
	 * @param id
	 * @param authCookie
	 * @param contactId
	 * @param listener
	 */
	public static void updateContactAlias(Context c, long id,
			String authCookie, long contactId, String alias,
			ResponseCallback listener) {
		// alias is sent as given, so an empty alias still adds the key with an empty value.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("contactId", Long.toString(contactId));
		params.putString("alias", alias);
		String url = UrlUtils.appendQuery(ApiUrls.UPDATE_CONTACT_ALIAS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] updateContactAlias, URL: "
				+ ApiUrls.UPDATE_CONTACT_ALIAS);
		RequestCanceller.getRequest(c, url, "updateContactAlias", listener);
	}

	/**
	 * 删除联系人别名
	 * 
	 * @param id
	 * @param authCookie
	 * @param contactId
	 * @param listener
	 */
	public static void deleteAlias(Context c, long id, String authCookie,
			long contactId, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("contactId", Long.toString(contactId));
		String url = UrlUtils.appendQuery(ApiUrls.DELETE_ALIAS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] deleteAlias, URL: " + ApiUrls.DELETE_ALIAS);
		RequestCanceller.getRequest(c, url, "deleteAlias", listener);
	}

	/**
	 * 获取所有别名
	 * 
	 * @param id
	 * @param authCookie
	 * @param listener
	 */
	public static void getAlias(Context c, long id, String authCookie,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.GET_ALIAS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getAlias, URL: " + ApiUrls.GET_ALIAS);
		RequestCanceller.getRequest(c, url, "getAlias", listener);
	}

	/**
	 * 根据usid获取视频id
	 * 
	 * @param usid
	 */
	public static void getVideo(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		// usid goes into the query unchanged next to the identity pair.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.GET_VIDEO, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getVideo, URL: " + ApiUrls.GET_VIDEO);
		RequestCanceller.getRequest(c, url, "getVideo", listener);
	}

	/**
	 * 根据authcookie和device id登陆
	 * 
	 * @param phone
	 * @param areaCode
	 * @param authCookie
	 * @param deviceId
	 * @param listener
	 */
	public static void loginPortal(Context c, String phone, String areaCode,
			String authCookie, String agentType, String ptid, String deviceId,
			String deviceName, ResponseCallback listener) {
		// This request carries the phone details and an authcookie together with device
		// identification; agenttype and ptid are passed through unchanged.
		Bundle params = new Bundle();
		params.putString("areaCode", areaCode);
		params.putString("phone", phone);
		params.putString("authcookie", authCookie);
		params.putString("agenttype", agentType);
		params.putString("ptid", ptid);
		params.putString("deviceId", deviceId);
		params.putString("deviceName", deviceName);
		String url = UrlUtils.appendQuery(ApiUrls.LOGIN_PORTAL, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] loginPortal, URL: " + ApiUrls.LOGIN_PORTAL);
		// The label handed to getRequest differs from this method's name.
		RequestCanceller.getRequest(c, url, "loginIqiyi", listener);
	}

	/**
	 * 获取会议id
	 * 
	 * @param appId
	 * @param id
	 * @param authCookie
	 * @param session
	 * @param listener
	 */
	public static void getConferenceId(Context c, int appId, long id,
			String authCookie, String session,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("session", session);
		// The int appId is widened to long before formatting, which gives the same digits as
		// Integer.toString, for example 12 becomes "12".
		params.putString("appId", Long.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.GET_CONFERENCE_ID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getConferenceId, URL: "
				+ ApiUrls.GET_CONFERENCE_ID);
		RequestCanceller.getRequest(c, url, "getConferenceId", listener);
	}

	/**
	 * 获取会话id
	 * 
	 * @param appId
	 * @param id
	 * @param authCookie
	 * @param room
	 * @param uid1
	 * @param uid2
	 * @param audioOnly
	 * @param type
	 * @param listener
	 */
	public static void getSessionId(Context c, int appId, long id,
			String authCookie, String room, String uid1, String uid2,
			boolean audioOnly, String type, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("room", room);
		params.putString("uid1", uid1);
		params.putString("uid2", uid2);
		params.putString("appId", Long.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("type", type);
		// audioOnly becomes "1" for true and "0" for false, so the key is always present.
		if (audioOnly) {
			params.putString("audioOnly", "1");
		} else {
			params.putString("audioOnly", "0");
		}
		String url = UrlUtils.appendQuery(ApiUrls.GET_SESSION_ID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getSessionId, URL: " + ApiUrls.GET_SESSION_ID);
		RequestCanceller.getRequest(c, url, "getSessionId", listener);
	}

	/**
	 * 获取会话id
	 * 
	 * @param appId
	 * @param id
	 * @param authCookie
	 * @param conId
	 * @param audioOnly
	 * @param type
	 * @param listener
	 */
	public static void getSessionId(Context c, int appId, long id,
			String authCookie, String conId, boolean audioOnly, String type,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		// This overload puts conId under room and sends neither uid1 nor uid2; the endpoint and
		// label are the same as those of the other getSessionId.
		params.putString("room", conId);
		params.putString("appId", Long.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("type", type);
		if (audioOnly) {
			params.putString("audioOnly", "1");
		} else {
			params.putString("audioOnly", "0");
		}
		String url = UrlUtils.appendQuery(ApiUrls.GET_SESSION_ID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getSessionId, URL: " + ApiUrls.GET_SESSION_ID);
		RequestCanceller.getRequest(c, url, "getSessionId", listener);
	}

	/**
	 * 删除会话id
	 * 
	 * @param appId
	 * @param id
	 * @param authCookie
	 * @param sessionId
	 * @param listener
	 */
	public static void removeSessionId(Context c, int appId, long id,
			String authCookie, String sessionId, ResponseCallback listener) {
		Bundle params = new Bundle();
		// The session value uses the same key, session, as in getConferenceId.
		params.putString("session", sessionId);
		params.putString("appId", Long.toString(appId));
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.REMOVE_SESSION_ID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] removeSessionId, URL: "
				+ ApiUrls.REMOVE_SESSION_ID);
		RequestCanceller.getRequest(c, url, "removeSessionId", listener);
	}

	/**
	 * 会话保活
	 * 
	 * @param id
	 * @param authCookie
	 * @param sessionId
	 * @param listener
	 */
	public static void keepSessionId(Context c, long id, String authCookie,
			String sessionId, ResponseCallback listener) {
		// Unlike removeSessionId, no appId is sent here, only the session and the identity pair.
		Bundle params = new Bundle();
		params.putString("session", sessionId);
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		String url = UrlUtils.appendQuery(ApiUrls.KEEP_SESSION_ID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] keepSessionId, URL: " + ApiUrls.KEEP_SESSION_ID);
		RequestCanceller.getRequest(c, url, "keepSessionId", listener);
	}

	/**
	 * 预约会议
	 * 
	 * @param id
	 * @param authCookie
	 * @param start
	 * @param end
	 * @param type
	 * @param access
	 * @param topic
	 * @param notify
	 * @param listener
	 */
	public static void reserveMeeting(Context c, long id, String authCookie,
			long start, long end, String type, String access, String topic,
			JSONArray participantsUids, long repeatEndTime, String repeatType,
			int notify, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// start and end are sent as decimal text of the long values, for example 1500 becomes
		// "1500".
		params.putString("start", String.valueOf(start));
		params.putString("end", String.valueOf(end));
		// notify is always sent, while the keys below are optional.
		params.putString("notify", String.valueOf(notify));
		// type, access and topic are each added only when non-empty, so null and "" both leave the
		// key out.
		if (!TextUtils.isEmpty(type)) {
			params.putString("type", type);
		}
		if (!TextUtils.isEmpty(access)) {
			params.putString("access", access);
		}
		if (!TextUtils.isEmpty(topic)) {
			params.putString("topic", topic);
		}
		// members carries the array's JSON text, for example [101,102]; a null array leaves the
		// key out.
		if (participantsUids != null) {
			params.putString("members", participantsUids.toString());
		}
		// Both repeat keys depend only on repeatEndTime: a value above 0 adds repeatedEndTime and
		// repeatedType together, even when repeatType is empty, and 0 or below drops both.
		if (repeatEndTime > 0) {
			params.putString("repeatedEndTime", String.valueOf(repeatEndTime));
			params.putString("repeatedType", repeatType);
		}
		// The parameters are encoded as a query and the first character removed, so a string such
		// as ?id=5&... becomes id=5&... for use as the request body.
		String body = UrlUtils.appendQuery("", params).substring(1);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] reserveMeeting, URL: "
				+ ApiUrls.RESERVE_MEETING);
		// The body goes to the bare RESERVE_MEETING endpoint through the five-argument
		// sendRequest, as in fetchContactStatus.
		RequestCanceller.sendRequest(c, ApiUrls.RESERVE_MEETING, body,
				"reserveMeeting", listener);
	}

	/**
	 * 查询会议
	 * 
	 * @param id
	 * @param authCookie
	 * @param timeLong
	 * @param listener
	 */
	public static void queryMeetings(Context c, long id, String authCookie,
			long timeLong, int count, int isNext, int isInitial,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// timeLong is sent under start; count, isNext and isInitial are ints sent as decimal text
		// and are always present.
		params.putString("start", String.valueOf(timeLong));
		params.putString("count", String.valueOf(count));
		params.putString("isNext", String.valueOf(isNext));
		params.putString("isInitial", String.valueOf(isInitial));
		String url = UrlUtils.appendQuery(ApiUrls.QUERY_MEETINGS, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] queryMeetings, URL: " + ApiUrls.QUERY_MEETINGS);
		RequestCanceller.getRequest(c, url, "queryMeetings", listener);
	}

	/**
	 * 取消预约会议
	 * 
	 * @param id
	 * @param authCookie
	 * @param usid
	 * @param listener
	 */
	public static void cancelMeeting(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		// cancelMeeting, shareMeeting, subscribe, unSubscribe and liveshowAuth build the same
		// three keys (id, authcookie, usid) and differ only in endpoint and label.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.CANCEL_MEETING, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] cancelMeeting, URL: " + ApiUrls.CANCEL_MEETING);
		RequestCanceller.getRequest(c, url, "cancelMeeting", listener);
	}

	/**
	 * 分享会议
	 * 
	 * @param id
	 * @param authCookie
	 * @param listener
	 */
	public static void shareMeeting(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.SHARE_MEETING, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] shareMeeting, URL: " + ApiUrls.SHARE_MEETING);
		RequestCanceller.getRequest(c, url, "shareMeeting", listener);
	}

	/**
	 * 订阅会议
	 * 
	 * @param id
	 * @param authCookie
	 * @param listener
	 */
	public static void subscribe(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.SUBSCRIBE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] subscribe, URL: " + ApiUrls.SUBSCRIBE);
		RequestCanceller.getRequest(c, url, "subscribe", listener);
	}

	/**
	 * 取消订阅
	 * 
	 * @param id
	 * @param authCookie
	 * @param usid
	 * @param listener
	 */
	public static void unSubscribe(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.UNSUBSCRIBE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] unSubscribe, URL: " + ApiUrls.UNSUBSCRIBE);
		RequestCanceller.getRequest(c, url, "unSubscribe", listener);
	}

	/**
	 * 直播鉴权接口
	 * 
	 * @param id
	 * @param authCookie
	 * @param usid
	 * @param listener
	 */
	public static void liveshowAuth(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.LIVESHOW_AUTH, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveshowAuth, URL:" + ApiUrls.LIVESHOW_AUTH);
		RequestCanceller.getRequest(c, url, "liveshowAuth", listener);
	}

	/**
	 * 直播取流地址
	 * 
	 * @param id
	 * @param authCookie
	 * @param hlsid
	 * @param listener
	 */
	public static void liveshowPullUrl(Context c, long id, String authCookie,
			String hlsid, String hlsinfo, int requestHls,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// hlsid is added only when non-empty, so null and "" both leave it out.
		if (!TextUtils.isEmpty(hlsid)) {
			params.putString("hlsid", hlsid);
		}
		// requestHls is sent as decimal text under needHlsUrl, for example 1 becomes "1".
		params.putString("needHlsUrl", String.valueOf(requestHls));
		// tm is the current wall-clock time in milliseconds, so two otherwise identical calls
		// produce different URLs.
		params.putString("tm", String.valueOf(System.currentTimeMillis()));
		String url = UrlUtils.appendQuery(ApiUrls.LIVESHOW_PULL_URL, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveshowPullUrl, URL: "
				+ ApiUrls.LIVESHOW_PULL_URL);
		RequestCanceller.getRequest(c, url, "liveshowPullUrl", listener);
	}

	/**
	 * 直播获取二维码地址
	 * 
	 * @param id
	 * @param authCookie
	 * @param usid
	 * @param listener
	 */
	public static void liveshowGetCode(Context c, long id, String authCookie,
			String usid, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("usid", usid);
		String url = UrlUtils.appendQuery(ApiUrls.LIVESHOW_GET_CODE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveshowGetCode, URL: "
				+ ApiUrls.LIVESHOW_GET_CODE);
		RequestCanceller.getRequest(c, url, "liveshowGetCode", listener);
	}

	/**
	 * 密码登录
	 * 
	 * @param phone
	 * @param passwd
	 * @param listener
	 */
	public static void passwordLogin(Context c, String phone, String passwd,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("passwd", passwd);
		// clientType is fixed at "1" here and in findPassword, modifyPassword and setPassword.
		params.putString("clientType", "1");
		String url = UrlUtils.appendQuery(ApiUrls.PASSWORD_LOGIN, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] passwordLogin, URL: " + ApiUrls.PASSWORD_LOGIN);
		RequestCanceller.getRequest(c, url, "passwordLogin", listener);
	}

	/**
	 * 找回密码
	 * 
	 * @param phone
	 * @param areaCode
	 * @param code
	 * @param passwd
	 * @param listener
	 */
	public static void findPassword(Context c, String phone, String areaCode,
			String code, String passwd, ResponseCallback listener) {
		// The verification code and the new password travel in one request, along with the phone
		// and area code.
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("areaCode", areaCode);
		params.putString("code", code);
		params.putString("passwd", passwd);
		params.putString("clientType", "1");
		String url = UrlUtils.appendQuery(ApiUrls.FIND_PASSWORD, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] findPassword, URL: " + ApiUrls.FIND_PASSWORD);
		RequestCanceller.getRequest(c, url, "findPassword", listener);
	}

	/**
	 * 修改密码
	 * 
	 * @param id
	 * @param phone
	 * @param areaCode
	 * @param authcookie
	 * @param passwd
	 * @param newPasswd
	 * @param listener
	 */
	public static void modifyPassword(Context c, long id, String phone,
			String areaCode, String authcookie, String passwd, String newPasswd,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("areaCode", areaCode);
		params.putString("id", String.valueOf(id));
		params.putString("authcookie", authcookie);
		params.putString("passwd", passwd);
		// The new password goes under the key modifyedpasswd, spelled exactly as written, while
		// the current one goes under passwd.
		params.putString("modifyedpasswd", newPasswd);
		params.putString("clientType", "1");
		String url = UrlUtils.appendQuery(ApiUrls.MODIFY_PASSWORD, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] modifyPassword, URL: " + ApiUrls.MODIFY_PASSWORD);
		RequestCanceller.getRequest(c, url, "modifyPassword", listener);
	}

	/**
	 * 设置密码
	 * 
	 * @param id
	 * @param phone
	 * @param areaCode
	 * @param authcookie
	 * @param passwd
	 * @param code
	 * @param listener
	 */
	public static void setPassword(Context c, long id, String phone,
			String areaCode, String authcookie, String passwd, String code,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		// A null phone is replaced with "" before it is stored, so the phone key is always
		// present; the other strings are stored unchanged.
		phone = phone == null ? "" : phone;
		params.putString("phone", phone);
		params.putString("areaCode", areaCode);
		params.putString("id", String.valueOf(id));
		params.putString("authcookie", authcookie);
		params.putString("passwd", passwd);
		params.putString("clientType", "1");
		params.putString("code", code);
		String url = UrlUtils.appendQuery(ApiUrls.SET_PASSWORD, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] setPassword, URL: " + ApiUrls.SET_PASSWORD);
		RequestCanceller.getRequest(c, url, "setPassword", listener);
	}

	/**
	 * 验证码校验
	 * 
	 * @param phone
	 * @param areaCode
	 * @param code
	 * @param listener
	 */
	public static void verifyPasswordCode(Context c, String phone, String areaCode,
			String code, ResponseCallback listener) {
		// Sends the code for checking without any password, unlike findPassword.
		Bundle params = new Bundle();
		params.putString("phone", phone);
		params.putString("areaCode", areaCode);
		params.putString("code", code);
		String url = UrlUtils.appendQuery(ApiUrls.VERIFY_PASSWORD_CODE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] verifyPasswordCode, URL: "
				+ ApiUrls.VERIFY_PASSWORD_CODE);
		RequestCanceller.getRequest(c, url, "verifyPasswordCode", listener);
	}

	/**
	 * 安装上报
	 * 
	 * @param c
	 * @param clientInfo
	 * @param time
	 * @param sp
	 * @param listener
	 */
	public static void installPingback(Context c, ClientInfo clientInfo,
			long time, String sp, ResponseCallback listener) {
		Bundle params = new Bundle();
		// p1, v and dev_id are read from ClientInfo at call time, so clientInfo must be non-null;
		// every pingback method and programParams use these three keys.
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		// t comes from the caller, not from the clock, so the reported time is whatever the caller
		// passes.
		params.putString("t", Long.toString(time));
		params.putString("sp", sp);
		String url = UrlUtils.appendQuery(ApiUrls.INSTALL_PINGBACK, params);
		// Pingback calls log the assembled url, so the query values, including dev_id, appear in
		// the debug output, unlike most other calls, which log only the endpoint.
		LogUtil.logDebug("QijuHttpAction", "[HTTP] installPingback, URL: "
				+ url);
		// The full URL with its query goes to the four-argument sendRequest, as in every pingback
		// method.
		RequestCanceller.sendRequest(c, url, "installPingback", listener);
	}

	/**
	 * 启动上报
	 * 
	 * @param c
	 * @param clientInfo
	 * @param time
	 * @param listener
	 */
	public static void openPingback(Context c, ClientInfo clientInfo,
			long time, ResponseCallback listener) {
		// Same keys as installPingback except sp, which is not sent here.
		Bundle params = new Bundle();
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		params.putString("t", Long.toString(time));
		String url = UrlUtils.appendQuery(ApiUrls.OPEN_PINGBACK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] openPingback, URL: " + url);
		RequestCanceller.sendRequest(c, url, "openPingback", listener);
	}

	/**
	 * 注册上报
	 * 
	 * @param c
	 * @param clientInfo
	 * @param uid
	 * @param time
	 * @param listener
	 */
	public static void regPingback(Context c, ClientInfo clientInfo, long uid,
			long time, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		// u carries the user id as decimal text; loginPingback and actionPingback add it the same
		// way.
		params.putString("u", Long.toString(uid));
		params.putString("t", Long.toString(time));
		String url = UrlUtils.appendQuery(ApiUrls.REG_PINGBACK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] regPingback, URL: " + url);
		RequestCanceller.sendRequest(c, url, "regPingback", listener);
	}

	/**
	 * 登录上报
	 * 
	 * @param c
	 * @param clientInfo
	 * @param uid
	 * @param time
	 * @param listener
	 */
	public static void loginPingback(Context c, ClientInfo clientInfo,
			long uid, long time, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		params.putString("u", Long.toString(uid));
		params.putString("t", Long.toString(time));
		String url = UrlUtils.appendQuery(ApiUrls.LOGIN_PINGBACK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] loginPingback, URL: " + url);
		RequestCanceller.sendRequest(c, url, "loginPingback", listener);
	}

	/**
	 * 功能按键上报
	 * 
	 * @param c
	 * @param clientInfo
	 * @param uid
	 * @param time
	 * @param act
	 * @param listener
	 */
	public static void actionPingback(Context c, ClientInfo clientInfo,
			long uid, long time, String act, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		params.putString("u", Long.toString(uid));
		params.putString("t", Long.toString(time));
		// act is passed through unchanged as the last key.
		params.putString("act", act);
		String url = UrlUtils.appendQuery(ApiUrls.ACTION_PINGBACK, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] actionPingback, URL: " + url);
		RequestCanceller.sendRequest(c, url, "actionPingback", listener);
	}

	/**
	 * 会议白板
	 * 
	 * @param c
	 * @param id
	 * @param token
	 * @param roomId
	 * @param listener
	 */
	public static void getPad(Context c, long id, String token, String roomId,
			ResponseCallback2 listener) {
		Bundle params = new Bundle();
		// token is added under the key token only when non-empty, so a missing token leaves no
		// empty key in the URL.
		if (!TextUtils.isEmpty(token)) {
			params.putString("token", token);
		}
		// The user id goes under uid here, not under id as in most other calls.
		params.putString("uid", Long.toString(id));
		if (!TextUtils.isEmpty(roomId)) {
			params.putString("sessionid", roomId);
		}
		// readonly is always the text "true"; no argument can change it.
		params.putString("readonly", "true");
		String url = UrlUtils.appendQuery(ApiUrls.GET_PAD, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getPad, URL: " + ApiUrls.GET_PAD);
		// This call and checkInternalNet take a ResponseCallback2, which selects the sendRequest
		// overload for that callback type.
		RequestCanceller.sendRequest(c, url, "getPad", listener);
	}

	/**
	 * 检测内网环境接口
	 * 
	 * @param c
	 * @param id
	 * @param listener
	 */
	public static void checkInternalNet(Context c, long id,
			ResponseCallback2 listener) {
		// The URL is built by plain concatenation with no query: the endpoint, then the current
		// time in milliseconds, then /qiju and the id, so time 1500 and id 42 give
		// CHECK_INTERNAL_NET + "1500/qiju42". Any slash before the time has to come from the
		// constant.
		String url = ApiUrls.CHECK_INTERNAL_NET + System.currentTimeMillis()
				+ "/qiju" + id;
		LogUtil.logDebug("QijuHttpAction", "[HTTP] checkInternalNet, URL: "
				+ url);
		RequestCanceller.sendRequest(c, url, "checkInternalNet", listener);
	}

	/**
	 * 获取usid
	 * 
	 * @param c
	 * @param id
	 * @param token
	 * @param sessionId
	 * @param listener
	 */
	public static void getUsid(Context c, long id, String token,
			String sessionId, ResponseCallback listener) {
		Bundle params = new Bundle();
		// id is always sent, while authcookie and sessionId are added only when their arguments
		// are non-empty.
		params.putString("id", Long.toString(id));
		if (!TextUtils.isEmpty(token)) {
			params.putString("authcookie", token);
		}
		if (!TextUtils.isEmpty(sessionId)) {
			params.putString("sessionId", sessionId);
		}
		String url = UrlUtils.appendQuery(ApiUrls.GET_USID, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getUsid, URL: " + ApiUrls.GET_USID);
		RequestCanceller.getRequest(c, url, "getUsid", listener);
	}

	/**
	 * 获取验证码VC码接口
	 * 
	 * @param c
	 * @param countryNumber
	 * @param phone
	 * @param width
	 * @param height
	 * @param listener
	 */
	public static void getVcode(Context c, String countryNumber, String phone,
			int width, int height, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("areaCode", countryNumber);
		params.putString("phone", phone);
		// agenttype is fixed at "1", and width and height become decimal text, for example 120
		// becomes "120".
		params.putString("agenttype", "1");
		params.putString("width", String.valueOf(width));
		params.putString("height", String.valueOf(height));
		String url = UrlUtils.appendQuery(ApiUrls.GET_VCODE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getVcode, URL: " + ApiUrls.GET_VCODE);
		RequestCanceller.getRequest(c, url, "getVcode", listener);
	}

	/**
	 * 获取循环类型
	 * 
	 * @param c
	 * @param id
	 * @param authcookie
	 * @param listener
	 */
	public static void getRepeatType(Context c, long id, String authcookie,
			ResponseCallback listener) {
		// Only the identity pair is sent.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		String url = UrlUtils.appendQuery(ApiUrls.GET_REPEAT_TYPE, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] getRepeatType, URL: " + ApiUrls.GET_REPEAT_TYPE);
		RequestCanceller.getRequest(c, url, "getRepeatType", listener);
	}

	/**
	 * 取消循环会议
	 * 
	 * @param c
	 * @param id
	 * @param authcookie
	 * @param currUsid
	 * @param type
	 * @param repeatedId
	 * @param listener
	 */
	public static void cancelRepeatMeeting(Context c, long id,
			String authcookie, String currUsid, int type, String repeatedId,
			ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authcookie);
		// type is sent as decimal text.
		params.putString("type", String.valueOf(type));
		// String.valueOf on a String returns it unchanged, or the text "null" when repeatedId is
		// null.
		params.putString("repeatedId", String.valueOf(repeatedId));
		params.putString("currUsid", currUsid);
		String url = UrlUtils.appendQuery(ApiUrls.CANCEL_REPEAT_MEETING,
				params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] cancelRepeatMeeting, URL: "
				+ ApiUrls.CANCEL_REPEAT_MEETING);
		RequestCanceller.getRequest(c, url, "cancelRepeatMeeting", listener);
	}

	/**
	 * 直播节目列表
	 */
	public static void liveProgramList(Context c, long id, String authCookie,
			String start, String count, ResponseCallback listener) {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		// start and count arrive as strings and are each added only when non-empty.
		if (!TextUtils.isEmpty(start)) {
			params.putString("start", start);
		}
		if (!TextUtils.isEmpty(count)) {
			params.putString("count", count);
		}
		String url = UrlUtils.appendQuery(ApiUrls.LIVE_PROGRAM_LIST, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveProgramList, URL: " + ApiUrls.LIVE_PROGRAM_LIST);
		RequestCanceller.getRequest(c, url, "liveProgramList", listener);
	}

	/** The user, the programme and the client that both stream requests carry. */
	private static Bundle programParams(long id, String authCookie, long programId, ClientInfo clientInfo) {
		// A new Bundle is built on each call, so liveSaveStream can add its url key without
		// touching another request's parameters; clientInfo must be non-null because its getters
		// are called.
		Bundle params = new Bundle();
		params.putString("id", Long.toString(id));
		params.putString("authcookie", authCookie);
		params.putString("programId", Long.toString(programId));
		params.putString("p1", clientInfo.getPlatform());
		params.putString("v", clientInfo.getVersion());
		params.putString("dev_id", clientInfo.getDeviceId());
		return params;
	}

	/**
	 * 直播推流地址
	 */
	public static void liveStreamUrl(Context c, long id, String authCookie,
			long programId, ClientInfo clientInfo, ResponseCallback listener) {
		// The shared parameters are attached as a query to LIVE_STREAM_URL and sent with
		// getRequest.
		Bundle params = programParams(id, authCookie, programId, clientInfo);
		String url = UrlUtils.appendQuery(ApiUrls.LIVE_STREAM_URL, params);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveStreamUrl, URL: " + ApiUrls.LIVE_STREAM_URL);
		RequestCanceller.getRequest(c, url, "liveStreamUrl", listener);
	}

	/**
	 * 保存直播推流地址
	 */
	public static void liveSaveStream(Context c, long id, String authCookie,
			long programId, ClientInfo clientInfo, String streamUrl, ResponseCallback listener) {
		Bundle params = programParams(id, authCookie, programId, clientInfo);
		// url is the only key added to the shared six, and it carries the stream address given by
		// the caller.
		params.putString("url", streamUrl);
		// As in reserveMeeting, the leading '?' is cut so that the encoded parameters can serve as
		// a body.
		String body = UrlUtils.appendQuery("", params).substring(1);
		LogUtil.logDebug("QijuHttpAction", "[HTTP] liveSaveStream, URL: " + ApiUrls.LIVE_SAVE_STREAM);
		// The body goes to the bare LIVE_SAVE_STREAM endpoint through the five-argument
		// sendRequest.
		RequestCanceller.sendRequest(c, ApiUrls.LIVE_SAVE_STREAM, body, "liveSaveStream", listener);
	}

}
