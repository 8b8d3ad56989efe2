package com.iqiyi.openqiju;

/**
 * Attribute arrays of the app's custom views, read by index in the order of the
 * declare-styleable in res/values/attrs_start.xml.
 */
public final class Styleables {
    public static final class PasswordInputStyleable {
        /**
         * Indices into this array follow the attribute order in the XML, so reordering the
         * attributes there changes what each index reads.
         */
        public static final int[] PasswordInputView = R.styleable.PasswordInputView;
    }
}
