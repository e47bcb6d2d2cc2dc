/*
 * Binds each YubiKeyCode to a two-line system row, with the label in the first line and the code
 * in the second. Taps on a row are reported to the listener set with setOnItemClickListener. The
 * adapter keeps the given list as its data, so after that list changes it must be notified for
 * rows to update.
 */
package com.server.auditor.ssh.client.yubikey;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * List of the codes read from a YubiKey: the credential label above its code.
 */
public class YubiKeyCodesAdapter extends RecyclerView.Adapter<YubiKeyCodesAdapter.CodeHolder> {

    private final LayoutInflater inflater;
    private final List<YubiKeyCode> codes;
    private YubiKeyCodeClickListener listener;

    public YubiKeyCodesAdapter(Context context, List<YubiKeyCode> codes) {
        this.inflater = LayoutInflater.from(context);
        this.codes = codes;
    }

    public void setOnItemClickListener(YubiKeyCodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CodeHolder holder = new CodeHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at tap time rather than captured at bind time, since
                // rows are reused. NO_POSITION comes while a row is being removed or the data is
                // changing. Such taps are ignored, as are taps when no listener is set.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(codes.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CodeHolder holder, int position) {
        YubiKeyCode code = codes.get(position);
        holder.label.setText(code.getLabel());
        holder.code.setText(code.getCode());
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }

    static class CodeHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView code;

        CodeHolder(View view) {
            super(view);
            // These are the two text views of android.R.layout.simple_list_item_2, found once per
            // holder.
            label = (TextView) view.findViewById(android.R.id.text1);
            code = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
