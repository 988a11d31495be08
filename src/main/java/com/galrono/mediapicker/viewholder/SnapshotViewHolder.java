/*
 * Cell for one video frame on a timeline. It decodes the frame at a given microsecond through
 * Glide, using a file-descriptor loader and a frame transformation. It also shows a coloured
 * marker when the frame is selected.
 */
package com.galrono.mediapicker.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.file_descriptor.FileDescriptorStringLoader;
import com.bumptech.glide.signature.StringSignature;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.util.image.glide.transform.frame.GlideFrameTransformation;
import com.vlog.makers.R;

public class SnapshotViewHolder extends RecyclerView.ViewHolder {
    /**
     * A shared palette of seven colours, picked by index modulo its length. For example, index 9
     * gives 9 % 7 = 2, which is green.
     */
    private static int[] markerColors = {R.color.red, R.color.orange, R.color.green, R.color.light_blue, R.color.blue, R.color.purple, R.color.bright_red_color};

    private ImageView snapshot;
    private TextView timestamp;
    private View marker;

    public SnapshotViewHolder(View itemView) {
        super(itemView);

        snapshot = (ImageView) itemView.findViewById(R.id.snapshot);
        timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        marker = itemView.findViewById(R.id.marker);
    }

    public void setTimestamp(String time) {
        // No null check, so the layout must contain the timestamp view.
        timestamp.setText(time);
    }

    public void loadSnapshot(String videoUrl, long microsecond) {
        Context context = PGAppAccessor.getAppContext();
        // Uses the application context, so the request is not tied to any activity's lifecycle.
        // The microsecond signature gives each frame of the same video its own cache entry.
        Glide.with(context).using(new FileDescriptorStringLoader(context)).load(videoUrl).asBitmap()
                .signature(new StringSignature("" + microsecond)).transform(new GlideFrameTransformation(context, microsecond)).into(snapshot);
    }

    public void setMarker(boolean selected, int index) {
        // INVISIBLE keeps the marker's space, so cells stay the same size.
        marker.setVisibility(selected? View.VISIBLE : View.INVISIBLE);

        if (selected) {
            // The index must be non-negative, because a negative remainder would index outside the
            // array.
            marker.setBackgroundResource(markerColors[index % markerColors.length]);
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void setItemTag(int key, Object tag) {
        itemView.setTag(key, tag);
    }
}
