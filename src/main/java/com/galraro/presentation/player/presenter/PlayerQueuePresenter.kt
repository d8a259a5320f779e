package com.galraro.presentation.player.presenter

import android.support.v4.media.session.PlaybackStateCompat
import com.galraro.presentation.BasePresenter
import javax.inject.Inject

/** The queue screen: its list follows the edits sent to the music service, and marks the playing track. */
class PlayerQueuePresenter @Inject constructor() : BasePresenter() {

    interface TrackEditor {
        fun moveTrack(source: Int, target: Int)
        fun removeTrack(position: Int)
    }

    interface TrackHighlighter {
        fun highlightTrack(position: Int?)
    }

    private lateinit var editor: TrackEditor
    private lateinit var highlighter: TrackHighlighter

    fun attach(editor: TrackEditor, highlighter: TrackHighlighter) {
        this.editor = editor
        this.highlighter = highlighter
    }

    fun moveTrack(source: Int, target: Int) = editor.moveTrack(source, target)

    fun removeTrack(position: Int) = editor.removeTrack(position)

    /** The queue's playing track is marked while it plays, pauses or loads; none otherwise. */
    fun updateNowPlaying(trackId: Int, queueId: Int, state: Int) {
        // trackId 0 or less means nothing is loaded. Any state but none, stopped or error keeps
        // the mark, e.g. buffering or connecting too.
        val playing = trackId > 0 && state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED
                && state != PlaybackStateCompat.STATE_ERROR
        // null clears the mark; the queue id is what the highlighter gets as the position.
        highlighter.highlightTrack(if (playing) queueId else null)
    }
}
