/*
 * Lists live programs by description, each row with a start stream button. setPrograms copies the
 * programs into the adapter's list, and getView reuses a ProgramViewHolder kept in the row's tag.
 * bind fetches the program through getItem, so a button tap hands the row's current program to the
 * ProgramClickListener.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.LiveInfo2;

import java.util.ArrayList;
import java.util.List;

public class ProgramListAdapter extends BaseAdapter {
    private Context context;
    private List<LiveInfo2> programs = new ArrayList<>();
    private ProgramClickListener listener;

    public ProgramListAdapter(Context context, ProgramClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface ProgramClickListener {
        void onStartStreamClick(LiveInfo2 programInfo);
    }

    /**
     * Copies the entries and refreshes even if nothing changed; the argument must not be null,
     * since addAll would throw.
     */
    public void setPrograms(List<LiveInfo2> programs) {
        if(this.programs != null) {
            this.programs.clear();
            this.programs.addAll(programs);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(this.programs == null) {
            return 0;
        }
        return programs.size();
    }

    /**
     * Negative positions give null; positions past the end throw from List.get.
     */
    @Override
    public Object getItem(int position) {
        if(position < 0) {
            return null;
        }
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgramViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_program_list, parent, false);
            holder = new ProgramViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ProgramViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    class ProgramViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView startButton;
        private LiveInfo2 program;

        public ProgramViewHolder(View itemView) {
            this.nameView = (TextView) itemView.findViewById(R.id.tv_program_name);
            this.startButton = (TextView) itemView.findViewById(R.id.tv_start_stream);
            // The button listener is set once per row and reads the program field at tap time, so
            // after rebinding it reports the new row's program. The listener passed to the
            // constructor must not be null.
            this.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStartStreamClick(program);
                }
            });
        }

        public void bind(int position) {
            program = (LiveInfo2) getItem(position);
            nameView.setText(program.getDescription());
        }

        @Override
        public void onClick(View v) {

        }
    }
}
