/*
 * Plays the selected channel: a back arrow, a 16:9 VideoView streaming the channel's URL, and the
 * shared channel card with its description. The channel and favourites come from the view model,
 * while onBack is left to the caller.
 */
package com.example.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.viewmodel.LiveTvViewModel

@Composable
fun PlayerScreen(
    viewModel: LiveTvViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val selectedChannel by viewModel.selectedChannel.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    // With no channel selected, the screen returns before drawing anything.
    val channel = selectedChannel ?: return

    Column(modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // The factory creates the VideoView and starts the stream when the view enters
        // composition. onRelease stops playback when it leaves, for example after Back.
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(Uri.parse(channel.streamUrl))
                    start()
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        )
        // Toggling the favourite here changes the same set the list reads.
        ChannelCard(channel, channel.id in favorites, { viewModel.toggleFavorite(channel.id) }, showDescription = true)
    }
}
