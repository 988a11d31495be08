/*
 * Shows a list of fonts in a RecyclerView, each row rendering the font's demo sentence in its own
 * typeface and display size. The adapter copies the given list, so later changes to the caller's
 * list are not seen. Tapping a row calls the attached SelectionSupport with fromUser set, which
 * refreshes the old and new rows and passes the position to its listener. With no SelectionSupport
 * set, taps do nothing.
 */
package com.galrono.pixgram.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrono.pixgram.service.model.FontInfo;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    private final List<FontInfo> fonts;
    private final Context context;
    private SelectionSupport selection;

    public FontAdapter(Context context, List<FontInfo> items) {

        this.context = context;
        this.fonts = new ArrayList<>(items);
    }

    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_adapter_user_font_item, parent, false);

        return new FontViewHolder(view);
    }

    public void bindFontView(FontViewHolder holder, final int position) {

        FontInfo fontInfo = fonts.get(position);

        holder.fontName.setText(fontInfo.getDemoSentence());
        holder.fontName.setTypeface(fontInfo.getTypeface());
        holder.fontName.setTextSize(fontInfo.getDisplayFontSize());

        // The listener captures the position at bind time. It reads the selection field at click
        // time, so a SelectionSupport attached after binding still receives clicks.
        holder.fontName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selection != null) {
                    selection.setSelected(position, true);
                }
            }
        });
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        bindFontView(holder, position);
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public FontInfo getFont(int position) {
        // Positions at or past the end fall back to the first font; with an empty list that
        // fallback throws.
        return fonts.size() > position ? fonts.get(position) : fonts.get(0);
    }

    public void setSelectionSupport(SelectionSupport selectionSupport) {
        this.selection = selectionSupport;
    }

    public static class FontViewHolder extends RecyclerView.ViewHolder {

        public final TextView fontName;

        public FontViewHolder(View view) {
            super(view);

            fontName = (TextView) view.findViewById(R.id.font_item);
        }
    }
}
