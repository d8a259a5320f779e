/*
 * Lays out a list of artists as tappable, tinted tag labels that flow left to right and wrap onto
 * a new horizontal row once a row would grow past the grid's laid-out width. onLayout records that
 * width, so populate only does anything after the first layout pass. populate feeds each artist
 * through layoutGridRow, which asks the current row to take the tag or else starts a new one, then
 * adds every row and sets the grid's height to their sum. Taps on a tag go to an optional
 * listener.
 */
package com.galraro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.model.ArtistModel;
import com.galraro.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagGrid extends LinearLayout
{
	/**
	 * The list belongs to this TagGrid instance, and each populate call clears the rows of this
	 * grid.
	 */
	private List<TagGridRow> rows = new ArrayList<TagGridRow>();
	private LayoutInflater inflater;
	/**
	 * Width in pixels from the latest onLayout; it stays 0 until the view has been laid out, and
	 * while it is 0 populate does nothing and returns false.
	 */
	private int layoutWidth = 0;
	private int colourBullet = Color.RED;
	private int colourBackground = Color.WHITE;
	private int colourText = Color.BLACK;
	private OnTagSelectedListener listener = null;

	public TagGrid(Context context)
	{
		super(context);
		initialise(context);
	}

	public TagGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialise(context);
	}

	public TagGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialise(context);
	}

	@SuppressLint("NewApi")
	public TagGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialise(context);
	}

	/**
	 * The colours are read when each tag is built, so a change here only shows on tags created by
	 * later populate calls.
	 */
	public void setColours(int bullet, int text, int background)
	{
		colourBullet = bullet;
		colourText = text;
		colourBackground = background;
	}

	/**
	 * The listener is looked up when a tag is clicked, so it may be set or replaced after
	 * populate.
	 */
	public void setOnTagSelectedListener(OnTagSelectedListener listener)
	{
		this.listener = listener;
	}

	private void initialise(Context context)
	{
		this.setOrientation(LinearLayout.VERTICAL);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.measure(0, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		layoutWidth = r - l;
	}

	/**
	 * Returns true whenever the width is known, even for a null or empty list, which just clears
	 * the rows and leaves the height alone. For example, with a width of 300 and tags 120, 150 and
	 * 80 wide, the rows come out as [120, 150] and [80], since 270 + 80 exceeds 300.
	 */
	public boolean populate(final List<ArtistModel> artists, int drawableId)
	{
		boolean result = false;

		if (layoutWidth > 0)
		{
			result = true;
			rows.clear();

			if (artists != null && artists.size() > 0)
			{
				int height = 0;
				TagGridRow currentRow = null;
				for (final ArtistModel artist : artists)
					currentRow = layoutGridRow(currentRow, artist, drawableId);
				for (TagGridRow row : rows)
				{
					addView(row);
					height += row.getRowHeight();
				}
				// This needs layout params, so the grid must already sit in a parent; each row
				// contributes the height of its first tag.
				this.getLayoutParams().height = height;
			}
		}

		return result;
	}

	/**
	 * Returns the row that should receive the next artist, which is either the given row or a
	 * newly added one.
	 */
	private TagGridRow layoutGridRow(TagGridRow container, final ArtistModel artist, int drawableId)
	{
		if (container == null)
		{
			container = new TagGridRow(this.getContext());
			rows.add(container);
		}

		// When the tag does not fit, it goes into a fresh row; a tag wider than the whole grid
		// fails there too and is left out, which leaves that row empty.
		if (!container.layoutRow(artist, drawableId))
		{
			container = new TagGridRow(this.getContext());
			rows.add(container);
			container.layoutRow(artist, drawableId);
		}

		return container;
	}

	private class TagGridRow extends LinearLayout
	{
		private int width = 0;
		private int height = 0;

		public TagGridRow(Context context)
		{
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
		}

		public int getRowWidth()
		{
			return width;
		}

		public int getRowHeight()
		{
			return height;
		}

		private TextView getView(String title, int drawableId)
		{
			final TextView item = new TextView(this.getContext());
			final Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId);
			// The icon is decoded again for every tag and scaled to 24 by 24 pixels, not
			// density-independent units.
			final Drawable iconAdd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, 24, 24, true));

			int horizontalMargin = (int) Utils.dpiToPixels(this.getContext(), 10);
			int verticalMargin = (int) Utils.dpiToPixels(this.getContext(), 2);

			// SRC_ATOP paints the bullet colour only over the icon's opaque pixels, so its shape
			// and transparency stay.
			iconAdd.setColorFilter(colourBullet, PorterDuff.Mode.SRC_ATOP);

			item.setCompoundDrawablesWithIntrinsicBounds(iconAdd, null, null, null);
			item.setCompoundDrawablePadding(10);
			item.setBackgroundColor(colourBackground);
			item.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
			item.setText(title);
			item.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			item.setTextColor(colourText);
			item.setTextSize(14);
			return item;
		}

		public boolean layoutRow(final ArtistModel artist, int drawableId)
		{
			boolean result = true;

			final View view = getView(artist.getName(), drawableId);
			final Pair<Integer, Integer> elementDims = getTextDimensions(view);
			// The test is strictly greater than, so a tag that ends exactly at layoutWidth is
			// still accepted.
			if ((elementDims.first + width) > layoutWidth)
				result = false;
			else
			{
				addView(view);
				view.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (listener != null)
							listener.itemClicked(v, artist);
					}
				});
				width += elementDims.first;
				// The row's height is fixed by its first tag; later tags don't change it.
				height = height > 0 ? height : elementDims.second;
			}

			return result;
		}

		public Pair<Integer, Integer> getTextDimensions(View view)
		{
			// UNSPECIFIED with size 0 measures the tag at its natural size, without forcing the
			// text to wrap.
			int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			return Pair.create(width, height);
		}
	}

	public interface OnTagSelectedListener
	{
		public void itemClicked(View v, ArtistModel item);
	}
}
