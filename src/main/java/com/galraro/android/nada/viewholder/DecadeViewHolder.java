package com.galraro.android.nada.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.nada.R;

/**
 * Binds a decade row of the onboarding list and forwards taps on the whole row to the listener the
 * adapter sets, with the row's layout position.
 */
public class DecadeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  public TextView textViewDecade;
  public RecyclerViewClickListener onClickListener;

  public DecadeViewHolder(View itemView) {
    super(itemView);
    this.textViewDecade = (TextView) itemView.findViewById(R.id.text_view_decade);
    // The whole row takes the tap, not just the text.
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The adapter sets the listener when it binds the row.
    if (onClickListener != null) {
      // getLayoutPosition is where the row is drawn now, and it can differ from its adapter
      // position while updates are pending.
      onClickListener.onRecyclerViewItemClick(v, getLayoutPosition());
    }
  }
}
