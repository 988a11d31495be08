/*
 * Holds the footer row. Setting LinkMovementMethod on its text makes any links in it respond to
 * taps. bind has nothing to update.
 */
package com.galrono.pixgram.music;

import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.vlog.makers.R;

/**
 * ViewHolder class for courtesy footer
 */

public class CourtesyHolder extends RecyclerView.ViewHolder {
  private TextView courtesyText;

  public CourtesyHolder(View itemView) {
    super(itemView);
    courtesyText = (TextView) itemView.findViewById(R.id.courtesy_text);
    courtesyText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void bind() {
  }
}
