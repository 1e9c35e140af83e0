/*
 * Plays a local video file full screen with ExoPlayer and marks a catalogue item completed once
 * playback ends. onCreate reads the ITEM, PATH and TIME extras and then builds the player through
 * initializePlayer. The player is released in onPause on API 23 and below or in onStop above it,
 * and onResume rebuilds it, seeking to playbackPosition. That position is captured in onPause and
 * also kept in the saved instance state under PLAYBACK_TIMER_KEY.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Util

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

class FullScreenVideoActivity: Activity(){
    private var playerView: PlayerView? = null
    private var player: ExoPlayer? = null
    /**
     * Offset in milliseconds from the TIME extra, 0 when absent, used only when the media item is
     * first set.
     */
    private var startPosition: Int = 0
    /**
     * Last known position in milliseconds, written in onPause and onRestoreInstanceState, read by
     * onResume and onSaveInstanceState.
     */
    private var playbackPosition: Long = 0

    private var item: String = ""
    fun getItem(): String {
        return item
    }

    private var filePath: String = ""
    /**
     * Builds a new player on every call and needs playerView to be set first; if the file is
     * missing, the player gets no media item and no end listener.
     */
    private fun initializePlayer(){
        player = ExoPlayer.Builder(applicationContext).build()
        playerView!!.player = player
        player!!.setPlayWhenReady(true)
        val file = File(filePath)
        if(file.exists()){
            val uri: Uri = Uri.fromFile(file)
            val mediaItem: MediaItem = MediaItem.fromUri(uri)
            // The start position comes from the TIME extra and is set with the media item.
            player!!.setMediaItem(mediaItem, startPosition.toLong())
            preparePlayer()
            player!!.addListener(playerListener)
        }
    }
    private var playerListener = object: Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            super.onPlaybackStateChanged(state)
            // playback has ended
            if(state == Player.STATE_ENDED){
                val db = (application as AgyliaApplication).realmDB
                // ITEM holds the item's id. An id with no catalogue entry is skipped silently
                // through the safe call.
                db.findCatalogueItemById(getItem())?.markCompleted((application as AgyliaApplication))
            }
        }
    }
    /**
     * Setting the field to null is what tells onResume to build a fresh player.
     */
    private fun releasePlayer(){
        if(player!=null){
            player!!.release()
            player = null
        }
    }

    private fun preparePlayer(){
        player!!.prepare()
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.fullScreenVideo)
        playerView = findViewById(ResourceIds.playerView)

        // The !! throws if the ITEM or PATH extra is absent.
        item = intent.getStringExtra("ITEM")!!
        filePath = intent.getStringExtra("PATH")!!
        startPosition = intent.getIntExtra("TIME", 0)
        initializePlayer()
    }
    public override fun onPause() {
        super.onPause()
        if (player != null) {
            playbackPosition = player!!.currentPosition
        }
        // Paired with the check in onStop, so only one of the two callbacks releases the player on
        // a given API level.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        playbackPosition = savedInstanceState.getLong(PLAYBACK_TIMER_KEY)
        player!!.seekTo(playbackPosition)
    }

    override fun onResume() {
        super.onResume()
        // The player released in onPause or onStop is built again, at the position it had reached
        if (player == null) {
            initializePlayer()
            // This seek overrides the TIME start position that initializePlayer just set.
            player!!.seekTo(playbackPosition)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putLong(PLAYBACK_TIMER_KEY, playbackPosition)
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    companion object {
        const val PLAYBACK_TIMER_KEY = "timer"
    }
}
