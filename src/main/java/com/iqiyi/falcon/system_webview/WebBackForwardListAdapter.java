/*
 * Presents the platform back/forward history through the library's WebBackForwardList type. The
 * current index and the size come straight from the platform list. Each history item fetched is
 * wrapped in a new WebHistoryItemAdapter, which reads the URL, title and favicon from the platform
 * item and its id by reflection. Because a new wrapper is made on each call, two requests for the
 * same index return different adapter objects over the same platform item.
 */
package com.iqiyi.falcon.system_webview;

import android.graphics.Bitmap;

import com.iqiyi.falcon.utils.InvokeHelper;
import com.iqiyi.falcon.webkit.WebBackForwardList;
import com.iqiyi.falcon.webkit.WebHistoryItem;

class WebBackForwardListAdapter extends WebBackForwardList {
    private final android.webkit.WebBackForwardList list;

    public WebBackForwardListAdapter(android.webkit.WebBackForwardList list) {
        this.list = list;
    }

    @Override
    public WebHistoryItem getCurrentItem() {
        // Returns null when the platform list has no current item.
        android.webkit.WebHistoryItem current = list.getCurrentItem();
        return current == null ? null : new WebHistoryItemAdapter(current);
    }

    @Override
    public int getCurrentIndex() {
        return list.getCurrentIndex();
    }

    @Override
    public WebHistoryItem getItemAtIndex(int i) {
        // Returns null when the platform list has no item at the index.
        android.webkit.WebHistoryItem item = list.getItemAtIndex(i);
        return item == null ? null : new WebHistoryItemAdapter(item);
    }

    @Override
    public int getSize() {
        return list.getSize();
    }

    /**
     * The copy wraps the same platform list instead of duplicating it, so both see the same
     * entries as history changes.
     */
    @Override
    protected WebBackForwardList clone() {
        return new WebBackForwardListAdapter(this.list);
    }

    /**
     * The nested class is static and keeps no link to the outer list, only to the single platform
     * item it wraps.
     */
    static class WebHistoryItemAdapter extends WebHistoryItem {
        final android.webkit.WebHistoryItem item;

        public WebHistoryItemAdapter(android.webkit.WebHistoryItem item) {
            this.item = item;
        }

        @Override
        public int getId() {
            // getId is hidden in the platform API, so it is read by reflection
            return (Integer) InvokeHelper.invoke(this.item, "getId");
        }

        @Override
        public String getUrl() {
            return item.getUrl();
        }

        @Override
        public String getOriginalUrl() {
            return item.getOriginalUrl();
        }

        @Override
        public String getTitle() {
            return item.getTitle();
        }

        @Override
        public Bitmap getFavicon() {
            return item.getFavicon();
        }

        /**
         * As with the list's clone, the copy wraps the same platform item and does not duplicate
         * it.
         */
        @Override
        protected WebHistoryItem clone() {
            return new WebHistoryItemAdapter(item);
        }
    }
}
