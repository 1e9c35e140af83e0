package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import c4.k2_2
import c4.k3_2
import c4.n2_2
import c4.o2_2
import c4.o_2
import c4.p3_2
import c4.q2_2
import c4.r_2
import c4.t1_2
import c4.y1_2

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

import w5.q0_2

import x5.b0_2

/**
 * Plays one local video file full screen and marks its catalogue item completed when playback
 * ends; the item key, file path and start position come from the launching intent.
 */
class FullScreenVideoActivity: Activity(){
    private var playerView: PlayerView? = null
    private var player: r_2? = null
    private var startPosition: Int = 0
    private var playbackPosition: Long = 0

    private var item: String = ""
    fun getItem(): String {
        return item
    }

    private var filePath: String = ""
    private fun initializePlayer(){
        // A new player is built on every call; releasePlayer must run before this is called again
        // or the old instance is never released.
        player = r_2.b_2(applicationContext).e()
        playerView!!.player = player
        player!!.B(true)
        // The start position is seeked before any media item is set, so the offset comes from the
        // TIME extra, not from the saved playback position.
        player!!.k(0, startPosition.toLong())
        val file = File(filePath)
        // A missing file leaves the player with no media and no listener, so the screen stays
        // empty and nothing is marked completed.
        if(file.exists()){
            val uri: Uri = Uri.fromFile(file)
            val mediaItem: t1_2 = t1_2.e(uri)
            player!!.I(mediaItem)
            preparePlayer()
            // The listener is attached after the media item is set; only the state-change callback
            // carries any behaviour.
            player!!.G(playerListener)
        }
    }
    private var playerListener = object: o2_2.d_2 {
        override fun B(value: Int) {
            super.B(value)
        }

        override fun D(enabled: Boolean) {
            super.D(enabled)
        }

        override fun E(playbackParameters: k2_2) {
            super.E(playbackParameters)
        }

        override fun F(value: Int) {
        }

        override fun G(error: o2_2.b_2) {
            super.G(error)
        }

        override fun I(enabled: Boolean) {
            super.I(enabled)
        }

        override fun J() {
        }

        override fun K(playbackParameters: k2_2) {
            super.K(playbackParameters)
        }

        override fun L(state: Int) {
            super.L(state)
            // playback has ended
            if(state == 4){
                val db = (application as AgyliaApplication).realmDB
                // An item key with no catalogue entry is skipped silently through the safe call.
                db.getCatalogueItem(getItem())?.markCompleted((application as AgyliaApplication))
            }
        }

        override fun M(
            oldPosition: o2_2.e_2,
            newPosition: o2_2.e_2,
            reason: Int
        ) {
            super.M(oldPosition, newPosition, reason)
        }

        override fun P(enabled: Boolean) {
        }

        override fun Q(timeline: k3_2, reason: Int) {
            super.Q(timeline, reason)
        }

        override fun S(parameters: p3_2) {
            super.S(parameters)
        }

        override fun V(value: Int, enabled: Boolean) {
            super.V(value, enabled)
        }

        override fun W(playWhenReady: Boolean, state: Int) {
            super.W(playWhenReady, state)
        }

        override fun b(enabled: Boolean) {
            super.b(enabled)
        }

        override fun b0() {
            super.b0()
        }

        override fun c0(sourcePlayer: o2_2, events: o2_2.c_2) {
            super.c0(sourcePlayer, events)
        }

        override fun f0(playWhenReady: Boolean, state: Int) {
            super.f0(playWhenReady, state)
        }

        override fun g0(error: o_2) {
            super.g0(error)
        }

        override fun h(playbackParameters: n2_2) {
        }

        override fun h0(mediaMetadata: y1_2) {
            super.h0(mediaMetadata)
        }

        override fun i(cues: j5.f_2) {
            super.i(cues)
        }

        override fun j(videoSize: b0_2) {
            super.j(videoSize)
        }

        override fun j0(width: Int, height: Int) {
            super.j0(width, height)
        }

        override fun n0(mediaItem: t1_2?, reason: Int) {
            super.n0(mediaItem, reason)
        }

        override fun o0(enabled: Boolean) {
            super.o0(enabled)
        }

        override fun p(value: Int) {
        }

        override fun q(metadata: u4.a_2) {
            super.q(metadata)
        }

        override fun r(cues: MutableList<j5.b_2>) {
            super.r(cues)
        }
    }
    private fun releasePlayer(){
        if(player!=null){
            player!!.a()
            player = null
        }
    }

    private fun preparePlayer(){
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.fullScreenVideo)
        playerView = findViewById(ResourceIds.playerView)

        // Both extras are required; a launch without ITEM or PATH throws here before the player
        // exists.
        item = intent.getStringExtra("ITEM")!!
        filePath = intent.getStringExtra("PATH")!!
        // TIME is read in milliseconds as an Int and widened to Long for the seek.
        startPosition = intent.getIntExtra("TIME", 0)
        initializePlayer()
    }
    public override fun onPause() {
        super.onPause()
        if (player != null) {
            // The position is captured before any release so onSaveInstanceState can store it.
            playbackPosition = player!!.f0()
        }
        // On API 23 and below the player is released in onPause; above that it is released in
        // onStop, so exactly one of the two runs per version.
        if (q0_2.a <= 23) {
            releasePlayer()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        playbackPosition = savedInstanceState.getLong(PLAYBACK_TIMER_KEY)
        // This runs after onCreate has built a new player, so the non-null assertion holds on a
        // normal restore.
        player!!.y(playbackPosition)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putLong(PLAYBACK_TIMER_KEY, playbackPosition)
    }

    public override fun onStop() {
        super.onStop()
        if (q0_2.a > 23) {
            releasePlayer()
        }
    }

    companion object {
        const val PLAYBACK_TIMER_KEY = "timer"
    }
}
