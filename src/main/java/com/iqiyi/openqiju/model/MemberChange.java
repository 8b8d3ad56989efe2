/*
 * Represents one entry of a member change: either an attendee wrapped with its name, count 0 and
 * MEMBER_TYPE, or a named count tagged ADD_TYPE or MINUS_TYPE that carries no attendee.
 */
package com.iqiyi.openqiju.model;

public class MemberChange {

    public enum ChangeType {
        MEMBER_TYPE, ADD_TYPE, MINUS_TYPE;
    }

    public MemberChange(AttendeeInfo info) {
        member = info;
        name = info.getName();
        count = 0;
        type = ChangeType.MEMBER_TYPE;
    }

    /**
     * Leaves member null, so getMember returns null for entries built through this constructor.
     */
    public MemberChange(String name, int count, ChangeType type) {
        this.name = name;
        this.count = count;
        this.type = type;
    }

    private AttendeeInfo member;
    private String name;
    private int count = 0;
    private ChangeType type = ChangeType.MEMBER_TYPE;


    public AttendeeInfo getMember() {
        return member;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public ChangeType getType() {
        return type;
    }
}
