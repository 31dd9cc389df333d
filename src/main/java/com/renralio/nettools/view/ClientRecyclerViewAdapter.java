/*
 * Shows a JSONArray of message objects as list rows, one per element, with the time and the text
 * both drawn in the colour that msgType picks. The adapter keeps the caller's array rather than a
 * copy, so once the adapter is notified the rows follow later changes to it.
 */
package com.renralio.nettools.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renralio.nettools.R;

/**
 * The message list: a row for each {"msgType", "time", "msg"} of the array, coloured by msgType
 * (0 sent, 1 received, 2 hint, 3 error).
 */
public class ClientRecyclerViewAdapter extends RecyclerView.Adapter<ClientRecyclerViewAdapter.ViewHolder> {

    /**
     * msgType indexes this array directly, so it must be 0 to 3. fastjson's getIntValue gives 0
     * for a missing key, which colours that row as sent.
     */
    private static final int[] MSG_COLORS = {R.color.color_msg_send, R.color.color_msg_recv,
            R.color.color_msg_hint, R.color.color_msg_error};

    private final Context mContext;
    private final JSONArray msgArr;

    public ClientRecyclerViewAdapter(Context context, JSONArray msgArr) {
        this.mContext = context;
        this.msgArr = msgArr;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to parent here, because RecyclerView adds it itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_client_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject obj = msgArr.getJSONObject(position);
        int color = mContext.getResources().getColor(MSG_COLORS[obj.getIntValue("msgType")]); //NOSONAR
        holder.tv_msg_time.setText(obj.getString("time"));
        holder.tv_msg_time.setTextColor(color);
        holder.tv_msg.setText(obj.getString("msg"));
        holder.tv_msg.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return msgArr.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_msg_time;
        final TextView tv_msg;

        ViewHolder(View itemView) {
            super(itemView);
            tv_msg_time = itemView.findViewById(R.id.tv_msg_time);
            tv_msg = itemView.findViewById(R.id.tv_msg);
        }
    }
}
