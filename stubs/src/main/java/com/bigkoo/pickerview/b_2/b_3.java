// Stand-in for Android-PickerView's OnTimeSelectListener (obfuscated name b_3, method a =
// onTimeSelect), which no registry serves.
package com.bigkoo.pickerview.b_2;

import android.view.View;

import java.util.Date;

public interface b_3 {
    void a(Date date, View v);
}
