package com.galraro.android.nada.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.LikeModel;
import com.galraro.android.model.TrackModel;
import com.galraro.android.nada.R;

import java.util.List;

/**
 * Rows of the tracks voted on in a station: track name, its artists and, when the votes can be
 * removed, a delete action that hands the vote to delete(LikeModel). The row is taken off the list
 * only through removeLike, once the caller has removed the vote.
 */
public abstract class StationLikesAdapter extends RecyclerView.Adapter<StationLikesAdapter.ViewHolder> {

    private Context context;
    private int layoutResourceId;
    private List<LikeModel> likes;
    private boolean deletable;
    private Typeface customFont;

    public StationLikesAdapter(Context context, int layoutResourceId, List<LikeModel> likes, boolean deletable) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.likes = likes;
        this.deletable = deletable;
        // The icon font is loaded once per adapter rather than on every bind.
        this.customFont = Typeface.createFromAsset(context.getAssets(), "tunedicons.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final LikeModel like = likes.get(position);
        TrackModel track = like.getTrack();

        // The server may leave the track out; the row then stays blank but can still be removed.
        if (track != null) {
            holder.title.setText(track.getName());
            // Names come comma-joined and get a space after each comma, e.g. "A,B" shows as "A,
            // B".
            holder.artist.setText(track.getArtists() != null ? ArtistModel.getArtistNames(track.getArtists()).replace(",", ", ") : null);
        } else {
            holder.title.setText(null);
            holder.artist.setText(null);
        }
        holder.title.setTextColor(TunedTheme.getInstance(context).getColourMainText());
        holder.artist.setTextColor(TunedTheme.getInstance(context).getColourDetailText());

        holder.action.setTypeface(customFont);
        holder.action.setTextColor(TunedTheme.getInstance(context).getColourBrandPrimary());
        if (deletable) {
            holder.action.setVisibility(View.VISIBLE);
            // A new listener on every bind, holding this row's vote, so a recycled row never
            // deletes the vote it showed before.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(like);
                }
            });
        } else {
            holder.action.setVisibility(View.GONE);
            // Cleared so a recycled row with a hidden action keeps no listener from an earlier
            // bind.
            holder.action.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return likes.size();
    }

    /**
     * Takes the row of this vote off the list. A vote that is not listed changes nothing.
     */
    public void removeLike(LikeModel likeModel) {
        // The position is looked up again at removal, as rows may have moved since the tap.
        int position = likes.indexOf(likeModel);
        if (position >= 0) {
            likes.remove(position);
            // Notified after the list changed, so the animation matches the list as it now is.
            notifyItemRemoved(position);
        }
    }

    /**
     * Called when the delete action of a row is tapped.
     */
    public abstract void delete(LikeModel likeModel);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView action;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.artist = (TextView) itemView.findViewById(R.id.artist);
            this.action = (TextView) itemView.findViewById(R.id.itemAction);
        }
    }
}
