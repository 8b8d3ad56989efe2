/*
 * Wraps each server request of QijuHttpAction in a method that takes a UI callback, so screens
 * never handle an HttpResult themselves. Most methods pass reply(...) a Parser that turns the
 * success payload into the object given to uiCallback. The shared parsers NONE, TRUE and DATA
 * answer null, Boolean.TRUE or the raw payload when the caller needs only the outcome. A few
 * methods build their own ResponseCallback or ResponseCallback2, because they treat one error code
 * as a result, wrap every answer in a response object, or get a raw string and a success flag.
 * Many public methods only forward to another method under a second name, so both names send the
 * same request and give the same result.
 */
package com.iqiyi.openqiju.api;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.iqiyi.openqiju.http.HttpResult;
import com.iqiyi.openqiju.http.QijuHttpAction;
import com.iqiyi.openqiju.http.request.RequestCanceller;
import com.iqiyi.openqiju.http.request.RequestCanceller.ResponseCallback;
import com.iqiyi.openqiju.http.request.RequestCanceller.ResponseCallback2;
import com.iqiyi.openqiju.model.ClientInfo;
import com.iqiyi.openqiju.model.IntPair;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.response.VcodeResponse;
import com.iqiyi.openqiju.utils.JsonModelParser;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.passportsdk.storage.DeviceStorage;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to the conference server: each sends its QijuHttpAction request, parses the
 * "data" of a successful answer with JsonModelParser and answers uiCallback on the main thread
 * (Volley delivers there), or uiCallbackError(code, msg) with the server's code, NETWORK001 when
 * the server cannot be reached, or ERROR001 for any other failure.
 */
public class ContactApi {

    /**
     * Turns the data string of a successful HttpResult into the value for uiCallback. Any
     * exception it throws is reported through uiCallbackError, so a parser may throw on a payload
     * it cannot read.
     */
    interface Parser {
        Object parse(String data) throws Exception;
    }

    /**
     * Used for requests whose success carries nothing: uiCallback receives null, so callers only
     * learn that it was called.
     */
    private static final Parser NONE = new Parser() {
        public Object parse(String data) {
            return null;
        }
    };

    /**
     * Answers Boolean.TRUE whatever the payload holds, including an empty or null one, for
     * requests where the body is ignored.
     */
    private static final Parser TRUE = new Parser() {
        public Object parse(String data) {
            return Boolean.TRUE;
        }
    };

    /**
     * Passes the payload string through unparsed; the caller gets exactly what getData returned,
     * null included.
     */
    private static final Parser DATA = new Parser() {
        public Object parse(String data) {
            return data;
        }
    };

    /**
     * Builds the shared ResponseCallback. Server errors go out with the server's own code and
     * message, and parser failures go out with RequestCanceller.QIJU_REQUEST_ERROR_CODE and the
     * exception's message. Only a parsed value reaches uiCallback. With a non-null cb, each
     * response ends in exactly one of the two callbacks.
     */
    private static ResponseCallback reply(final Context c, final UIUtils.UIResponseCallback2 cb, final Parser parser) {
        return new ResponseCallback() {
            @Override
            public void onResponse(HttpResult result) {
                // A null callback makes the request fire and forget. The response is dropped
                // before parsing, so side effects inside a parser, such as saving or caching what
                // it reads, do not happen either.
                if (cb == null) {
                    return;
                }
                if (!result.isSuccess()) {
                    cb.uiCallbackError(c, result.getCode(), result.getMsg());
                    return;
                }
                Object value;
                // The parser runs inside try, so a malformed payload becomes one error callback
                // instead of an exception thrown out of the response handler.
                try {
                    value = parser.parse(result.getData());
                } catch (Exception e) {
                    // e.getMessage() may be null for some exceptions, so the message handed to the
                    // callback can be null.
                    cb.uiCallbackError(c, RequestCanceller.QIJU_REQUEST_ERROR_CODE, e.getMessage());
                    return;
                }
                // The call stays outside the try, so an exception thrown by the caller's own
                // uiCallback is not reported back as a parse error.
                cb.uiCallback(c, value);
            }
        };
    }

    // ---- login and account

    public static void sendAuthcode(Context c, String areaCode, String phone, String version, String vCode,
                                    UIUtils.UIResponseCallback2 cb) {
        // With the TRUE parser the caller learns only that the code was sent; the payload is not
        // read.
        QijuHttpAction.getAuthcode(c, areaCode, phone, version, vCode, reply(c, cb, TRUE));
    }

