/*
 * Holds the live TV screen state as StateFlows and loads it from the server. On creation it
 * fetches the channel playlist and the update info, each in its own coroutine on viewModelScope.
 * Downloaded records are flattened into Channel objects, with logo URLs resolved against the base
 * URL and colors chosen from the id. If the download fails, two built-in channels are used
 * instead. Filtering by category and search text, and the favorites kept in shared preferences,
 * are applied on request through getFilteredChannels.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.Channel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class LiveTvViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This must stay declared above _favorites, because that property's initializer calls
     * loadFavorites, which reads sharedPrefs. Kotlin runs property initializers in declaration
     * order.
     */
    private val sharedPrefs = application.getSharedPreferences("livetv_preferences", Context.MODE_PRIVATE)

    // State for global activity loading and error messages
    private val _isLoading = MutableStateFlow(false)
    /**
     * Set to true for the whole of a fetchRemoteChannels run, and reset in its finally block.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /**
     * Holds null after a successful fetch, or a message that includes the exception text after a
     * failed one.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    // Channels list state
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Starts empty and is replaced wholesale by either the flattened remote list or the fallback
     * list.
     */
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    // Filter state
    private val _selectedCategory = MutableStateFlow("All")
    /**
     * "All" and "Favorites" are special values that getFilteredChannels handles; any other value
     * is matched against channel categories, ignoring case.
     */
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Channel currently selected for playback
    private val _selectedChannel = MutableStateFlow<Channel?>(null)
    /**
     * A null value means no channel is selected for playback.
     */
    val selectedChannel: StateFlow<Channel?> = _selectedChannel.asStateFlow()

    // Favorites set loaded from shared preferences
    private val _favorites = MutableStateFlow<Set<String>>(loadFavorites())
    /**
     * Holds channel ids as strings, matching Channel.id.
     */
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    // App Update tracking state
    private val _appUpdate = MutableStateFlow<AppUpdate?>(null)
    /**
     * Stays null until a successful checkAppUpdate; a failed check leaves the previous value in
     * place.
     */
    val appUpdate: StateFlow<AppUpdate?> = _appUpdate.asStateFlow()

    /**
     * BASE_URL is a getter, so the system property is read again on every access, including each
     * URL that is built.
     */
    companion object {
        private const val FAVORITES_KEY = "favorite_channels"
        // The server; the system property livetv.baseUrl points it elsewhere.
        private val BASE_URL: String
            get() = System.getProperty("livetv.baseUrl", "http://10.10.10.10/")

        // Returns two fixed channels with ids "1" and "2". Their stream and logo URLs are built
        // from BASE_URL at call time.
        fun getMockChannels(): List<Channel> {
            // Fallback channels used when the remote playlist cannot be loaded
            return listOf(
                Channel(
                    id = "1",
                    name = "T-Sports",
                    category = "Sports",
                    streamUrl = BASE_URL + "CH-1/index.m3u8",
                    logoUrl = BASE_URL + "images/channels/tsports.png",
                    showName = "BCB T20 Cup Live",
                    viewers = "14.2K",
                    description = "Bangladesh's premier 24/7 sports channel, broadcasting live national and international badminton, cricket tournaments, and domestic leagues.",
                    primaryColor = 0xFFED213AL,
                    secondaryColor = 0xFF93291EL
                ),
                Channel(
                    id = "2",
                    name = "Star Sports 1",
                    category = "Sports",
                    streamUrl = BASE_URL + "CH-2/index.m3u8",
                    logoUrl = BASE_URL + "images/channels/starsports1.png",
                    showName = "English Premier League Live",
                    viewers = "28.5K",
                    description = "Watch flagship live international sporting matches, expert cricket commentaries, Premier League action, and formula 1 events.",
                    primaryColor = 0xFF0052D4L,
                    secondaryColor = 0xFF4364F7L
                )
            )
        }
    }

    /**
     * Runs after every property initializer above, so both coroutines write to flows that already
     * exist.
     */
    init {
        fetchRemoteChannels()
        checkAppUpdate()
    }

    /**
     * Checks for remote app version updates
     */
    fun checkAppUpdate() {
        // Each call builds a new Moshi, OkHttp and Retrofit instance. A failure is only logged and
        // never touches _error or _isLoading.
        viewModelScope.launch {
            try {
                // Build a dedicated Retrofit network client to fetch the remote JSON configure
                val moshi = Moshi.Builder()
                    .addLast(KotlinJsonAdapterFactory())
                    .build()

                val client = OkHttpClient.Builder().build()
                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()

                val updateApi = retrofit.create(ChannelApiService::class.java)
                val update = withContext(Dispatchers.IO) {
                    updateApi.checkUpdate()
                }
                _appUpdate.value = update
            } catch (e: Exception) {
                Log.e("LiveTvViewModel", "Failed to check app update", e)
            }
        }
    }

    /**
     * Version code of the installed app
     */
    fun getLocalVersionCode(): Int {
        return 2
    }

    /**
     * Version name of the installed app
     */
    fun getLocalVersionName(): String? {
        return "1.1"
    }

    /**
     * Compares remote AppUpdate info with local version
     */
    fun isUpdateAvailable(update: AppUpdate): Boolean {
        // A version code from the server takes priority. With the local code 2, a remote value of
        // 3 gives true and 2 gives false. Only when the code is absent is the isNewVersionReleased
        // flag used, where null counts as false.
        return if (update.latestVersionCode != null) {
            update.latestVersionCode > getLocalVersionCode()
        } else {
            update.isNewVersionReleased == true
        }
    }

    /**
     * Passing null clears the current selection.
     */
    fun selectChannel(channel: Channel?) {
        _selectedChannel.value = channel
    }

    fun setCategory(category: String) {
        _selectedCategory.value = category
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Toggles favorite status of a channel in local storage and reactive states.
     */
    fun toggleFavorite(channelId: String) {
        // Works on a copy, so the set already held by the flow is never mutated. Assigning the new
        // set then emits it.
        val current = _favorites.value.toMutableSet()
        if (current.contains(channelId)) {
            current.remove(channelId)
        } else {
            current.add(channelId)
        }
        _favorites.value = current
        // Persists after the in-memory state is updated. apply() writes to disk asynchronously.
        saveFavorites(current)
    }

    private fun loadFavorites(): Set<String> {
        val saved = sharedPrefs.getStringSet(FAVORITES_KEY, emptySet())
        // Guards against a null result by falling back to an empty set.
        return saved ?: emptySet()
    }

    private fun saveFavorites(favs: Set<String>) {
        sharedPrefs.edit().putStringSet(FAVORITES_KEY, favs).apply()
    }

    /**
     * Reads each flow's current value once, so the result is a snapshot. Callers must call again
     * after the query, category, favorites or channels change.
     */
    fun getFilteredChannels(): List<Channel> {
        // A query of "  Sport " becomes "sport". A blank query becomes empty and matches every
        // channel.
        val query = _searchQuery.value.lowercase().trim()
        val cat = _selectedCategory.value
        val favs = _favorites.value

        return _channels.value.filter { channel ->
            // Category validation
            val matchesCategory = when (cat) {
                "All" -> true
                "Favorites" -> favs.contains(channel.id)
                else -> channel.category.equals(cat, ignoreCase = true)
            }

            // Search validation
            val matchesSearch = if (query.isEmpty()) true else (
                channel.name.lowercase().contains(query) ||
                channel.description.lowercase().contains(query) ||
                channel.category.lowercase().contains(query)
            )

            // A channel is kept only if it passes both checks. For example, with "Favorites" and
            // "news", it must be a favorite and contain "news" in its name, description or
            // category.
            matchesCategory && matchesSearch
        }
    }

    /**
     * The two special entries always come first, followed by the loaded categories, deduplicated
     * and sorted.
     */
    fun getCategories(): List<String> {
        val fetchedCats = _channels.value.map { it.category }.distinct().sorted()
        return listOf("All", "Favorites") + fetchedCats
    }

    /**
     * Retrieves online channels JSON. If remote link is unavailable or fails, catches & provides local mock channels.
     */
    fun fetchRemoteChannels() {
        // The loading flag is set and the old error cleared before the request, so observers never
        // see a stale error while loading.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Build a dedicated Retrofit network client to fetch the remote JSON configure
                val moshi = Moshi.Builder()
                    .addLast(KotlinJsonAdapterFactory())
                    .build()

                val client = OkHttpClient.Builder().build()
                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()

                val api = retrofit.create(ChannelApiService::class.java)
                val remoteJson = withContext(Dispatchers.IO) {
                    api.getChannels()
                }

                // Flatten the remote structural records
                val flatList = mutableListOf<Channel>()
                // Each entry pairs a category name with its channel records, and every record gets
                // that category.
                remoteJson.forEach { (catName, remoteChannels) ->
                    remoteChannels.forEach { remote ->
                        flatList.add(mapToChannel(remote, catName))
                    }
                }

                // Replaces the list in one assignment, so observers never see a partially built
                // list.
                _channels.value = flatList
                _error.value = null
            } catch (e: Exception) {
                Log.e("LiveTvViewModel", "Failed to fetch remote channels, falling back to cached/mock list", e)
                // On any failure the UI gets both an error message and the fallback channels, so
                // the list is never left empty.
                _error.value = "Failed to synchronize remote playlist: ${e.message}"
                // Load mock channels as fallback
                _channels.value = getMockChannels()
            } finally {
                // Runs on success and on failure alike, so the loading indicator always turns off.
                _isLoading.value = false
            }
        }
    }

    /**
     * Turns one remote record into a Channel for the given category. The viewers and showName
     * values are picked at random on each call, so refetching changes them.
     */
    private fun mapToChannel(remote: RemoteChannel, category: String): Channel {
        // Full URLs are kept as they are. "./img/a.png" becomes the base URL plus "img/a.png".
        // "/img/a.png" is joined after the base URL's trailing slash is removed, which avoids a
        // double slash. Any other path is appended to the base URL.
        val logoURL = when {
            remote.image.startsWith("http") -> remote.image
            remote.image.startsWith("./") -> BASE_URL + remote.image.substring(2)
            remote.image.startsWith("/") -> BASE_URL.removeSuffix("/") + remote.image
            else -> BASE_URL + remote.image
        }

        // Pick gradient colors from the channel id
        val (primary, secondary) = getColorsForChannel(remote.id.toString())

        // Randomized appealing stats/show descriptions
        val randomViewers = "${(10..42).random()}.${(1..9).random()}K"
        // The category is lowercased first, so "Sports" and "SPORTS" both pick from the sports
        // list. Unknown categories use the last list.
        val showName = when (category.lowercase()) {
            "sports" -> listOf("Live Football Championship", "Cricket Classics HD", "BPL T20 Review", "UFC Legends Hour").random()
            "bangla" -> listOf("Prime Time Bangla News Live", "Dhaka Talk Show Live", "Superhit Bengali Mega Serial", "Rural Documentary Special").random()
            "hindi" -> listOf("Bollywood Matinee Special", "Super Hit Family Drama", "Premium Hindi Comedy", "Classic Evergreen Songs").random()
            else -> listOf("World News Round-Up", "Global Discovery Hour", "Late Night Live Broadcast", "Interactive Lifestyle Hour").random()
        }

        // The id string used here is the same one passed to getColorsForChannel, so a channel
        // keeps its colors across fetches.
        return Channel(
            id = remote.id.toString(),
            name = remote.name,
            category = category,
            streamUrl = remote.url,
            logoUrl = logoURL,
            showName = showName,
            viewers = randomViewers,
            description = "Live high-definition streaming channel '${remote.name}' categorized under $category. Watch uninterrupted streams on ATS Play.",
            primaryColor = primary,
            secondaryColor = secondary
        )
    }

    /**
     * Assigns a dual-color gradient based on the hash of the channel id
     */
    private fun getColorsForChannel(id: String): Pair<Long, Long> {
        // Holds 18 color pairs. The index is always taken modulo this list's size, so adding or
        // removing pairs changes which colors each id gets.
        val colorsList = listOf(
            0xFFED213AL to 0xFF93291EL,
            0xFF0052D4L to 0xFF4364F7L,
            0xFF141E30L to 0xFF243B55L,
            0xFF4A148CL to 0xFF880E4FL,
            0xFF0F2027L to 0xFF2C5364L,
            0xFF11998EL to 0xFF38EF7DL,
            0xFFD1913CL to 0xFF3A6073L,
            0xFF43C6ACL to 0xFF191654L,
            0xFFB21F1FL to 0xFFFDBB2DL,
            0xFF000428L to 0xFF004E92L,
            0xFF2C3E50L to 0xFFFD746CL,
            0xFF1D976CL to 0xFF93F9B9L,
            0xFF314755L to 0xFF26A0DAL,
            0xFF43A047L to 0xFF76FF03L,
            0xFFF3904FL to 0xFF3B4371L,
            0xFF8E2DE2L to 0xFF4A00E0L,
            0xFF2193B0L to 0xFF6DD5EDL,
            0xFF833AB4L to 0xFFFD1D1DL
        )
        // String.hashCode is deterministic, so a given id always maps to the same pair.
        val hash = id.hashCode()
        // Kotlin's % keeps the sign of the dividend, so a negative hash gives a negative
        // remainder. For example, -5 % 18 is -5, and adding 18 gives index 13.
        val index = if (hash % colorsList.size < 0) {
            (hash % colorsList.size) + colorsList.size
        } else {
            // For id "1", the hash is 49, and 49 % 18 gives index 13.
            hash % colorsList.size
        }
        return colorsList[index]
    }
}
