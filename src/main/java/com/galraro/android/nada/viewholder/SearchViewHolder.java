/*
 * A plain holder for three text views of a search row, with no logic of its own.
 */
package com.galraro.android.nada.viewholder;

import android.widget.TextView;

public class SearchViewHolder {
  public TextView textViewTitle, textViewAction, textViewEmpty;
}
