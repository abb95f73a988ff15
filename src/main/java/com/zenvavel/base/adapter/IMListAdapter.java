/*
 * Turns a list of InstantMessage objects into chat rows. Each row shows the text in a bubble, the
 * send state or time, and is aligned by direction. getView inflates only when no recycled view is
 * passed, and it caches the child views in a MessageRow tag so that later calls skip findViewById.
 * Every bound property is set on each call, because a recycled row still carries the previous
 * message's colours, background and gravity.
 */
package com.zenvavel.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.R;
import com.zenvavel.base.util.ZENVAVELTime;

import java.util.List;

public class IMListAdapter extends ArrayAdapter<InstantMessage> {

    private Context context = null;
    private int layoutId;


    /**
     * The resource id serves both the superclass and inflation in getView, so it must name a
     * layout holding the three view ids looked up there.
     */
    public IMListAdapter(Context context, int textViewResourceId, List<InstantMessage> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutId = textViewResourceId;
    }

    public IMListAdapter(Context context, int textViewResourceId, InstantMessage[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MessageRow nextRow;

        View row = convertView;
        if (row == null) {
            // The context must be an Activity; any other Context fails this cast the first time a
            // row is inflated.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            row = layoutInflater.inflate(layoutId, parent, false);
            nextRow = new MessageRow();

            nextRow.messageLayout = (LinearLayout) row.findViewById(R.id.IMListContentContainer);
            nextRow.messageContent = (TextView) row.findViewById(R.id.ActionLogItemDescriptionTextView);
            nextRow.time = (TextView) row.findViewById((R.id.ActionLogItemTimestamp));
            // Saved before any colour change, while it still holds the layout's own value.
            nextRow.timeColors = nextRow.time.getTextColors();

            row.setTag(nextRow);
        } else {
            nextRow = (MessageRow) row.getTag();
        }

        InstantMessage im = super.getItem(position);

        nextRow.messageContent.setText(im.getMessage());

        int messageTS = im.getTimestamp();

        // The timestamp's sign encodes state. A positive value is the sent time in GMT seconds, 0
        // means sending, and a negative value means not sent. A recycled row gets the layout's
        // colour back before the red of an unsent message is applied.
        nextRow.time.setTextColor(nextRow.timeColors);
        if (messageTS > 0)
            nextRow.time.setText(ZENVAVELTime.getTimeAndDatestampFromGMTSeconds(messageTS));
        else if (messageTS == 0) {
            nextRow.time.setText(R.string.sending_label);
        }
        else {
            nextRow.time.setText("Not Sent");
            nextRow.time.setTextColor(0xffff0000);
        }

        // Only OUTGOING goes on the right in the out bubble; every other direction value gets the
        // incoming bubble on the left.
        if (im.getDirection() == InstantMessage.INSTANTMESSAGE_DIRECTION_OUTGOING)
        {
            nextRow.messageContent.setTextColor(Color.parseColor("#3a3a3a"));
            nextRow.messageContent.setBackgroundResource(R.drawable.bubble_min_out);
            nextRow.messageLayout.setGravity(Gravity.RIGHT);

        }
        else
        {
            nextRow.messageContent.setTextColor(Color.parseColor("#FFFFFF"));
            nextRow.messageContent.setBackgroundResource(R.drawable.bubble_min_incoming);
            nextRow.messageLayout.setGravity(Gravity.LEFT);

        }

        return row;
    }

    /**
     * View holder stored as the row's tag, filled once at inflation and reused on every later
     * bind.
     */
    static class MessageRow {
        TextView messageContent;
        TextView time;
        ColorStateList timeColors;
        LinearLayout messageLayout;
    }

}
