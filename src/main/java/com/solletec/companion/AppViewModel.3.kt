package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val session = Session(application)
    private val api = ApiClient(application, session)
    private val offline = OfflineStore(application)

    /**
     * The app opens on Home only when both a session cookie and a cached user exist; if either is
     * missing, it opens on Login.
     */
    private val _state = MutableStateFlow(
        AppState(
            user = session.cachedUser,
            stack = if (session.cookie != null && session.cachedUser != null)
                listOf(Screen.Home) else listOf(Screen.Login),
        ),
    )

    fun openPinned() {
        go(Screen.Pinned)
        // The screen opens before the online check, so offline it still appears, showing whatever
        // pinned list the state already holds.
        if (isOnline()) load {
            val pinned = api.pinnedLessons().map { it.copy(iconUrl = rebase(it.iconUrl)) }
            _state.update { s -> s.copy(pinned = pinned) }
        }
    }

    fun openOffline() {
        // Offline state is refreshed before navigating, so the screen opens with current data.
        refreshOfflineState()
        go(Screen.Offline)
    }

    /** Marks the state busy and runs [block] in the view-model scope. */
    private fun load(block: suspend () -> Unit) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // Connectivity is checked again inside the coroutine, so an offline call sets the
            // error and skips the block.
            if (isOnline()) block() else _state.update {
                it.copy(
                    error = "Немає зʼєднання"
                )
            }
            // Busy is cleared on both paths, whether the block ran or was skipped.
            _state.update { it.copy(busy = false) }
        }
    }

    fun login(email: String, password: String) = load {
        val user = api.login(email, password).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        // The user is cached in the session so that, together with the cookie, the next launch
        // starts on Home.
        session.cachedUser = user
        _state.update { it.copy(user = user) }
        go(Screen.Home, reset = true)
        loadHome()
    }

    fun logout() {
        viewModelScope.launch {
            api.logout()
            // Local sign-out runs only after the server logout call returns.
            signOutLocally()
        }
    }

    /** Clears local sign-in state only: the session, the downloads and the loaded lists. */
    private fun signOutLocally() {
        session.clear()
        offline.clearDownloads()
        _state.update {
            it.copy(
                stack = listOf(Screen.Login),
                user = null,
                subjects = emptyList(),
                groups = emptyList(),
                pinned = emptyList(),
                exams = emptyList(),
                contacts = emptyList(),
                practice = emptyList(),
                subject = null,
                teacherLessons = emptyMap(),
                savedIds = emptyList(),
                downloads = emptyList(),
            )
        }
    }

    // region Profile

    fun openProfile() = go(Screen.Profile)

    fun updateProfileName(name: String) = load {
        val user = api.updateProfileName(name).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    fun changePassword(currentPassword: String, newPassword: String, confirmation: String) = load {
        api.updatePassword(currentPassword, newPassword, confirmation)
    }

    fun uploadAvatar(jpegBytes: ByteArray) = load {
        val user = api.uploadAvatar(jpegBytes).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    fun removeAvatar() = load {
        val user = api.deleteAvatar()
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    // endregion
}
