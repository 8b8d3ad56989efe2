/*
 * Orders map entries by ascending Float value, so sorting with it puts the lowest score first.
 */
package com.model.api;

import java.util.Comparator;
import java.util.Map;

class ClassifierComparator implements Comparator<Map.Entry<String, Float>> {
    ClassifierComparator() {
    }

    @Override
    public int compare(Map.Entry<String, Float> entry1, Map.Entry<String, Float> entry2) {
        return entry1.getValue().compareTo(entry2.getValue());
    }
}
