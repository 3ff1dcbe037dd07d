/*
 * Fills list rows from strings of the form "name_flag". The part before the underscore becomes the
 * row title, and a flag of "true" shows a downloaded label in place of the download icon. Rows are
 * reused through a holder stored in each row's tag, and the last row hides its divider.
 */
package com.lanvifen.scansheet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.StringUtils;

import java.util.List;

public class AudioSpeedAdapter extends BaseListAdapter {
    /**
     * Reassigned on every inflateItem call to the holder of the row being bound.
     */
    private AudioSpeedHolder holder;
    private List<String> names;

    public AudioSpeedAdapter(Context context, List<String> names) {
        super(context, names);
        this.names = names;
    }

    @Override
    public View inflateItem(final int position, View convertView, ViewGroup parent, List list, LayoutInflater inflater) {
        if (StringUtils.isNotEmpty(names)) {
            // A null first entry makes the whole list count as not ready, and convertView is
            // returned without binding.
            if (names.get(0) == null) {
                return convertView;
            }
            if (convertView == null) {
                holder = new AudioSpeedHolder();
                convertView = inflater.inflate(R.layout.item_audio_speed, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_descr);
                holder.downloadIcon = (ImageView) convertView.findViewById(R.id.image_down);
                holder.dividerView = convertView.findViewById(R.id.view_divider);
                convertView.setTag(holder);
            } else {
                holder = (AudioSpeedHolder) convertView.getTag();
            }
            String name = names.get(position);
            if (StringUtils.isNotEmpty(name)) {
                // Example: "Normal_true" splits into ["Normal", "true"] and shows the label, while
                // "Normal_false" shows the icon. An entry with no underscore or with more than one
                // splits to a length other than 2, and the row keeps what it last showed.
                String[] strings = name.split("_");
                if (StringUtils.isNotEmpty(strings) && strings.length == 2) {
                    holder.nameView.setText(strings[0]);
                    if ("true".equals(strings[1])) {
                        holder.descView.setText("已下载");
                        holder.descView.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setVisibility(View.GONE);
                    } else {
                        holder.descView.setVisibility(View.GONE);
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            // INVISIBLE rather than GONE keeps the last row the same height as the others.
            if (position == names.size() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    private class AudioSpeedHolder {
        TextView nameView;
        TextView descView;
        ImageView downloadIcon;
        View dividerView;
    }
}
