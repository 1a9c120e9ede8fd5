/*
 * Draws the channel browser: a search field, a row of category chips, a loading bar, an error line
 * with Retry, and a list of gradient channel cards. All state lives in LiveTvViewModel flows. The
 * screen collects them, sends edits back through the view model's setters, and reports a tapped
 * card to its caller through onChannelClick. ChannelCard is shared with the player screen, which
 * shows it with the description.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.model.Channel
import com.example.viewmodel.LiveTvViewModel

@Composable
fun ChannelListScreen(
    viewModel: LiveTvViewModel,
    onChannelClick: (Channel) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each flow is collected so that any change recomposes the screen, while the filtering itself
    // stays in the view model.
    val channels by viewModel.channels.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // getFilteredChannels and getCategories read the flows once per call, so they are called again
    // when the flows that they read change.
    val filteredChannels = remember(channels, searchQuery, selectedCategory, favorites) {
        viewModel.getFilteredChannels()
    }
    // Categories depend only on the channel list, so typing a search or picking a chip does not
    // rebuild the chip labels.
    val categories = remember(channels) { viewModel.getCategories() }

    Column(modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field shows the view model's query and writes each edit straight back, so the text
        // has a single owner.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = viewModel::setSearchQuery,
            label = { Text("Search channels") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // A chip's label is passed to setCategory when it is tapped, and any chip whose label
        // equals the current category is drawn selected.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories) { category ->
                FilterChip(
                    selected = category == selectedCategory,
                    onClick = { viewModel.setCategory(category) },
                    label = { Text(category) }
                )
            }
        }
        // The bar sits above the list while loading is true, and the list stays visible with
        // whatever channels are already held.
        if (isLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The row shows only while error is non-null, and Retry starts the remote fetch again.
        error?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::fetchRemoteChannels) { Text("Retry") }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The whole card is clickable through the modifier passed in, which opens the player.
            // The favourite IconButton inside takes its own taps, so toggling a favourite does not
            // also open the channel.
            items(filteredChannels) { channel ->
                ChannelCard(
                    channel,
                    channel.id in favorites,
                    { viewModel.toggleFavorite(channel.id) },
                    Modifier.clickable { onChannelClick(channel) }
                )
            }
        }
    }
}

/**
 * The channel's logo, name, show and viewers on its gradient, with its favourite toggle; the
 * description too when [showDescription] is set.
 */
@Composable
internal fun ChannelCard(
    channel: Channel,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    showDescription: Boolean = false
) {
    // Color(Long) reads each value as 0xAARRGGBB, so the two channel colors fade from left to
    // right across the card.
    val gradient = Brush.horizontalGradient(listOf(Color(channel.primaryColor), Color(channel.secondaryColor)))
    // The caller's modifier comes first, so a clickable from the list covers the whole card.
    // Background comes before padding, so the gradient reaches the rounded edges while the content
    // sits 12dp inside.
    Row(
        modifier.fillMaxWidth().background(gradient, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Coil loads the logo from logoUrl asynchronously, and the channel name serves as its
        // content description.
        AsyncImage(model = channel.logoUrl, contentDescription = channel.name, modifier = Modifier.size(56.dp))
        // weight(1f) gives the text column all the width left between the logo and the favourite
        // button.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(channel.name, color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(channel.showName, color = Color.White)
            // viewers is shown as given, for example "12K" becomes "12K watching".
            Text("${channel.viewers} watching", color = Color.White)
            if (showDescription) {
                Text(channel.description, color = Color.White)
            }
        }
        // The icon and its description both follow isFavorite, and the tests find cards through
        // these descriptions. The click only reports the toggle and leaves the state change to the
        // caller.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
                tint = Color.White
            )
        }
    }
}
