/*
 * Pairs an int kind and a title, both set only through the two-argument constructor, with an
 * optional Tag detail and a UserInfo owner set afterwards. kind has a getter; title has none.
 */
package com.iqiyi.openqiju.model;

public class Envelope {
    private int kind;
    private Tag detail;
    private String title;
    private UserInfo owner;

    public Envelope() {
    }

    public Envelope(int kind, String title) {
        this.kind = kind;
        this.title = title;
    }

    public Tag getDetail() {
        return detail;
    }

    public void setDetail(Tag detail) {
        this.detail = detail;
    }

    public int getKind() {
        return kind;
    }

    public UserInfo getOwner() {
        return owner;
    }

    public void setOwner(UserInfo owner) {
        this.owner = owner;
    }
}
