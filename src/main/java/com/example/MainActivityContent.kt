/*
 * Builds the app's whole screen as composable lambdas: MainActivity installs appContent, which
 * applies the theme around mainContent. mainContent takes the activity's LiveTvViewModel and
 * collects its selected channel and update info. It shows the update dialog when the view model
 * reports an available release the user has not dismissed. Underneath, it swaps between the
 * channel list and the player depending on whether a channel is selected. Selecting and clearing a
 * channel goes through viewModel.selectChannel, so the view model holds the navigation state.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.model.Channel
import com.example.ui.screens.ChannelListScreen
import com.example.ui.screens.PlayerScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.LiveTvViewModel

internal object MainActivityContent {
  /**
   * The button contents are RowScope extensions because Material Button and TextButton lay out
   * their content in a Row.
   */
  val updateNowButtonContent: @Composable RowScope.() -> Unit = {
    Text("Update Now")
  }

  val notNowButtonContent: @Composable RowScope.() -> Unit = {
    Text("Not Now")
  }

  val updateDialogText: @Composable () -> Unit = {
    Text("A new version of the app has been released. Please update now to access the latest features, player optimizations, and stability improvements.")
  }

  /**
   * appUpdate is copied into a local val so the compiler can smart-cast it to non-null inside the
   * dialog, which a delegated state property does not allow. isUpdateDismissed starts false on a
   * fresh launch, so the dialog shows whenever the view model reports an available update.
   */
  val mainContent: @Composable () -> Unit = {
    val context = LocalContext.current
    val viewModel: LiveTvViewModel = viewModel()
    val selectedChannel by viewModel.selectedChannel.collectAsState()
    val appUpdate by viewModel.appUpdate.collectAsState()
    var isUpdateDismissed by rememberSaveable { mutableStateOf(false) }

    val update = appUpdate
    val showUpdateDialog = update != null && (viewModel.isUpdateAvailable(update) && !isUpdateDismissed)
    if (showUpdateDialog) {
      // For example, "2.3" makes the title "New Version Available (v2.3)". Null adds nothing.
      val versionInfo = if (update.latestVersionName != null) {
        " (v" + update.latestVersionName + ")"
      } else {
        ""
      }
      // The dismissal flag is held in rememberSaveable, so the dialog stays hidden across activity
      // recreation once either button is pressed.
      AlertDialog(
        // The dialog can only be closed through its buttons
        onDismissRequest = {},
        confirmButton = {
          Button(
            onClick = {
              val url = update.downloadUrl
              if (!url.isBlank()) {
                // startActivity throws when no installed app can open the URL. The dialog is still
                // dismissed afterwards, so the user is never stuck on it.
                try {
                  val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                  // LocalContext is not guaranteed to be an Activity, and starting an activity
                  // from a non-Activity context requires a new task.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  context.startActivity(intent)
                } catch (e: Exception) {
                  // Failing to open the download link is ignored
                }
              }
              isUpdateDismissed = true
            },
            content = updateNowButtonContent
          )
        },
        dismissButton = {
          TextButton(
            onClick = { isUpdateDismissed = true },
            content = notNowButtonContent
          )
        },
        title = { Text("New Version Available" + versionInfo) },
        text = updateDialogText
      )
    }

    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
      if (selectedChannel != null) {
        // This is registered only while the player is shown, so Back returns to the channel list
        // instead of leaving the app.
        BackHandler { viewModel.selectChannel(null) }
        // PlayerScreen gets a callback that clears the selection, so the on-screen back arrow and
        // system Back lead to the same place.
        PlayerScreen(
          viewModel,
          { viewModel.selectChannel(null) },
          Modifier.padding(innerPadding)
        )
      } else {
        // A tapped card becomes the selected channel, and the player replaces this branch on the
        // next recomposition.
        ChannelListScreen(
          viewModel,
          { channel: Channel -> viewModel.selectChannel(channel) },
          Modifier.padding(innerPadding)
        )
      }
    }
  }

  val appContent: @Composable () -> Unit = {
    MyApplicationTheme {
      mainContent()
    }
  }
}
