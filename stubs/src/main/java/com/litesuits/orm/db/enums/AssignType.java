/* Stand-in for the LiteOrm library (com.litesuits.orm), which no registry serves: only the members the app uses. */
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** The caller sets the key. */
    BY_MYSELF,
    /** SQLite assigns the key on insert when the field is 0. */
    AUTO_INCREMENT
}
