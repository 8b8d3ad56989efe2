/*
 * Fragment with a single text view that shows WebRTC statistics reports as plain text, rewritten
 * whole on each update.
 */
package com.iqiyi.openqiju.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.fragment.base.BaseFragment;

import org.webrtc.StatsReport;

/**
 * Debug panel of the peer call: shows the connection's latest statistics reports.
 */
public class HudFragment extends BaseFragment {
    private TextView statsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_hud, container, false);
        statsView = (TextView) rootView.findViewById(R.id.hud_stat_text);
        return rootView;
    }

    /**
     * Renders each report as its id line followed by one "name: value" line per value, replacing
     * the previous text. Calls made before the view exists, or with null reports, are ignored, and
     * an empty array clears the text.
     */
    public void updateEncoderStatistics(final StatsReport[] reports) {
        if (statsView == null || reports == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (StatsReport report : reports) {
            text.append(report.id).append('\n');
            for (StatsReport.Value value : report.values) {
                text.append(value.name).append(": ").append(value.value).append('\n');
            }
        }
        statsView.setText(text.toString());
    }
}
