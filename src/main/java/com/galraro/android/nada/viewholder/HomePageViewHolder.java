/*
 * Binds the views of one home-page list row once, and forwards a tap anywhere on the row to the
 * supplied click listener along with the row's position. Views are looked up by id in the
 * constructor, so a layout without the "more" label leaves that field null.
 */
package com.galraro.android.nada.viewholder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.nada.R;

public class HomePageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  public TextView textViewTitle;
  public ImageView imageView;
  public LinearLayout gradientLayout;
  public TextView textViewMore;
  public RecyclerViewClickListener onClickListener;

  public HomePageViewHolder(View itemView, RecyclerViewClickListener onClickListener) {
    super(itemView);
    this.textViewTitle = (TextView) itemView.findViewById(R.id.text_view_title);
    this.imageView = (ImageView) itemView.findViewById(R.id.image_view_background);
    this.gradientLayout = (LinearLayout) itemView.findViewById(R.id.gradient_layout);
    this.textViewMore = (TextView) itemView.findViewById(R.id.text_view_more);
    this.onClickListener = onClickListener;

    // The "more" label is optional in the layout, and the asset font is only loaded and applied
    // when the label is present.
    if (textViewMore != null) {
      Typeface nadaKitaFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "nadakita.ttf");
      this.textViewMore.setTypeface(nadaKitaFont);
    }
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The constructor's listener is called directly here, so it must be non-null;
    // getLayoutPosition gives where the row sits in the current layout.
    onClickListener.onRecyclerViewItemClick(v, getLayoutPosition());
  }
}