    public static void sendSmsCode(Context c, String areaCode, String phone, String version, String vCode,
                                   UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as sendAuthcode.
        sendAuthcode(c, areaCode, phone, version, vCode, cb);
    }

    public static void loginWithAuthcode(Context c, String areaCode, String phone, String code,
                                         UIUtils.UIResponseCallback2 cb) {
        // parseAndSaveLoginUser runs only when cb is non-null, so whatever it does with the
        // payload is skipped for a null callback.
        QijuHttpAction.login(c, areaCode, phone, code, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseAndSaveLoginUser(data);
            }
        }));
    }

    public static void autoLogin(Context c, long id, String authCookie, String version, UIUtils.UIResponseCallback2 cb) {
        // Caches the session parsed from the answer; keepAlive sends this same autoLogin request
        // but parses the answer differently.
        QijuHttpAction.autoLogin(c, id, authCookie, version, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseAndCacheUserSession(data);
            }
        }));
    }

    public static void keepAlive(Context c, long id, String authCookie, String version, UIUtils.UIResponseCallback2 cb) {
        // Identical request to autoLogin. The only difference is the parser, parseAndCacheUser
        // instead of parseAndCacheUserSession, so the two methods differ only in what they make of
        // the answer.
        QijuHttpAction.autoLogin(c, id, authCookie, version, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseAndCacheUser(data);
            }
        }));
    }

    /**
     * Password login. Success gives (user, null); a wrong password (code 208) gives (null, the
     * failure and retry counts), every other error goes to uiCallbackError.
     */
    public static void login(final Context c, String phone, String passwd, final UIUtils.UIResponseCallback2 cb) {
        // Does not use reply because code 208 is a result here, not an error. It calls cb
        // directly, so cb must be non-null, and exceptions from the two parsers are not caught
        // here.
        QijuHttpAction.passwordLogin(c, phone, passwd, new ResponseCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (result.isSuccess()) {
                    UserInfo user = JsonModelParser.parseAndCacheUserExtended(result.getData());
                    // The pair's second element is null on success and its first is null after a
                    // wrong password, so callers tell the two cases apart by which side is set.
                    cb.uiCallback(c, new Pair<UserInfo, IntPair>(user, null));
                } else if ("208".equals(result.getCode())) {
                    cb.uiCallback(c, new Pair<UserInfo, IntPair>(null,
                            JsonModelParser.parsePasswordRetryInfo(result.getData())));
                } else {
                    cb.uiCallbackError(c, result.getCode(), result.getMsg());
                }
            }
        });
    }

    public static void loginIqiyi(Context c, String phone, String areaCode, String authCookie,
                                  UIUtils.UIResponseCallback2 cb) {
        // Besides phone, area code and cookie, it sends the agent type, ptid and device id read
        // from DeviceStorage and the Build.MODEL string, all read when the method is called.
        QijuHttpAction.loginPortal(c, phone, areaCode, authCookie, DeviceStorage.getAgentType(c),
                DeviceStorage.getPtid(c), DeviceStorage.getDeviceId(c), Build.MODEL, reply(c, cb, new Parser() {
                    public Object parse(String data) {
                        return JsonModelParser.parseAndCacheUserExtended(data);
                    }
                }));
    }

    public static void verifySmsCode(Context c, String phone, String areaCode, String code, UIUtils.UIResponseCallback2 cb) {
        // NONE: uiCallback with null means the code was accepted; any server error reaches
        // uiCallbackError.
        QijuHttpAction.verifyPasswordCode(c, phone, areaCode, code, reply(c, cb, NONE));
    }

    public static void findPassword(Context c, String phone, String areaCode, String code, String passwd,
                                    UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.findPassword(c, phone, areaCode, code, passwd, reply(c, cb, NONE));
    }

    public static void modifyPassword(Context c, long id, String phone, String areaCode, String authCookie,
                                      String passwd, String newPasswd, UIUtils.UIResponseCallback2 cb) {
        // Both the old and the new password are passed through unchanged; only the outcome is
        // reported.
        QijuHttpAction.modifyPassword(c, id, phone, areaCode, authCookie, passwd, newPasswd, reply(c, cb, NONE));
    }

    public static void setPassword(Context c, long id, String phone, String areaCode, String authCookie,
                                   String passwd, String code, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.setPassword(c, id, phone, areaCode, authCookie, passwd, code, reply(c, cb, NONE));
    }

    public static void requestVcode(final Context c, String areaCode, String phone, int width, int height,
                                    final UIUtils.UIResponseCallback cb) {
        // Always answers uiCallback and never uiCallbackError. The success flag, data and message
        // are packed into one VcodeResponse for the caller to inspect, so cb must be non-null.
        QijuHttpAction.getVcode(c, areaCode, phone, width, height, new ResponseCallback() {
            @Override
            public void onResponse(HttpResult result) {
                cb.uiCallback(c, new VcodeResponse(result.isSuccess(), result.getData(), result.getMsg()));
            }
        });
    }

    public static void allowQrCodeLogin(Context c, long id, String authCookie, String mac, String tokenCode,
                                        String deviceId, UIUtils.UIResponseCallback2 cb) {
        // DATA: the caller receives the raw payload string of the confirmation.
        QijuHttpAction.allowQrCodeLogin(c, id, authCookie, mac, tokenCode, deviceId, reply(c, cb, DATA));
    }

    // ---- profile

    private static final Parser USER = new Parser() {
        // Shared by changeProfile, modifyAvatar and bindCorpEmail, all of which answer with the
        // updated profile parsed by parseUserProfileJson.
        public Object parse(String data) {
            return JsonModelParser.parseUserProfileJson(data);
        }
    };

    public static void changeProfile(Context c, String nickname, String avatar, long id, String authCookie,
                                     UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.changeProfile(c, nickname, avatar, id, authCookie, reply(c, cb, USER));
    }

    public static void updateNickname(Context c, String nickname, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // Passes a null avatar to changeProfile; what a missing avatar means to the request is
        // left to QijuHttpAction.changeProfile.
        changeProfile(c, nickname, null, id, authCookie, cb);
    }

    public static void modifyAvatar(Context c, long id, String authCookie, String avatar, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.modifyAvatar(c, id, authCookie, avatar, reply(c, cb, USER));
    }

    public static void updateAvatar(Context c, long id, String authCookie, String avatar, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as modifyAvatar.
        modifyAvatar(c, id, authCookie, avatar, cb);
    }

    public static void sendCorpEmailCode(Context c, long id, String authCookie, String email, UIUtils.UIResponseCallback2 cb) {
        // TRUE: success only confirms that the email code was sent.
        QijuHttpAction.sendEmailCode(c, id, authCookie, email, reply(c, cb, TRUE));
    }

    public static void bindCorpEmail(Context c, long id, String authCookie, String email, String nickname, String code,
                                     UIUtils.UIResponseCallback2 cb) {
        // Binding answers with the full updated profile through USER, not a flag.
        QijuHttpAction.bindEmail(c, id, authCookie, email, nickname, code, reply(c, cb, USER));
    }

    public static void unbindEmail(Context c, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.unbindEmail(c, id, authCookie, reply(c, cb, TRUE));
    }

    public static void sendFeedback(Context c, String message, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.feedBack(c, message, id, authCookie, reply(c, cb, TRUE));
    }

    public static void registerPushToken(Context c, long id, String authCookie, String deviceId, String token, int type,
                                         UIUtils.UIResponseCallback2 cb) {
        // DATA hands back the raw payload of the registration.
        QijuHttpAction.pushRegister(c, id, authCookie, deviceId, token, type, reply(c, cb, DATA));
    }

    public static void pushRegister(Context c, long id, String authCookie, String deviceId, String token, int type,
                                    UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as registerPushToken.
        registerPushToken(c, id, authCookie, deviceId, token, type, cb);
    }

    public static void pushUnregister(Context c, long id, String authCookie, String deviceId, UIUtils.UIResponseCallback2 cb) {
        // Also answers with the raw payload through DATA.
        QijuHttpAction.pushUnregister(c, id, authCookie, deviceId, reply(c, cb, DATA));
    }

    public static void checkVersion(Context c, String version, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // The answer is turned into update information by parseUpdateInfo; deciding whether to
        // update is left to the caller.
        QijuHttpAction.versionCheck(c, version, id, authCookie, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseUpdateInfo(data);
            }
        }));
    }

    // ---- rooms, colleagues, contacts and aliases

    private static final Parser ROOMS = new Parser() {
        public Object parse(String data) {
            // The room list payload is read by parseSimpleUserList.
            return JsonModelParser.parseSimpleUserList(data);
        }
    };

    private static final Parser USERS = new Parser() {
        public Object parse(String data) {
            return JsonModelParser.parseUserProfileList(data);
        }
    };

    /**
     * Shared by fetchContact, addContact and deleteContact, so adding and deleting both answer
     * with one parsed contact.
     */
    private static final Parser CONTACT = new Parser() {
        public Object parse(String data) {
            return JsonModelParser.parseContactJson(data);
        }
    };

    public static void getRoomList(Context c, int appId, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // appId, id and cookie are passed straight through; the answer goes through ROOMS.
        QijuHttpAction.getRoomList(c, appId, id, authCookie, reply(c, cb, ROOMS));
    }

    public static void fetchRoomList(Context c, int appId, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as getRoomList.
        getRoomList(c, appId, id, authCookie, cb);
    }

    /**
     * Sorts the rooms in place: rooms with a tag first, then by name.
     */
    @SuppressWarnings("unchecked")
    public static void prepareRoomList(List<RoomInfo> rooms) {
        // Sorts the caller's list in place rather than returning a copy. An empty list is left as
        // it is, and a null list throws NullPointerException.
        Collections.sort(rooms, new RoomInfo.RoomNameComparator());
    }

    public static void fetchUserList(Context c, int appId, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // The answer becomes a list of profiles through USERS.
        QijuHttpAction.getContactList(c, appId, id, authCookie, reply(c, cb, USERS));
    }

    public static void getColleagueList(Context c, String authCookie, long id, int appId, UIUtils.UIResponseCallback2 cb) {
        // Takes its arguments in a different order from fetchUserList (cookie before id, appId
        // last) and reorders them in this call, so callers of the two must not swap them.
        fetchUserList(c, appId, id, authCookie, cb);
    }

    public static void fetchContact(Context c, long id, String authCookie, long peerId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getUserInfoByUid(c, id, authCookie, peerId, reply(c, cb, CONTACT));
    }

    public static void getUserInfoByUid(Context c, long id, String authCookie, long peerId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as fetchContact.
        fetchContact(c, id, authCookie, peerId, cb);
    }

    public static void searchContacts(Context c, long id, String authCookie, String phone, UIUtils.UIResponseCallback2 cb) {
        // Searching by phone can match several users, so this parser returns a list, unlike the
        // single contact of CONTACT.
        QijuHttpAction.searchUserInfoByPhone(c, id, authCookie, phone, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseContactListJson(data);
            }
        }));
    }

    public static void deleteFriends(Context c, long id, String authCookie, String deviceId, String friendIds,
                                     UIUtils.UIResponseCallback2 cb) {
        // friendIds is one string sent as given; success is answered with Boolean.TRUE.
        QijuHttpAction.deleteFriendOnServer(c, id, authCookie, deviceId, friendIds, reply(c, cb, TRUE));
    }

    public static void fetchContactList(Context c, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getContacts(c, id, authCookie, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // The contacts come back as a list built by parseUserItemList.
                return JsonModelParser.parseUserItemList(data);
            }
        }));
    }

    public static void addContact(Context c, long id, String authCookie, long contactId, UIUtils.UIResponseCallback2 cb) {
        // Answers with the added contact as CONTACT parses it.
        QijuHttpAction.addContact(c, id, authCookie, contactId, reply(c, cb, CONTACT));
    }

    public static void deleteContact(Context c, long id, String authCookie, long contactId, UIUtils.UIResponseCallback2 cb) {
        // Answers with a parsed contact too, not a flag, because it shares CONTACT with
        // addContact.
        QijuHttpAction.deleteContact(c, id, authCookie, contactId, reply(c, cb, CONTACT));
    }

    public static void updateContactAlias(Context c, long id, String authCookie, long contactId, String alias,
                                          UIUtils.UIResponseCallback2 cb) {
        // Setting and deleting an alias both report success only, through TRUE.
        QijuHttpAction.updateContactAlias(c, id, authCookie, contactId, alias, reply(c, cb, TRUE));
    }

    public static void deleteContactAlias(Context c, long id, String authCookie, long contactId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.deleteAlias(c, id, authCookie, contactId, reply(c, cb, TRUE));
    }

    public static void fetchAliasList(Context c, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getAlias(c, id, authCookie, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // The aliases are read by parseAliasList; they are not merged into the contacts
                // here.
                return JsonModelParser.parseAliasList(data);
            }
        }));
    }

    // ---- call records

    public static void queryRecords(Context c, long id, String authCookie, long time, int type, int count, int direction,
                                    UIUtils.UIResponseCallback2 cb) {
        // time, type, count and direction are passed to the server unchanged for paging; the page
        // comes back through parseCallInfoList.
        QijuHttpAction.queryRecord(c, id, authCookie, time, type, count, direction, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseCallInfoList(data);
            }
        }));
    }

    public static void getCallRecords(Context c, long id, String authCookie, long time, int type, int count, int direction,
                                      UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as queryRecords.
        queryRecords(c, id, authCookie, time, type, count, direction, cb);
    }

    public static void deleteRecords(Context c, long id, String authCookie, String start, String end,
                                     UIUtils.UIResponseCallback2 cb) {
        // start and end are strings sent as given; success answers Boolean.TRUE.
        QijuHttpAction.deleteRecords(c, id, authCookie, start, end, reply(c, cb, TRUE));
    }

    public static void deleteCallRecords(Context c, long id, String authCookie, String start, String end,
                                         UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as deleteRecords.
        deleteRecords(c, id, authCookie, start, end, cb);
    }

    // ---- calls and sessions

    private static final Parser SESSION = new Parser() {
        // Shared by both startCall overloads, so either way of starting a call answers with
        // session information.
        public Object parse(String data) {
            return JsonModelParser.parseSessionInfo(data);
        }
    };

    public static void queryConferenceInfo(Context c, int appId, long id, String authCookie, String session,
                                           UIUtils.UIResponseCallback2 cb) {
        // Turns a session into conference information through parseConferenceInfo.
        QijuHttpAction.getConferenceId(c, appId, id, authCookie, session, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseConferenceInfo(data);
            }
        }));
    }

    public static void startCall(Context c, int appId, long id, String authCookie, String room, String uid1, String uid2,
                                 boolean audioOnly, String type, UIUtils.UIResponseCallback2 cb) {
        // Overload for a call between uid1 and uid2 in a room. The other overload starts from a
        // conference id instead; both pass audioOnly and type through.
        QijuHttpAction.getSessionId(c, appId, id, authCookie, room, uid1, uid2, audioOnly, type, reply(c, cb, SESSION));
    }

    public static void startCall(Context c, int appId, long id, String authCookie, String conId, boolean audioOnly,
                                 String type, UIUtils.UIResponseCallback2 cb) {
        // Starts a call from an existing conference id, with the same SESSION answer as the room
        // overload.
        QijuHttpAction.getSessionId(c, appId, id, authCookie, conId, audioOnly, type, reply(c, cb, SESSION));
    }

    public static void cancelRequest(Context c, int appId, long id, String authCookie, String sessionId,
                                     UIUtils.UIResponseCallback2 cb) {
        // Removes the session on the server; NONE means success carries no value.
        QijuHttpAction.removeSessionId(c, appId, id, authCookie, sessionId, reply(c, cb, NONE));
    }

    public static void sendHeartbeat(Context c, long id, String authCookie, String sessionId, UIUtils.UIResponseCallback2 cb) {
        // Sends keepSessionId for the given session; each call is one request, and scheduling
        // repeats is left to the caller.
        QijuHttpAction.keepSessionId(c, id, authCookie, sessionId, reply(c, cb, NONE));
    }

    public static void checkIntranet(final Context c, long id, final UIUtils.UIResponseCallback2 cb) {
        // ResponseCallback2 gives a raw string and a flag, not an HttpResult. Only the flag is
        // passed on, boxed to a Boolean, so the outcome comes through uiCallback and never through
        // uiCallbackError, and cb must be non-null.
        QijuHttpAction.checkInternalNet(c, id, new ResponseCallback2() {
            @Override
            public void onResponse(String response, boolean success) {
                cb.uiCallback(c, success);
            }
        });
    }

    public static void requestPadInfo(final Context c, long id, String token, String roomId,
                                      final UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getPad(c, id, token, roomId, new ResponseCallback2() {
            @Override
            public void onResponse(String response, boolean success) {
                // On failure the raw response string is the error message, under
                // RequestCanceller.QIJU_REQUEST_ERROR_CODE.
                if (!success) {
                    cb.uiCallbackError(c, RequestCanceller.QIJU_REQUEST_ERROR_CODE, response);
                    return;
                }
                try {
                    // The whole body is parsed as a JSONObject, not a data field. A body that is
                    // not a JSON object throws JSONException, which is reported through
                    // uiCallbackError. Unlike in reply, uiCallback sits inside this try.
                    cb.uiCallback(c, JsonModelParser.parsePadInfo(new JSONObject(response)));
                } catch (Exception e) {
                    cb.uiCallbackError(c, RequestCanceller.QIJU_REQUEST_ERROR_CODE, e.getMessage());
                }
            }
        });
    }

    // ---- meetings

    private static final Parser MEETINGS = new Parser() {
        public Object parse(String data) {
            // Shared by reserveMeeting and fetchMeetings, so booking a meeting answers with a
            // meeting list, just like a query.
            return JsonModelParser.parseMeetingList(data);
        }
    };

    public static void reserveMeeting(Context c, long id, String authCookie, long start, long end, String type,
                                      String access, String topic, JSONArray members, long repeatEndTime,
                                      String repeatType, int notify, UIUtils.UIResponseCallback2 cb) {
        // members goes out as the given JSONArray. repeatEndTime, repeatType and notify are passed
        // through unchanged, with no check here.
        QijuHttpAction.reserveMeeting(c, id, authCookie, start, end, type, access, topic, members, repeatEndTime,
                repeatType, notify, reply(c, cb, MEETINGS));
    }

    public static void bookMeeting(Context c, long id, String authCookie, long start, long end, String type,
                                   String access, String topic, JSONArray members, long repeatEndTime,
                                   String repeatType, int notify, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as reserveMeeting.
        reserveMeeting(c, id, authCookie, start, end, type, access, topic, members, repeatEndTime, repeatType, notify, cb);
    }

    public static void createMeeting(Context c, long id, String authCookie, long start, long end, String type,
                                     String access, String topic, JSONArray members, long repeatEndTime,
                                     String repeatType, int notify, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as reserveMeeting, like bookMeeting.
        reserveMeeting(c, id, authCookie, start, end, type, access, topic, members, repeatEndTime, repeatType, notify, cb);
    }

    public static void fetchMeetings(Context c, long id, String authCookie, long time, int count, int isNext,
                                     int isInitial, UIUtils.UIResponseCallback2 cb) {
        // isNext and isInitial are ints passed straight to the server together with time and count
        // for paging.
        QijuHttpAction.queryMeetings(c, id, authCookie, time, count, isNext, isInitial, reply(c, cb, MEETINGS));
    }

    public static void getHistoryMeetings(Context c, long id, String authCookie, long time, int count, int isNext,
                                          int isInitial, UIUtils.UIResponseCallback2 cb) {
        // getHistoryMeetings and getBookedMeetings send the identical request, so which meetings
        // come back depends only on the arguments.
        fetchMeetings(c, id, authCookie, time, count, isNext, isInitial, cb);
    }

    public static void getBookedMeetings(Context c, long id, String authCookie, long time, int count, int isNext,
                                         int isInitial, UIUtils.UIResponseCallback2 cb) {
        fetchMeetings(c, id, authCookie, time, count, isNext, isInitial, cb);
    }

    public static void deleteMeeting(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Sends cancelMeeting for usId; NONE means success carries no value.
        QijuHttpAction.cancelMeeting(c, id, authCookie, usId, reply(c, cb, NONE));
    }

    public static void deleteMeetingRemote(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as deleteMeeting.
        deleteMeeting(c, id, authCookie, usId, cb);
    }

    public static void cancelRepeatMeeting(Context c, long id, String authCookie, String usId, int type, String repeatId,
                                           UIUtils.UIResponseCallback2 cb) {
        // type and repeatId are passed through to cancel a repeating meeting; success carries no
        // value.
        QijuHttpAction.cancelRepeatMeeting(c, id, authCookie, usId, type, repeatId, reply(c, cb, NONE));
    }

    public static void cancelRepeatRemote(Context c, long id, String authCookie, String usId, int type, String repeatId,
                                          UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as cancelRepeatMeeting.
        cancelRepeatMeeting(c, id, authCookie, usId, type, repeatId, cb);
    }

    public static void getShareUrl(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.shareMeeting(c, id, authCookie, usId, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // Only the URL field is taken from the answer, through parseUrlField.
                return JsonModelParser.parseUrlField(data);
            }
        }));
    }

    public static void requestShareUrl(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as getShareUrl.
        getShareUrl(c, id, authCookie, usId, cb);
    }

    public static void requestVideoUrl(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getVideo(c, id, authCookie, usId, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // The answer may hold several URLs; parseFirstUrl keeps just the first one for the
                // caller.
                return JsonModelParser.parseFirstUrl(data);
            }
        }));
    }

    public static void fetchLiveshowVideo(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as requestVideoUrl.
        requestVideoUrl(c, id, authCookie, usId, cb);
    }

    public static void subscribeConference(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Subscribe and unsubscribe both use NONE, so each reports success with a null value.
        QijuHttpAction.subscribe(c, id, authCookie, usId, reply(c, cb, NONE));
    }

    public static void subscribeNotice(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as subscribeConference.
        subscribeConference(c, id, authCookie, usId, cb);
    }

    public static void unsubscribeConference(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.unSubscribe(c, id, authCookie, usId, reply(c, cb, NONE));
    }

    public static void unsubscribeNotice(Context c, long id, String authCookie, String usId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as unsubscribeConference.
        unsubscribeConference(c, id, authCookie, usId, cb);
    }

    public static void fetchUsId(Context c, long id, String authCookie, String sessionId, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getUsid(c, id, authCookie, sessionId, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // Turns a session id into the usId used by the meeting calls above.
                return JsonModelParser.parseUsid(data);
            }
        }));
    }

    public static void getUsIdBySessionId(Context c, long id, String authCookie, String sessionId, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as fetchUsId.
        fetchUsId(c, id, authCookie, sessionId, cb);
    }

    public static void requestRepeatTypes(Context c, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        QijuHttpAction.getRepeatType(c, id, authCookie, reply(c, cb, new Parser() {
            public Object parse(String data) {
                // The repeat types come back as entries built by parseI18nEntries.
                return JsonModelParser.parseI18nEntries(data);
            }
        }));
    }

    public static void fetchRepeatTypes(Context c, long id, String authCookie, UIUtils.UIResponseCallback2 cb) {
        // Same request, parser and callbacks as requestRepeatTypes.
        requestRepeatTypes(c, id, authCookie, cb);
    }

    // ---- live shows

    public static void getLiveInfo(Context c, long id, String authCookie, String hlsId, String hlsInfo, int requestHls,
                                   UIUtils.UIResponseCallback2 cb) {
        // hlsId, hlsInfo and requestHls are passed through; the answer becomes stream information
        // through parseRtmpStreamInfo.
        QijuHttpAction.liveshowPullUrl(c, id, authCookie, hlsId, hlsInfo, requestHls, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseRtmpStreamInfo(data);
            }
        }));
    }

    public static void fetchLiveList(Context c, long id, String authCookie, String start, String count,
                                     UIUtils.UIResponseCallback2 cb) {
        // start and count are strings here, unlike the numeric paging of queryRecords; the program
        // list is read by parseCallRecordList.
        QijuHttpAction.liveProgramList(c, id, authCookie, start, count, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseCallRecordList(data);
            }
        }));
    }

    public static void fetchStreamUrl(Context c, long id, String authCookie, long programId, ClientInfo clientInfo,
                                      UIUtils.UIResponseCallback2 cb) {
        // The answer becomes a status pair through parseStatusPair; clientInfo is sent as given.
        QijuHttpAction.liveStreamUrl(c, id, authCookie, programId, clientInfo, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseStatusPair(data);
            }
        }));
    }

    public static void saveStreamUrl(Context c, long id, String authCookie, long programId, ClientInfo clientInfo,
                                     String url, UIUtils.UIResponseCallback2 cb) {
        // Saves url for the program and answers with the server's timestamp as
        // parseServerTimestamp reads it.
        QijuHttpAction.liveSaveStream(c, id, authCookie, programId, clientInfo, url, reply(c, cb, new Parser() {
            public Object parse(String data) {
                return JsonModelParser.parseServerTimestamp(data);
            }
        }));
    }
}
