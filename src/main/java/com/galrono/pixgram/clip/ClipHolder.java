/*
 * Binds one clip row of a RecyclerView. The constructor looks up the image, the date text and the
 * controller layout once, and the setters fill them in on each bind. Images load through the Glide
 * request manager that the caller passes in, while tags and the click listener go on the row's
 * root view.
 */
package com.galrono.pixgram.clip;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.vlog.makers.R;

/**
 * Handle the bindings of the view holder.
 */

public class ClipHolder extends RecyclerView.ViewHolder {
  public final ImageView imageView;
  public final TextView dateText;
  public final LinearLayout controllerLayout;

  public ClipHolder(View itemView) {
    super(itemView);
    dateText = (TextView) itemView.findViewById(R.id.clip_date);
    imageView = (ImageView) itemView.findViewById(R.id.clip_image);
    controllerLayout = (LinearLayout) itemView.findViewById(R.id.layout_controller);
  }

  public void setItemClickListener(View.OnClickListener listener) {
    itemView.setOnClickListener(listener);
  }

  public void loadImage(RequestManager glide, String imgUrl) {
    if (glide != null && imgUrl != null) {
      // The background is cleared so the loaded bitmap shows alone. With a null manager or URL
      // nothing is loaded, and the view keeps its current content.
      imageView.setBackground(null);
      glide.load(imgUrl)
          .asBitmap()
          .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
          .into(imageView);
    }
  }

  public void setDate(String date) {
    this.dateText.setText(date);
  }

  public void setControllerSide(int side) {
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) controllerLayout.getLayoutParams();
    // 0 puts the controller on the left, 1 on the right and 2 in the centre. Any other value keeps
    // the gravity it already had, and the params are still set back.
    switch (side) {
      case 0:
        lp.gravity = Gravity.LEFT;
        break;
      case 1:
        lp.gravity = Gravity.RIGHT;
        break;
      case 2:
        lp.gravity = Gravity.CENTER;
        break;
    }
    controllerLayout.setLayoutParams(lp);
  }

  public void setItemTag(int id, Object data) {
    itemView.setTag(id, data);
  }

}
