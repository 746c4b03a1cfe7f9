/*
 * Supplies one grid cell per emoji: each cell is an inflated item layout whose emoji text view
 * shows the emoji's string, and cells are reused through a cached holder.
 */
package com.drarono.cheguwen.view.emojimaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.drarono.cheguwen.R;

public class EmojiGridAdapter extends ArrayAdapter<Emojicon> {

    /**
     * Copied into each text view only when the cell is first created; recycled cells keep the
     * value they were given.
     */
    private boolean useSystemDefault = false;


    public EmojiGridAdapter(Context context, Emojicon[] data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
        this.useSystemDefault = useSystemDefault;
    }

    class ViewHolder {
        EmojiconOfficeTextView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.emojicon_item, null);
            holder = new ViewHolder();
            holder.icon = (EmojiconOfficeTextView)convertView.findViewById(R.id.emojicon_icon);
            holder.icon.setUseSystemDefault(this.useSystemDefault);
            convertView.setTag(holder);

        }else{
            // A recycled view already carries its holder and configured icon, so only the text
            // changes below.
            holder = (ViewHolder)convertView.getTag();

        }

        Emojicon emojicon = getItem(position);
        holder.icon.setText(emojicon.getEmoji());

        return convertView;
    }
}
