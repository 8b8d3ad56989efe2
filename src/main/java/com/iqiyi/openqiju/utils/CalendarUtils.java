/*
 * Writes meeting bookings into the device calendar through the CalendarContract content provider,
 * and removes them again by their stored event id. Each public method runs on the caller's thread
 * and reports through a CalendarCallback rather than by return value. Any exception raised inside
 * a method's try block becomes onError with its localized message. Before writing each event,
 * inserting checks that a calendar account exists and picks the first writable calendar. It then
 * adds a five-minute alert reminder keyed to the new event id.
 */
package com.iqiyi.openqiju.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Meeting;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 用于插入日历事件
 */
public class CalendarUtils {

  /**
   * Receives the outcome of a calendar operation. Callers use the raw type, so the success value
   * is whatever the method passes: a List of Long ids or a single Long.
   */
  public static interface CalendarCallback<T> {
    void onSuccess(T result);

    void onError(String errMsg);
  }

  /**
   * True only when the provider returns a non-null cursor with at least one calendar row. The
   * cursor is closed before returning.
   */
  public static boolean hasCalendarAccount(Context context) {
    ContentResolver cr = context.getContentResolver();
    Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
    boolean result = cursor != null && cursor.getCount() != 0;
    if (cursor != null) cursor.close();
    return result;
  }

  /**
   * Picks the lowest _ID among calendars whose access level is contributor or higher, the level
   * needed to add events. Returns -1 when no calendar qualifies or the query yields no cursor.
   */
  private static long getWritableCalendarId(ContentResolver cr) {
    Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
        new String[]{CalendarContract.Calendars._ID},
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
        new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
        CalendarContract.Calendars._ID + " ASC");
    long id = -1;
    if (cursor != null) {
      if (cursor.moveToFirst()) id = cursor.getLong(0);
      cursor.close();
    }
    return id;
  }

  @SuppressWarnings("MissingPermission")
  public static void insertEvents(Context context, List<BookedMeeting> bookedMeetings, CalendarCallback callback) {
    try {
      ContentResolver cr = context.getContentResolver();
      List<Long> calIds = new ArrayList<>();
      // Meetings are handled in list order and the method stops at the first failing check. Events
      // already inserted for earlier meetings stay in the calendar, while the callback gets only
      // the error.
      for (int i = 0; i < bookedMeetings.size(); i++) {
        BookedMeeting meeting = bookedMeetings.get(i);
        //校验输入参数
        if (meeting == null || TextUtils.isEmpty(meeting.getTopic()) || meeting.getStartTime() == 0 || meeting.getEndTime() == 0) {
          callback.onError("Params error");
          return;
        }
        //是否存在日历账户
        if (!hasCalendarAccount(context)) {
          callback.onError("No calendar account");
          return;
        }
        long calendarId = getWritableCalendarId(cr);
        if (calendarId == -1) {
          callback.onError("No writable calendar");
          return;
        }
        //插入事件
        ContentValues values = new ContentValues();
        //日历事件标题
        values.put(CalendarContract.Events.TITLE, meeting.getTopic());
        //日历事件描述
        values.put(CalendarContract.Events.DESCRIPTION, meeting.getDescription());
        //日历事件开始时间
        values.put(CalendarContract.Events.DTSTART, meeting.getStartTime());
        //日历事件结束时间
        values.put(CalendarContract.Events.DTEND, meeting.getEndTime());
        //日历事件时区
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        //插入到可写的日历
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        //是否需要提醒
        values.put(CalendarContract.Events.HAS_ALARM, 1);

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The provider returns the new event's content URI, whose last path segment is the event
        // id. A null URI makes this throw, and the catch reports it through onError.
        long calId = Long.parseLong(uri.getLastPathSegment());

        //插入提醒
        ContentValues reminders = new ContentValues();
        //事件id
        reminders.put(CalendarContract.Reminders.EVENT_ID, calId);
        //5分钟前提醒
        reminders.put(CalendarContract.Reminders.MINUTES, 5);
        //用于提醒的方法
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        // Ids are collected in input order, so on success position i of the result belongs to
        // bookedMeetings.get(i).
        calIds.add(calId);
      }
      callback.onSuccess(calIds);
    } catch (Exception e) {
      callback.onError(e.getLocalizedMessage());
    }
  }

  @SuppressWarnings("MissingPermission")
  public static void deleteEvent(Context context, Meeting meeting, CalendarCallback callback) {
    try {
      long eventID = meeting.getCalEventId();
      ContentResolver cr = context.getContentResolver();
      Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
      // The delete count is only logged, so success is reported even when no row matched the id.
      int rows = cr.delete(uri, null, null);
      Log.i("Calendar", "Rows deleted: " + rows);
      callback.onSuccess(eventID);
    } catch (Exception e) {
      callback.onError(e.getLocalizedMessage());
    }
  }

  @SuppressWarnings("MissingPermission")
  public static void deleteEvents(Context context, List<Meeting> meetings, CalendarCallback callback) {
    try {
      ContentResolver cr = context.getContentResolver();
      ArrayList<Long> calIds = new ArrayList<>();
      int rows;
      for(int i=0; i<meetings.size(); i++) {
        long calId = meetings.get(i).getCalEventId();
        // -1 marks a meeting with no calendar event, so it is skipped instead of deleted.
        if(calId != -1) {
          Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calId);
          rows = cr.delete(uri, null, null);
          Log.i("Calendar", "Rows deleted: " + rows);
        }
      }
      callback.onSuccess(calIds);
    } catch (Exception e) {
      callback.onError(e.getLocalizedMessage());
    }
  }

}
