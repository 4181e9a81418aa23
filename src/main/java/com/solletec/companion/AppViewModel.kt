/*
 * Holds the app's whole UI state in one observable state flow: the session, a stack of screens,
 * the loaded lists, the offline downloads, queued attempts and the dialog states for updates,
 * borrowing and the answer key. UI calls land here and either change the state at once or launch a
 * coroutine in the view-model scope that calls the API client and writes the result back. Each
 * change goes through an atomic update, and a field is left alone unless that change sets it. The
 * offline store and the session persist data across launches. The online check is made each time a
 * request is about to run, so that offline paths can read cached users, downloaded reviewers and
 * queued attempts instead.
 */
package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Connectivity
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.FileOpener
import com.solletec.companion.net.ImageLoader
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.Session
import com.solletec.companion.net.SlideDeckSummary
import com.solletec.companion.net.Subject
import com.solletec.companion.net.Updater
import com.solletec.companion.net.UploadedFileSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * App view model. Holds the session, owns navigation between [Screen]s, and
 * exposes small operations the UI calls. Network work is launched in
 * [viewModelScope] and results are pushed into [state].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created before the API client, which is built from it. It also keeps the cached user, the
     * school name, the base URL and the update bookkeeping across launches.
     */
    private val session = Session(application)
    internal val api = ApiClient(session)
    private val updater = Updater(application)
    /**
     * Must stay above the state flow below. Property initializers run top to bottom, and the
     * initial state reads the downloads from this store while the object is being built.
     */
    internal val offline = OfflineStore(application)

    /**
     * The initial value already lists what is downloaded, so the offline lists can be drawn before
     * any refresh or network call has run.
     */
    internal val _state = MutableStateFlow(
        AppState(
            downloads = offline.downloads(),
            deckDownloads = offline.deckDownloads(),
        )
    )
    /**
     * The read-only view the UI collects. Writes go only through the mutable flow.
     */
    val state = _state.asStateFlow()

    /**
     * restore() runs first, so that the first screen and the offline state are settled before the
     * update check is launched.
     */
    init {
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
        // Read once, so the state and the sync decision below both use the same answer.
        val online = isOnline()
        // Falls back to the session's cached user, so that pending attempts still show on an
        // offline cold start, before any user has been loaded into the state.
        val userId = (state.value.user ?: session.cachedUser)?.id
        _state.update {
            it.copy(
                online = online,
                downloads = offline.downloads(),
                deckDownloads = offline.deckDownloads(),
                pending = userId?.let { id -> offline.pending(id) } ?: emptyList(),
            )
        }
        // A sync starts only when three things are true: the device is online, a user is known and
        // at least one attempt is queued. syncPending() has guards of its own against a sync that
        // is already running.
        if (online && userId != null && offline.pendingCount(userId) > 0) syncPending()
    }

    /** Ask the backend if a newer release is published. Silent on failure. */
    fun checkForUpdate() {
        viewModelScope.launch {
            // A thrown error turns into null here, so a failed request takes the same path as
            // having no newer release.
            runCatching { api.latestRelease() }.getOrNull()?.let { release ->
                if (release.versionCode > BuildConfig.VERSION_CODE) {
                    // Both values are read from the session each time, so a dismissal or install
                    // attempt from an earlier launch is honoured. Worked example: this build is
                    // 41, the release is 42 and 42 was recorded as attempted. The app is still
                    // below 42, so updateInstallRefused is true.
                    _state.update {
                        it.copy(
                            update = release,
                            dismissedUpdateVersion = session.dismissedUpdateVersion,
                            updateInstallRefused = session.attemptedUpdateVersion == release.versionCode,
                        )
                    }
                    return@launch
                }
            }
            // Reached on a failed request, an empty result or a release not above this build, so a
            // stale update is cleared.
            _state.update { it.copy(update = null) }
        }
    }

    /** Remember the current update's version as dismissed. */
    fun dismissUpdate() {
        // Without an offered update there is nothing to dismiss, and the stored version stays as
        // it is.
        val update = state.value.update ?: return
        session.dismissedUpdateVersion = update.versionCode
        _state.update { it.copy(dismissedUpdateVersion = update.versionCode) }
    }

    /** Download the APK and hand it to the system installer. */
    fun downloadAndInstall() {
        // Read before the coroutine starts, so the download uses the base URL as it is at the
        // moment of the tap.
        val update = state.value.update ?: return
        val base = session.baseUrl
        // When the install permission is missing, only the settings screen opens and nothing is
        // downloaded. The user has to call this again after granting it.
        if (updater.needsInstallPermission()) {
            updater.openInstallPermissionSettings()
            return
        }
        // A progress of 0 rather than null marks the download as started, and the finally block
        // below sets it back to null.
        _state.update { it.copy(downloadProgress = 0f, error = null) }
        viewModelScope.launch {
            try {
                // The download suspends until the APK file is on disk. DownloadProgressListener
                // gets this view model so it can report progress back to it.
                val file = updater.download(update, base, DownloadProgressListener(this@AppViewModel))
                // Record the attempt so a failed install can be detected on the
                // next update check.
                session.attemptedUpdateVersion = update.versionCode
                updater.install(file)
            } catch (e: ApiException) {
                // Only ApiException is caught here, and its message is shown as the screen error.
                _state.update { it.copy(error = e.message) }
            } finally {
                _state.update { it.copy(downloadProgress = null) }
            }
        }
    }

    // ---- Session ------------------------------------------------------------

    private fun restore() {
        // Surface offline facts before the network call.
        refreshOfflineState()
        // Read before any branch. The offline and failure branches below reuse this same cached
        // user.
        val cached = session.cachedUser
        val signedIn = session.isSignedIn()
        when {
            // Without a sign-in, the stack becomes just Login and no network call is made.
            !signedIn -> go(Screen.Login, reset = true)
            // Offline cold start with a cached user: open straight into the
            // home screen.
            !isOnline() && cached != null -> {
                _state.update { it.copy(user = cached, schoolName = session.schoolName) }
                go(Screen.Home, reset = true)
            }
            else -> {
                // Online with a session: the user is confirmed with the server before leaving the
                // splash state.
                _state.update { it.copy(loading = true) }
                viewModelScope.launch {
                    // On success the user's avatar URL is rebased, the user is cached, the app
                    // goes to Home and the home data loads. On failure the branches below pick
                    // between keeping the offline session and returning to Login.
                    runCatching { api.me() }.fold(
                        onSuccess = { user ->
                            val u = user.copy(avatarUrl = rebase(user.avatarUrl))
                            session.cachedUser = u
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
                                    // Keeps the stored school name, since resolveSchoolName() is
                                    // only reached through loadHome().
                                    _state.update {
                                        it.copy(
                                            user = cached,
                                            loading = false,
                                            schoolName = session.schoolName,
                                        )
                                    }
                                    go(Screen.Home, reset = true)
                                }
                                else -> {
                                    // On a 401 the session is wiped. For any other failure with no
                                    // cached user, the session is kept and only the Login screen
                                    // is shown.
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

    // ---- Home & navigation ---------------------------------------------------

    /**
     * Load the home screen's data off the server: subjects, pinned lessons and attempts. Each
     * part that fails to load keeps what was there before. Without a network, falls back to the
     * offline state.
     */
    fun loadHome() {
        // Offline, this refreshes the offline lists and returns, so the home lists keep whatever
        // they held before.
        if (!isOnline()) {
            refreshOfflineState()
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Each of the three fetches is wrapped on its own and runs in order. If one fails,
            // only that list keeps its old value, and the fetches after it still run.
            runCatching { api.subjects().map { it.copy(iconUrl = rebase(it.iconUrl)) } }
                .onSuccess { list -> _state.update { it.copy(subjects = list) } }
            runCatching { api.pinnedLessons().map { it.copy(iconUrl = rebase(it.iconUrl)) } }
                .onSuccess { list -> _state.update { it.copy(pinnedLessons = list) } }
            runCatching { api.attempts() }
                .onSuccess { list -> _state.update { it.copy(attempts = list) } }
            // Runs after the fetches above, inside the same coroutine. It is suspending, so
            // loading stays true until it is done.
            resolveSchoolName()
            _state.update { it.copy(loading = false) }
            // Ends with an offline refresh, so pending attempts are re-counted and may start a
            // sync now that the device is known to be online.
            refreshOfflineState()
        }
    }

    /** Fill in the user's school name, from the session if known there, else from the server. */
    private suspend fun resolveSchoolName() {
        // Nothing to resolve when no user is loaded or the user has no school.
        val me = _state.value.user ?: return
        val sid = me.schoolId ?: return
        val cached = session.schoolName
        // A name held in the session wins and no request is made.
        if (cached != null) { _state.update { it.copy(schoolName = cached) }; return }
        // Matches the user's schoolId against the school list. A failed request or no match leaves
        // the name unset, and the next call tries again.
        runCatching { api.schools() }.getOrNull()?.firstOrNull { it.id == sid }?.let {
            session.schoolName = it.name
            _state.update { s -> s.copy(schoolName = it.name) }
        }
    }

    /**
     * With reset the stack becomes just this one screen; without it the screen is pushed on top.
     * Worked example: [Home] plus Pinned gives [Home, Pinned], while a reset to Login gives
     * [Login]. Either way the screen error is cleared.
     */
    private fun go(screen: Screen, reset: Boolean = false) =
        _state.update { it.copy(stack = if (reset) listOf(screen) else it.stack + screen, error = null) }

    /** Pop the top screen, once there's anywhere to pop to. */
    fun back() = _state.update {
        // A stack of one screen is kept as it is, so the root screen can never be popped. The
        // error is cleared only when a screen is actually popped.
        if (it.stack.size > 1) it.copy(stack = it.stack.dropLast(1), error = null) else it
    }

    /** Swap the current screen out for another without growing the stack. */
    private fun replaceTop(screen: Screen) =
        _state.update { it.copy(stack = it.stack.dropLast(1) + screen, error = null) }

    /**
     * Does the same as clearError() below.
     */
    fun dismissError() = _state.update { it.copy(error = null) }

    /** Acknowledge the 'queued offline' notice. */
    fun dismissQueuedNotice() = _state.update { it.copy(queuedNotice = null) }
    /**
     * Clears the notice set after borrowing files into a lesson.
     */
    fun dismissBorrowNotice() = _state.update { it.copy(borrowNotice = null) }

    /**
     * Pinned is pushed at once and first shows the pinned list loaded by loadHome(). Online, the
     * list is then fetched again. Offline, no fetch is made and no error is set.
     */
    fun openPinned() {
        go(Screen.Pinned)
        if (isOnline()) load {
            val pinned = api.pinnedLessons().map { it.copy(iconUrl = rebase(it.iconUrl)) }
            _state.update { s -> s.copy(pinnedLessons = pinned) }
        }
    }

    /**
     * The offline lists are refreshed before the screen is pushed, so it opens with current data.
     */
    fun openOffline() {
        refreshOfflineState()
        go(Screen.Offline)
    }

    // ---------- Loading ----------

    /** Marks the state busy and runs [block] in the view-model scope. */
    private fun load(block: suspend () -> Unit) {
        // Loading is set and the old error cleared before the coroutine starts, so the UI reacts
        // in the same frame as the tap.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Connectivity is checked when the coroutine runs. Offline, the block is skipped and
            // only a no-connection error message is set.
            if (isOnline()) loadWork(block) else _state.update {
                it.copy(
                    error = "Немає зʼєднання"
                )
            }
            // loading is cleared on both paths, whether the block ran or was skipped.
            _state.update { it.copy(loading = false) }
        }
    }

    // ---------- Auth ----------

    fun login(email: String, password: String) = load {
        // This call runs inside load(), so an offline tap never reaches the server.
        val user = api.login(email, password).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        // The user is cached in the session so that, together with the token, the next launch
        // starts on Home.
        session.cachedUser = user
        _state.update { it.copy(user = user) }
        // A reset makes Home the only screen, so back() cannot return to Login.
        go(Screen.Home, reset = true)
        // loadHome() launches its own coroutine and sets loading again, separately from this
        // block.
        loadHome()
    }

    /**
     * The server logout and the local sign-out run one after the other in the same coroutine.
     */
    fun logout() {
        viewModelScope.launch {
            api.logout()
            signOutLocally()
        }
    }

    /** Clears local sign-in state only: the session, the downloads and the loaded lists. */
    internal fun signOutLocally() {
        // Clears the session first, so any restore after this lands on Login.
        session.clear()
        offline.clearDownloads()
        // The stack is set straight to Login without go(), so the error is left as it is and
        // callers can set a message after this returns. Lists that are not named here keep their
        // values.
        _state.update {
            it.copy(
                stack = listOf(Screen.Login),
                user = null,
                subjects = emptyList(),
                pinnedLessons = emptyList(),
                attempts = emptyList(),
                downloads = emptyList(),
                deckDownloads = emptyList(),
            )
        }
    }

    // region Profile

    fun openProfile() = go(Screen.Profile)

    /**
     * The server returns the updated user. Its avatar is rebased, and the user is written to the
     * session and to the state, so the next launch starts with the new name.
     */
    fun updateProfileName(name: String) = load {
        val user = api.updateProfileName(name).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    /**
     * All three values go to the server as they are. Nothing is checked on the device, and nothing
     * in the state changes on success.
     */
    fun changePassword(currentPassword: String, newPassword: String, confirmation: String) = load {
        api.updatePassword(currentPassword, newPassword, confirmation)
    }

    /**
     * The bytes are sent as given, so the caller has to encode the image as JPEG first.
     */
    fun uploadAvatar(jpegBytes: ByteArray) = load {
        val user = api.uploadAvatar(jpegBytes).let { it.copy(avatarUrl = rebase(it.avatarUrl)) }
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    /**
     * Unlike the other profile calls, the returned user is cached without its avatar URL being
     * rebased.
     */
    fun removeAvatar() = load {
        val user = api.deleteAvatar()
        session.cachedUser = user
        _state.update { it.copy(user = user) }
    }

    // endregion

    // ---- Downloads -------------------------------------------------------------

    fun downloadReviewer(summary: ReviewerSummary) {
        // The lesson and subject are read from the stack before the coroutine starts, so they
        // describe the screens that were open at the time of the tap.
        val s = state.value
        // Takes the topmost LessonContent screen anywhere in the stack, not only the top one.
        val lesson = s.stack.lastOrNull { it is Screen.LessonContent }?.let { (it as Screen.LessonContent).lesson }
        val lessonsScreen = (s.stack.lastOrNull { it is Screen.Lessons }) as? Screen.Lessons
        // Prefer the subject of the open lesson list, else the open lesson's own subject.
        val subjectName = lessonsScreen?.subject?.name ?: lesson?.subjectName
        // The id is stored so that only this reviewer's row shows as downloading.
        _state.update { it.copy(downloadingReviewerId = summary.id, error = null) }
        viewModelScope.launch {
            try {
                // The raw payload is saved with the parsed detail, so the offline copy can be read
                // back later with no network.
                val (detail, raw) = api.reviewerRaw(summary.id)
                offline.save(detail, raw, lesson?.title, subjectName)
                _state.update { it.copy(downloads = offline.downloads()) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not download that reviewer. Check your connection.") }
            } finally {
                // The id is cleared on every path, including failures, so the row stops showing as
                // downloading.
                _state.update { it.copy(downloadingReviewerId = null) }
            }
        }
    }

    /** Remove a downloaded reviewer from this device. */
    fun deleteDownload(download: Download) {
        // Deletes by reviewer id, then re-reads the list from the store instead of filtering the
        // one in memory.
        offline.delete(download.reviewerId)
        _state.update { it.copy(downloads = offline.downloads()) }
    }

    /** Download a slide deck for offline viewing. */
    fun downloadSlideDeck(summary: SlideDeckSummary) {
        // Uses the same lesson and subject lookup as downloadReviewer(), but for slide decks.
        val s = state.value
        val lesson = s.stack.lastOrNull { it is Screen.LessonContent }?.let { (it as Screen.LessonContent).lesson }
        val lessonsScreen = (s.stack.lastOrNull { it is Screen.Lessons }) as? Screen.Lessons
        val subjectName = lessonsScreen?.subject?.name ?: lesson?.subjectName
        // downloadingDeckId is separate from the reviewer download id, so one reviewer and one
        // deck can be downloading at the same time.
        _state.update { it.copy(downloadingDeckId = summary.id, error = null) }
        viewModelScope.launch {
            try {
                val (deck, raw) = api.slideDeckRaw(summary.id)
                offline.save(deck, raw, lesson?.title, subjectName)
                _state.update { it.copy(deckDownloads = offline.deckDownloads()) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not download that slide deck. Check your connection.") }
            } finally {
                _state.update { it.copy(downloadingDeckId = null) }
            }
        }
    }

    // These work from the offline store only, with no network calls.

    fun deleteDeckDownload(download: DeckDownload) {
        // Deletes by deck id, then re-reads the deck list from the store.
        offline.deleteDeck(download.deckId)
        _state.update {
            it.copy(deckDownloads = offline.deckDownloads())
        }
    }

    fun openDownloadedDeck(download: DeckDownload) {
        // If the store can no longer read the deck, nothing happens and no error is shown.
        val deck = offline.deck(download.deckId) ?: return
        go(Screen.Slides(deck))
    }

    fun takeDownloaded(download: Download) {
        // A null result means the saved copy could not be read. That case is handled below by
        // removing the entry.
        val detail = offline.reviewer(download.reviewerId)
        if (detail == null) {
            // Unreadable: drop it and refresh the list.
            offline.delete(download.reviewerId)
            _state.update {
                it.copy(downloads = offline.downloads(),
                    error = "That download could not be read and has been removed.")
            }
            return
        }
        // Answers are emptied before the Take screen is pushed, so answers from an earlier test
        // cannot carry over.
        _state.update { it.copy(answers = emptyMap()) }
        go(Screen.Take(detail))
    }

    fun syncPending() {
        // Takes the loaded user first, then the cached one. With neither, there is no queue to
        // send.
        val userId = state.value.user?.id ?: session.cachedUser?.id ?: return
        // Keeps two syncs from running over the same queue at once.
        if (state.value.syncing) return
        // A snapshot of the queue taken now. Attempts queued after this wait for the next sync.
        val queue = offline.pending(userId)
        if (queue.isEmpty()) return

        // The flag is set before the coroutine starts, so a second call in the same frame hits the
        // guard above.
        _state.update { it.copy(syncing = true) }
        viewModelScope.launch { syncPendingWork(queue) }
    }

    /**
     * Ends a sync with the number of attempts that were sent. The syncing flag is cleared and the
     * pending list is re-read, here using only the loaded user.
     */
    internal fun stopSync(sent: Int) {
        val userId = state.value.user?.id
        // Worked example: sent = 1 gives "1 offline attempt submitted", sent = 3 gives "3 offline
        // attempts submitted", and sent = 0 keeps whatever notice was showing.
        _state.update {
            it.copy(syncing = false, pending = userId?.let { id -> offline.pending(id) } ?: emptyList(),
                queuedNotice = if (sent > 0)
                    "$sent offline attempt${if (sent == 1) "" else "s"} submitted. Your scores are up to date."
                else it.queuedNotice)
        }
        // Refresh the profile so the synced attempt is visible right away.
        if (sent > 0 && isOnline()) {
            // Failures are ignored, and the history list keeps its old rows.
            viewModelScope.launch {
                runCatching { api.attempts() }.onSuccess { rows ->
                    _state.update { s -> s.copy(attempts = rows) }
                }
            }
        }
    }

    /**
     * Rebases an image url onto the session's base url.
     */
    private fun rebase(url: String?): String? =
        ImageLoader.rebase(url, session.baseUrl)

    // ----- navigation -----

    fun loadSubjects() = load {
        // Icons are rebased before the list is stored, as in loadHome().
        val subs = api.subjects().map { it.copy(iconUrl = rebase(it.iconUrl)) }
        _state.update { it.copy(subjects = subs) }
    }

    /**
     * The Lessons screen is pushed first and then filled in by load(). Until the fetch returns,
     * the lessons list still holds whatever was loaded last.
     */
    fun openSubject(subject: Subject) {
        go(Screen.Lessons(subject))
        load {
            val lessons = api.lessons(subject.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            _state.update { it.copy(lessons = lessons) }
        }
    }

    /**
     * Loading a lesson's reviewers and slide decks is done in openLesson(). It is reused after
     * creating, editing or deleting content to reload the lesson.
     */
    fun openLesson(lesson: Lesson) {
        // Show the lesson, then load its reviewers and slide decks.
        go(Screen.LessonContent(lesson))
        load {
            // The reviewers and slide decks are fetched one after the other. The state is written
            // only after both succeed, so a failed deck request also leaves the reviewers list
            // unchanged.
            val reviewers = api.reviewers(lesson.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            val decks = api.slideDecks(lesson.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            _state.update {
                it.copy(reviewers = reviewers, slideDecks = decks)
            }
        }
    }

    fun openSlideDeck(summary: SlideDeckSummary) {
        // The Slides screen is pushed only after the deck loads. A failure leaves the current
        // screen in place.
        load {
            val deck = api.slideDeck(summary.id)
            go(Screen.Slides(deck))
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    // ---------- Lesson form ----------

    fun openLessonForm(subject: Subject) {
        // The form error is cleared after the push, so a message left from an earlier form does
        // not show.
        go(Screen.LessonForm(subject))
        _state.update { it.copy(lessonFormError = null) }
        // Grade levels and terms are fetched only while one of the lists is empty. Once both are
        // filled, later forms reuse them from the state.
        if (_state.value.academicGradeLevels.isEmpty() || _state.value.terms.isEmpty()) {
            load {
                val levels = api.academicGradeLevels()
                val terms = api.terms()
                _state.update { it.copy(academicGradeLevels = levels, terms = terms) }
            }
        }
    }

    /**
     * Uses its own savingLessonForm flag and lessonFormError instead of load(), so its busy state
     * and errors stay inside the form.
     */
    fun createLesson(subject: Subject, title: String, gradeLevelId: Int?, termId: Int?) {
        _state.update { it.copy(savingLessonForm = true, lessonFormError = null) }
        viewModelScope.launch {
            try {
                val lesson = api.createLesson(subject.id, title, gradeLevelId, termId)
                // Leave the form and open the new lesson with its icon rebased.
                back()
                openLesson(lesson.copy(iconUrl = rebase(lesson.iconUrl)))
            } catch (e: ApiException) {
                _state.update { it.copy(lessonFormError = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(lessonFormError = "Could not create that lesson. Check your connection.") }
            } finally {
                _state.update { it.copy(savingLessonForm = false) }
            }
        }
    }

    /**
     * The updated lesson replaces the current top screen rather than being pushed, and the icon is
     * taken from the lesson that was passed in.
     */
    fun updateLessonTitle(lesson: Lesson, title: String) {
        load {
            val updated = api.updateLessonTitle(lesson.id, title)
            replaceTop(Screen.LessonContent(updated.copy(iconUrl = rebase(lesson.iconUrl))))
        }
    }

    fun toggleLessonVisibility(lesson: Lesson) {
        load {
            // Sends the opposite of the lesson's current isPrivate value. The lesson returned by
            // the server replaces the top screen.
            val updated = api.updateLessonVisibility(lesson.id, lesson.isPrivate.not())
            replaceTop(Screen.LessonContent(updated.copy(iconUrl = rebase(lesson.iconUrl))))
        }
    }

    // ---------- Lesson ----------

    fun toggleLessonPin(lesson: Lesson) = load {
        // Sends the opposite of the lesson's current isPinned value and keeps the icon of the
        // lesson that was passed in.
        val pinned = api.toggleLessonPin(lesson.id, !lesson.isPinned)
            .copy(iconUrl = rebase(lesson.iconUrl))
        replaceTop(Screen.LessonContent(pinned))
        // The change is applied to the subject's lessons list and the pinned list here, so neither
        // needs another fetch.
        _state.update { st ->
            st.copy(
                lessons = st.lessons.map { if (it.id == pinned.id) pinned else it },
                pinnedLessons = when {
                    // Newly pinned and not yet in the list: the lesson is added and the list is
                    // sorted by id, highest first. Unpinned: it is removed. Already listed and
                    // still pinned: it is replaced in place.
                    pinned.isPinned && st.pinnedLessons.none { it.id == pinned.id } ->
                        (st.pinnedLessons + pinned).sortedByDescending { it.id }
                    !pinned.isPinned -> st.pinnedLessons.filterNot { it.id == pinned.id }
                    else -> st.pinnedLessons.map { if (it.id == pinned.id) pinned else it }
                },
            )
        }
    }
    /**
     * A lesson that has been used needs a typed confirmation, so only the confirmation dialog is
     * opened. Otherwise the lesson is deleted at once with no confirmation text.
     */
    fun deleteLesson(lesson: Lesson) {
        if (lesson.wasUsed) _state.update { it.copy(pendingDeleteConfirmation = lesson) }
        else confirmDeleteLesson(lesson, null)
    }
    /**
     * Closes the confirmation dialog and deletes nothing.
     */
    fun cancelDeleteConfirmation() {
        _state.update { it.copy(pendingDeleteConfirmation = null) }
    }
    /**
     * After the delete, this pops a screen and then calls openSubject() for the nearest Lessons
     * screen in the stack, which pushes that subject's lessons again with a fresh list.
     */
    fun confirmDeleteLesson(lesson: Lesson, confirmation: String?) = load {
        api.deleteLesson(lesson.id, confirmation)
        _state.update { it.copy(pendingDeleteConfirmation = null) }
        back()
        state.value.stack.lastOrNull { it is Screen.Lessons }?.let { openSubject((it as Screen.Lessons).subject) }
    }
    /**
     * The materials are fetched inside the update lambda's argument, before the update runs, so
     * the lambda itself never suspends.
     */
    fun loadMaterials(lesson: Lesson) = load { _state.update { it.copy(materials = api.materials(lesson.id)) } }
    /**
     * Each pair is sent as given and read as a name and its bytes. After the upload, the materials
     * list is fetched again.
     */
    fun uploadMaterials(lesson: Lesson, files: List<Pair<String, ByteArray>>) = load {
        api.uploadMaterials(lesson.id, files)
        _state.update { it.copy(materials = api.materials(lesson.id)) }
    }

    /**
     * The screen is pushed before the load starts, so it shows at once and fills in when the list
     * arrives.
     */
    fun openMaterials(lesson: Lesson) { go(Screen.Materials(lesson)); loadMaterials(lesson) }
    /**
     * Only records which file to delete. The delete itself waits for confirmDeleteMaterial().
     */
    fun requestDeleteMaterial(file: UploadedFileSummary) { _state.update { it.copy(pendingMaterialDelete = file) } }

    /**
     * Clears the pending file, so a later confirmation finds nothing to delete.
     */
    fun cancelDeleteMaterial() {
        _state.update { it.copy(pendingMaterialDelete = null) }
    }

    /**
     * With no file pending the call does nothing. deletingMaterial is set before the coroutine
     * starts, and the work itself is done in confirmDeleteMaterialWork().
     */
    fun confirmDeleteMaterial(lesson: Lesson) {
        val pending = _state.value.pendingMaterialDelete ?: return
        _state.update { it.copy(deletingMaterial = true) }
        viewModelScope.launch { confirmDeleteMaterialWork(pending, lesson) }
    }

    /**
     * Each opening starts a new borrow state for this lesson, dropping any earlier selection.
     */
    fun openBorrowPicker(lesson: Lesson) {
        _state.update {
            it.copy(borrowState = BorrowState(lessonId = lesson.id))
        }
        viewModelScope.launch {
            try {
                // Only ApiException is caught. The result is written only while the picker is
                // still open; if it was dismissed, the result is dropped.
                val sources = api.borrowSources(lesson.id)
                _state.update { s ->
                    s.borrowState?.let { bs -> s.copy(borrowState = bs.copy(sources = sources, loading = false)) } ?: s
                }
            } catch (e: ApiException) {
                _state.update { s ->
                    s.borrowState?.let { bs -> s.copy(borrowState = bs.copy(loading = false, error = e.message)) } ?: s
                }
            }
        }
    }

    fun dismissBorrowPicker() {
        _state.update { it.copy(borrowState = null) }
    }

    /**
     * Toggles one file in the selection. Worked example: 7 in {3, 7} gives {3}, and 5 gives {3, 7,
     * 5}. A closed picker is left untouched.
     */
    fun toggleBorrowFile(fileId: Int) {
        _state.update { s ->
            val bs = s.borrowState ?: return@update s
            val selected = if (fileId in bs.selected) bs.selected - fileId else bs.selected + fileId
            s.copy(borrowState = bs.copy(selected = selected))
        }
    }

    /**
     * Does nothing when the picker is closed or no file is selected.
     */
    fun confirmBorrow(lesson: Lesson) {
        val bs = _state.value.borrowState ?: return
        if (bs.selected.isEmpty()) return
        _state.update { s -> s.copy(borrowState = bs.copy(submitting = true, error = null)) }
        viewModelScope.launch {
            try {
                // The selection captured before launch is what gets sent, even if it changes
                // during the request.
                val imported = api.borrowFiles(lesson.id, bs.selected.toList())
                // A failed refetch keeps the current materials rather than failing the whole
                // borrow, which already succeeded.
                val refreshed = runCatching { api.materials(lesson.id) }.getOrNull()
                // Success closes the picker. A blank server message leaves borrowNotice null, so
                // no notice is shown.
                _state.update { s ->
                    s.copy(
                        borrowState = null,
                        materials = refreshed ?: s.materials,
                        borrowNotice = imported.ifBlank { null },
                    )
                }
            } catch (e: ApiException) {
                // Only the error and submitting flag change, so the user's selection stays in
                // place for a retry.
                _state.update { s ->
                    s.borrowState?.let { bs2 -> s.copy(borrowState = bs2.copy(submitting = false, error = e.message)) } ?: s
                }
            }
        }
    }

    /**
     * Removes the borrowed file from the lesson, then fetches the materials list again in the same
     * load().
     */
    fun removeBorrowedFile(lesson: Lesson, fileId: Int) = load { api.removeBorrowedFile(lesson.id, fileId); _state.update { it.copy(materials = api.materials(lesson.id)) } }

    // ---- Authoring -----------------------------------------------------------------

    fun openReviewerForm(lesson: Lesson) {
        // The form is pushed first, and the lesson's materials and generation limits load behind
        // it.
        go(Screen.ReviewerForm(lesson))
        loadAuthoringContext(lesson)
    }

    fun openSlideDeckForm(lesson: Lesson) {
        go(Screen.SlideDeckForm(lesson))
        loadAuthoringContext(lesson)
    }

    // Fetches the lesson's materials and the generation limits the authoring forms show.
    private fun loadAuthoringContext(lesson: Lesson) {
        // Both requests run in order, and the state is set only when both succeed.
        load {
            val materials = api.materials(lesson.id)
            val generation = api.generationLimits()
            _state.update { it.copy(materials = materials, generationLimits = generation) }
        }
    }

    /**
     * Uses the creatingReviewerOrDeck flag instead of load(), so the form can show its own busy
     * state.
     */
    fun createReviewer(
        lesson: Lesson,
        fileIds: List<Int>,
        questionCounts: Map<String, Int>,
        gradeLevel: Int,
        autoGenerate: Boolean,
        comprehensive: Boolean,
    ) {
        // creatingReviewerOrDeck is set and the old error is cleared before the coroutine starts, so
        // the form reflects the request at once.
        _state.update { it.copy(creatingReviewerOrDeck = true, error = null) }
        // No connectivity check is made here, unlike load(). An offline device reaches the request
        // and ends in one of the catch branches.
        viewModelScope.launch {
            try {
                api.createReviewer(lesson.id, fileIds, questionCounts, gradeLevel, autoGenerate, comprehensive)
                // On success the form is popped and the lesson is reloaded through openLesson().
                back()
                openLesson(lesson)
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not start that reviewer. Check your connection.") }
            } finally {
                // Clears creatingReviewerOrDeck after success and after every caught failure.
                _state.update { it.copy(creatingReviewerOrDeck = false) }
            }
        }
    }

    /**
     * Works like createReviewer() with a slide count instead of question counts, and shares the
     * same busy flag.
     */
    fun createSlideDeck(
        lesson: Lesson,
        fileIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        comprehensive: Boolean,
    ) {
        // creatingReviewerOrDeck is the flag createReviewer() uses too, so both forms show the
        // same busy state.
        _state.update { it.copy(creatingReviewerOrDeck = true, error = null) }
        viewModelScope.launch {
            try {
                api.createSlideDeck(lesson.id, fileIds, slideCount, gradeLevel, comprehensive)
                back()
                openLesson(lesson)
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                // Any failure other than ApiException ends up here with a generic message.
                _state.update { it.copy(error = "Could not start those slides. Check your connection.") }
            } finally {
                _state.update { it.copy(creatingReviewerOrDeck = false) }
            }
        }
    }

    /** Deletes a reviewer of the open lesson, then reloads the lesson. */
    fun deleteReviewer(reviewer: ReviewerSummary) = load {
        // The lesson is reloaded only after a successful delete.
        api.deleteReviewer(reviewer.id)
        reloadOpenLesson()
    }

    /** Deletes a slide deck of the open lesson, then reloads the lesson. */
    fun deleteSlideDeck(deck: SlideDeckSummary) = load {
        // The lesson is reloaded only after a successful delete.
        api.deleteSlideDeck(deck.id)
        reloadOpenLesson()
    }

    /**
     * Does nothing unless the top screen is LessonContent. Otherwise it pops that screen and opens
     * the same lesson again, so the stack keeps its depth and the lists are fetched again.
     */
    private fun reloadOpenLesson() {
        val lesson = (state.value.screen as? Screen.LessonContent)?.lesson ?: return
        back()
        openLesson(lesson)
    }

    // ---- Dashboard / reviewers --------------------------------------------

    fun openHistory() {
        // History is pushed at once and shows the attempts already loaded while the fresh list is
        // fetched.
        go(Screen.History)
        load {
            _state.update { it.copy(attempts = api.attempts()) }
        }
    }

    // ---- Take test --------------------------------------------------------

    fun openReviewer(summary: ReviewerSummary) {
        // The offline copy is looked up first, because both the offline path and the fallback on
        // failure use it.
        val cached = offline.reviewer(summary.id)
        // Offline with a cached copy: open it without contacting the server.
        if (!isOnline() && cached != null) {
            _state.update { it.copy(answers = emptyMap()) }
            go(Screen.Take(cached))
            return
        }
        viewModelScope.launch {
            // loading is set inside the coroutine here rather than before it.
            _state.update { it.copy(loading = true, error = null) }
            // Every exception is caught, so a failed request with a cached copy still opens the
            // test.
            try {
                val detail = api.reviewer(summary.id)
                _state.update { it.copy(answers = emptyMap()) }
                go(Screen.Take(detail))
            } catch (error: Exception) {
                // Fall back to the cached copy when the server can't be used.
                if (cached != null) {
                    _state.update { it.copy(answers = emptyMap()) }
                    go(Screen.Take(cached))
                } else {
                    // With no cached copy, a 401 signs the user out on this device before the
                    // error is shown.
                    if ((error as? ApiException)?.status == 401) signOutLocally()
                    _state.update { it.copy(error = error.message ?: "Could not open that reviewer.") }
                }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * One answer per question id. A later answer to the same question replaces the earlier one.
     */
    fun setAnswer(questionId: Int, answer: String) {
        _state.update { it.copy(answers = it.answers + (questionId to answer)) }
    }

    /**
     * Sends the answers, or keeps them on the device when the request cannot be made now.
     */
    fun submit(reviewer: ReviewerDetail) {
        // The answers are captured before launch, so the queued copy and the sent copy are the
        // same.
        val answers = state.value.answers
        // Offline, the attempt is queued and the server is never called.
        if (!isOnline()) {
            queueAttempt(reviewer, answers)
            return
        }
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            try {
                val attempt = api.submit(reviewer.id, answers)
                // The Take screen is swapped for the Result screen instead of pushed, so back()
                // skips the finished test.
                _state.update { it.copy(stack = it.stack.dropLast(1) + Screen.Result(attempt), answers = emptyMap()) }
            } catch (error: ApiException) {
                // Client errors are shown; server errors keep the attempt for a later retry.
                if (error.status == 401) {
                    signOutLocally()
                    _state.update { it.copy(error = error.message) }
                } else if (error.status in 400..499) {
                    _state.update { it.copy(error = error.message) }
                } else queueAttempt(reviewer, answers)
            } catch (_: Exception) {
                // A failure that is not an ApiException, such as a lost connection, also queues
                // the attempt.
                queueAttempt(reviewer, answers)
            } finally {
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    /** Saves the answers on this device and leaves the exam screen. */
    private fun queueAttempt(reviewer: ReviewerDetail, answers: Map<Int, String>) {
        // Only the loaded user is used. With none, the attempt is not saved and an error asks the
        // user to sign in again.
        val uid = state.value.user?.id
        if (uid == null) {
            _state.update { it.copy(error = "Sign in again to save this attempt.", submitting = false) }
            return
        }
        // Stored under this user's id, so pending lists and syncs stay separate for each user.
        offline.queue(reviewer.id, reviewer.title, answers, uid)
        // Pops the Take screen, clears the answers and re-reads the pending list, so the queued
        // attempt shows at once.
        _state.update {
            it.copy(
                stack = it.stack.dropLast(1),
                answers = emptyMap(),
                submitting = false,
                pending = offline.pending(uid),
                queuedNotice = "Saved on this device. Your answers will be sent and marked as soon as you are back online.",
            )
        }
    }

    /**
     * The Result screen is pushed only after the attempt loads.
     */
    fun openAttempt(attempt: Attempt) {
        load {
            go(Screen.Result(api.attempt(attempt.id)))
        }
    }

    /**
     * The server's recalculated attempt replaces the Result screen on top, so the stack does not
     * grow.
     */
    fun selfAssess(answerId: Int, gotItRight: Boolean) {
        load {
            val attempt = api.selfAssess(answerId, gotItRight)
            _state.update { it.copy(stack = it.stack.dropLast(1) + Screen.Result(attempt)) }
        }
    }

    fun openAnswerKey(reviewerId: Int) {
        // Opening the key starts a new state for this reviewer and drops any code or error from an
        // earlier one.
        _state.update { it.copy(answerKeyState = AnswerKeyState(reviewerId, busy = true)) }
        viewModelScope.launch {
            try {
                // The key is first requested directly.
                val answers = api.answerKey(reviewerId)
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        step = AnswerKeyStep.Content,
                        busy = false,
                        entries = answers,
                    ))
                }
            } catch (e: ApiException) {
                // The key could not be fetched directly; go through the code step instead.
                sendAnswerKeyCode()
            }
        }
    }

    /**
     * Dismissing sets the state to null. Coroutines still running then copy a null state and leave
     * it null.
     */
    fun dismissAnswerKey() {
        _state.update { it.copy(answerKeyState = null) }
    }

    /**
     * Does nothing when the dialog is closed. Otherwise the code is requested for the current
     * reviewer.
     */
    fun sendAnswerKeyCode() {
        val current = _state.value.answerKeyState ?: return
        _state.update { it.copy(answerKeyState = current.copy(error = null, busy = true)) }
        viewModelScope.launch {
            try {
                // The email the server returns is stored in the state for the code step.
                val email = api.sendAnswerKeyCode(current.reviewerId)
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        step = AnswerKeyStep.EnterCode,
                        email = email,
                        busy = false,
                    ))
                }
            } catch (e: ApiException) {
                // The step is kept, so the user can request the code again from where they were.
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        error = e.message,
                        busy = false,
                    ))
                }
            }
        }
    }

    /**
     * Typing clears any earlier error, so a rejected code's message goes away as soon as the input
     * changes.
     */
    fun updateAnswerKeyCode(code: String) {
        _state.update { s -> s.copy(answerKeyState = s.answerKeyState?.copy(code = code, error = null)) }
    }

    // ---- Answer key & documents ------------------------------------------------------

    fun verifyAnswerKeyCode() {
        // Snapshot of the reviewer id and the code typed up to now. Later typing does not change
        // this request.
        val akState = _state.value.answerKeyState ?: return
        _state.update { it.copy(answerKeyState = akState.copy(busy = true, error = null)) }

        viewModelScope.launch {
            try {
                val valid = api.verifyAnswerKeyCode(akState.reviewerId, akState.code)
                // A false result is not an exception, so it is handled here with its own message,
                // and the key is not fetched.
                if (!valid) {
                    _state.update {
                        // If the dialog was dismissed during the request, the state is returned
                        // unchanged.
                        val current = it.answerKeyState ?: return@update it
                        it.copy(answerKeyState = current.copy(busy = false, error = "That code is not right."))
                    }
                    return@launch
                }
                // The key is fetched only after the code has been accepted.
                val rows = api.answerKey(akState.reviewerId)
                _state.update {
                    val current = it.answerKeyState ?: return@update it
                    it.copy(answerKeyState = current.copy(
                        busy = false,
                        step = AnswerKeyStep.Content,
                        entries = rows,
                    ))
                }
            } catch (exc: ApiException) {
                _state.update {
                    val current = it.answerKeyState ?: return@update it
                    it.copy(answerKeyState = current.copy(busy = false, error = exc.message))
                }
            }
        }
    }

    /**
     * Fetches the reviewer as a PDF, saves it under a file name made from the title and hands it
     * to a viewer.
     */
    fun viewReviewerPdf(reviewerId: Int, title: String) {
        _state.update { it.copy(downloadingDocument = true, error = null) }
        viewModelScope.launch {
            try {
                val bytes = api.reviewerPdf(reviewerId)
                // The name is built from the slug plus a fixed suffix, so the same title always
                // writes to the same file name.
                val file = FileOpener.save(getApplication(), slug(title) + "-reviewer.pdf", bytes)
                FileOpener.open(getApplication(), file, "application/pdf")
            } catch (exc: ApiException) {
                // Only ApiException is caught here, and its message is shown as the screen error.
                _state.update { it.copy(error = exc.message) }
            } finally {
                // Clears downloadingDocument after success or an ApiException.
                _state.update { it.copy(downloadingDocument = false) }
            }
        }
    }

    /**
     * Works like viewReviewerPdf() with a .pptx suffix and the PowerPoint MIME type.
     */
    fun downloadSlideDeckPptx(deckId: Int, title: String) {
        // The slide download shares the downloadingDocument flag with the reviewer PDF.
        _state.update { it.copy(downloadingDocument = true, error = null) }
        viewModelScope.launch {
            try {
                val bytes = api.slideDeckPptx(deckId)
                val file = FileOpener.save(getApplication(), slug(title) + "-slides.pptx", bytes)
                FileOpener.open(
                    getApplication(),
                    file,
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                )
            } catch (exc: ApiException) {
                _state.update { it.copy(error = exc.message) }
            } finally {
                _state.update { it.copy(downloadingDocument = false) }
            }
        }
    }

    /**
     * Worked example: "Cell Biology: Part 2!" is lowercased, each run of characters other than a-z
     * and 0-9 becomes one dash, giving "cell-biology-part-2-", and the outer dashes are trimmed to
     * "cell-biology-part-2". A title with no such letters or digits ends up empty and becomes
     * "download".
     */
    private fun slug(title: String): String =
        title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "download" }
}
