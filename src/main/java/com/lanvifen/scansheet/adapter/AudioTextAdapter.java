/*
 * Shows TextListEntity items as rows of name and description. Row views are reused through a
 * holder kept in each row's tag, and the divider under the last row is hidden.
 */
package com.lanvifen.scansheet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.entity.TextListEntity;
import com.lanvifen.scansheet.utils.StringUtils;

import java.util.List;

public class AudioTextAdapter extends BaseListAdapter {
    /**
     * Reassigned on every call to the holder of the row being bound.
     */
    private AudioTextHolder holder;
    private List<TextListEntity> texts;

    public AudioTextAdapter(Context context, List<TextListEntity> texts) {
        super(context, texts);
        this.texts = texts;
    }

    @Override
    public View inflateItem(final int position, View convertView, ViewGroup parent, List list, LayoutInflater inflater) {
        if (StringUtils.isNotEmpty(texts)) {
            // A null first entry makes the list count as not ready, and convertView is returned
            // without binding.
            if (texts.get(0) == null) {
                return convertView;
            }
            if (convertView == null) {
                holder = new AudioTextHolder();
                convertView = inflater.inflate(R.layout.item_audio_text, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_descr);
                holder.dividerView = convertView.findViewById(R.id.view_divider);
                convertView.setTag(holder);
            } else {
                holder = (AudioTextHolder) convertView.getTag();
            }
            TextListEntity textList = texts.get(position);
            // A null entry after the first keeps the recycled row's previous name and description,
            // but its divider is still updated.
            if (textList != null) {
                holder.nameView.setText(textList.getName());
                holder.descView.setText(textList.getDescr());
            }
            // Only the row at size - 1 hides its divider. INVISIBLE still takes up space, so row
            // heights stay equal.
            if (position == texts.size() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    private class AudioTextHolder {
        TextView nameView;
        TextView descView;
        View dividerView;
    }
}
