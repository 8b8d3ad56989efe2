/*
 * Reports whether any contact in the list has the given user id, returning false for an empty
 * list.
 */
package com.iqiyi.openqiju.utils;

import com.iqiyi.openqiju.model.Contact;

import java.util.List;

public class EventListUtils {

    public static boolean containsId(List<Contact> meetings, long id) {
        for (Contact meeting : meetings) {
            if (meeting.getUserId() == id) {
                return true;
            }
        }
        return false;
    }

}
