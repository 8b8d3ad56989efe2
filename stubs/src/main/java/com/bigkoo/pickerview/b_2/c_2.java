// Stand-in for Android-PickerView's TimePickerView.Type (obfuscated name c_2), which no registry
// serves: the fields a time picker shows.
package com.bigkoo.pickerview.b_2;

public enum c_2 {
    YEAR_MONTH_DAY_HOUR_MIN, HOURS_MINS, YEAR_MONTH_DAY
}
