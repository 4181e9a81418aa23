package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Connectivity
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.Session
import com.solletec.companion.net.Updater
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val session = Session(application)
    internal val api = ApiClient(session)
    private val updater = Updater(application)
    internal val offline = OfflineStore(application)

    private val _state = MutableStateFlow(AppState())
    val state = _state.asStateFlow()

    init {
        // Restore runs first so offline state and the initial screen are set before the update
        // check starts.
        restore()
        checkForUpdate()
    }

    /** Whether the device currently has a working network connection. */
    private fun isOnline(): Boolean = Connectivity.isOnline(getApplication())

    /**
     * Re-derive the offline state - connectivity, downloads and pending
     * attempts. Also kicks a sync when online with pending attempts.
     */
    fun refreshOfflineState() {
        val online = isOnline()
        // Falls back to the cached user so pending attempts show before the profile request
        // returns, or while offline.
        val userId = (state.value.user ?: session.getCachedUser())?.id
        _state.update {
            it.copy(
                online = online,
                downloads = offline.downloads(),
                deckDownloads = offline.deckDownloads(),
                pending = userId?.let { id -> offline.pending(id) } ?: emptyList(),
            )
        }
        // Sync runs only when online with a known user and at least one pending attempt.
        if (online && userId != null && offline.pendingCount(userId) > 0) syncPending()
    }

    /** Ask the backend if a newer release is published. Silent on failure. */
    fun checkForUpdate() {
        viewModelScope.launch {
            runCatching { api.latestRelease() }.getOrNull()?.let { release ->
                if (release.versionCode > 17) {
                    _state.update {
                        it.copy(
                            update = release,
                            dismissedUpdateVersion = session.dismissedUpdateVersion,
                            updateFailed = session.attemptedUpdateVersion == release.versionCode,
                        )
                    }
                    return@launch
                }
            }
            // Reached on a failed request, an empty result or a release not above 17, so a stale
            // update is cleared.
            _state.update { it.copy(update = null) }
        }
    }

    /** Remember the current update's version as dismissed. */
    fun dismissUpdate() {
        val update = state.value.update ?: return
        session.dismissedUpdateVersion = update.versionCode
        _state.update { it.copy(dismissedUpdateVersion = update.versionCode) }
    }

    /** Download the APK and hand it to the system installer. */
    fun downloadAndInstall() {
        val update = state.value.update ?: return
        val base = session.baseUrl
        // Without install permission nothing is downloaded; the user must start this again after
        // granting it.
        if (updater.needsInstallPermission()) {
            updater.openInstallPermissionSettings()
            return
        }
        _state.update { it.copy(updateProgress = 0f, error = null) }
        viewModelScope.launch {
            try {
                val file = updater.download(update, base) { progress ->
                    _state.update { it.copy(updateProgress = progress) }
                }
                // Record the attempt so a failed install can be detected on the
                // next update check.
                session.attemptedUpdateVersion = update.versionCode
                updater.install(file)
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } finally {
                // Clears progress after success, an API error or cancellation alike.
                _state.update { it.copy(updateProgress = null) }
            }
        }
    }

    // ---- Session ------------------------------------------------------------

    private fun restore() {
        // Surface offline facts before the network call.
        refreshOfflineState()
        val cached = session.getCachedUser()
        val signedIn = session.isSignedIn
        when {
            // Signed-out users go to login even if a cached user exists.
            !signedIn -> go(Screen.Login, reset = true)
            // Offline cold start with a cached user: open straight into the
            // home screen.
            !isOnline() && cached != null -> {
                _state.update { it.copy(user = cached, schoolName = session.getSchoolName()) }
                go(Screen.Home, reset = true)
            }
            else -> {
                _state.update { it.copy(loading = true) }
                viewModelScope.launch {
                    runCatching { api.me() }.fold(
                        onSuccess = { user ->
                            val u = user.copy(avatarUrl = rebase(user.avatarUrl))
                            session.setCachedUser(u)
                            _state.update { it.copy(user = u, loading = false) }
                            go(Screen.Home, reset = true)
                            loadHome()
                        },
                        onFailure = { error ->
                            val unauthorized = (error as? ApiException)?.status == 401
                            when {
                                // Only a definitive 401 signs you out. A network or
                                // server failure keeps the offline session alive.
                                !unauthorized && cached != null -> {
                                    _state.update {
                                        it.copy(
                                            user = cached,
                                            loading = false,
                                            schoolName = session.getSchoolName(),
                                        )
                                    }
                                    go(Screen.Home, reset = true)
                                }
                                else -> {
                                    // Only a 401 clears the session; with no cached user, other
                                    // failures show login but keep the session.
                                    if (unauthorized) session.clear()
                                    _state.update { it.copy(loading = false) }
                                    go(Screen.Login, reset = true)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
