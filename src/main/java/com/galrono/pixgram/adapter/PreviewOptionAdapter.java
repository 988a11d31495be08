/*
 * Lists a fixed set of five preview settings (music, speed, filter, title, watermark) as rows with
 * an icon and a label. The rows are built once in the constructor from string resources, and each
 * carries an id resource that identifies it elsewhere. Tapping a row's icon posts an
 * OptionSelectedEvent with that id on the editor bus from PGApp, so the adapter itself holds no
 * selection state. setOptionEnabled flips an option's shown flag, which binding turns into the
 * badge's visibility.
 */
package com.galrono.pixgram.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.event.OptionSelectedEvent;
import com.galrono.pixgram.service.model.OptionItem;
import com.galrono.pixgram.widget.IconicTextView;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewOptionAdapter extends RecyclerView.Adapter<PreviewOptionAdapter.OptionViewHolder> {

    private List<OptionItem> options;
    private Context context;

    public PreviewOptionAdapter(Context context) {
        this.context = context;

        // The order of these adds is the display order, and getOption's fallback makes the first
        // one, music, the default for out-of-range positions.
        options = new ArrayList<>();
        options.add(new OptionItem(R.id.ID_OPTION_MUSIC, context.getString(R.string.font_music), context.getString(R.string.preview_setting_music)));
        options.add(new OptionItem(R.id.ID_OPTION_SPEED, context.getString(R.string.font_clock2), context.getString(R.string.preview_setting_speed)));
        options.add(new OptionItem(R.id.ID_OPTION_FILTER, context.getString(R.string.font_magic_wand), context.getString(R.string.preview_setting_filter)));
        options.add(new OptionItem(R.id.ID_OPTION_TITLE, context.getString(R.string.font_edit), context.getString(R.string.preview_setting_title)));
        options.add(new OptionItem(R.id.ID_OPTION_WATERMARK, context.getString(R.string.font_droplet), context.getString(R.string.preview_setting_watermark)));
    }

    public OptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.preview_option_item, parent, false);
        return new OptionViewHolder(view);
    }

    public void bindOptionView(OptionViewHolder holder, int position) {

        final OptionItem option = getOption(position);
        holder.name.setText(option.getName());
        holder.iconText.setText(option.getIconText());
        // When the option is not shown, the badge is removed from layout, not just hidden.
        holder.badge.setVisibility(option.isShown() ? View.VISIBLE : View.GONE);

        // Only the icon reacts to taps; the label and the rest of the row have no listener here.
        holder.iconText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PGApp.getEditor().post(new OptionSelectedEvent(option.getId()));
            }
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        bindOptionView(holder, position);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public OptionItem getOption(int position) {
        return options.size() > position ? options.get(position) : options.get(0);
    }

    /**
     * Matches by id, not by position, and stops at the first match; an id with no match changes
     * nothing. The badge reflects the new flag on the row's next bind, which a caller can force
     * with notifyItemChanged or notifyDataSetChanged.
     */
    public void setOptionEnabled(boolean enable, int optionId) {

        for (OptionItem option : options) {
            if (option.getId() == optionId) {
                option.setShown(enable);
                break;
            }
        }
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {

        public final View optionGroup;
        public final IconicTextView iconText;
        public final TextView name;
        public final ImageView badge;

        public OptionViewHolder(View view) {

            super(view);

            optionGroup = view.findViewById(R.id.option_group);
            iconText = (IconicTextView) view.findViewById(R.id.option_icon_text);
            name = (TextView) view.findViewById(R.id.option_name);
            badge = (ImageView) view.findViewById(R.id.option_badge);
        }
    }
}
