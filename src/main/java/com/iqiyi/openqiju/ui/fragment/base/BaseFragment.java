/*
 * Base for the app's fragments. On detach, it cancels pending requests for the activity under the
 * tags from getCancelledRequestTag, which by default is only "QijuRequest"; subclasses can
 * override it to cancel more.
 */
package com.iqiyi.openqiju.ui.fragment.base;

import android.support.v4.app.Fragment;

import com.iqiyi.openqiju.http.request.RequestCanceller;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    @Override
    public void onDetach() {
        super.onDetach();
        RequestCanceller.cancelRequests(getActivity(), getCancelledRequestTag());
    }

    protected List<String> getCancelledRequestTag() {
        List<String> tags = new ArrayList<>();
        tags.add("QijuRequest");
        return tags;
    }
}
