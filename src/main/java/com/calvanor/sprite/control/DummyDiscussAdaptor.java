package com.calvanor.sprite.control;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.sprite.R;

import java.util.ArrayList;

public class DummyDiscussAdaptor extends DummyListAdaptor.ListViewAdapter<DummyDiscussComment>
{
    public DummyDiscussAdaptor(Context context, int textViewResourceId,
            ArrayList<DummyDiscussComment> inputComments) {
        super(context, textViewResourceId, inputComments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Rows are recycled, so text, background and gravity must be set on every call, or a
        // reused row keeps the previous comment's look.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.discuss_items, null);
        }

        DummyDiscussComment comment=getComment(position);
        LinearLayout wrapper=(LinearLayout) row.findViewById(R.id.wrapper);
        TextView commentView=(TextView)row.findViewById(R.id.comment);
        commentView.setText(comment.comment);
        // Received comments get a yellow bubble on the left. Any other type gets a green bubble on
        // the right.
        commentView.setBackgroundResource((comment.type== DummyDiscussComment.RECV_FROM?R.drawable.bubble_yellow:R.drawable.bubble_green));
        wrapper.setGravity((comment.type== DummyDiscussComment.RECV_FROM?Gravity.LEFT:Gravity.RIGHT));

        return super.getView(position, row, parent);
    }

    public void addComment(DummyDiscussComment comment) {
        add(comment);
        // Notifies the list so the new comment is drawn.
        notifyDataSetChanged();
    }

    public DummyDiscussComment getComment(int index) {
        return get(index);
    }
}
