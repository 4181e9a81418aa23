// Not built. Members of another app that shared the class name AppViewModel: its browser and
// social sign-in and its subject administration. No caller in this app reaches them, and they need
// screens, state and server calls that exist nowhere here (net/ApiClient.kt is the whole server
// surface). The members this app uses (openLessonForm, createLesson, updateLessonTitle,
// toggleLessonVisibility, clearError) moved to src/main/java/com/solletec/companion/AppViewModel.kt.
package com.solletec.companion

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.Subject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.URLConnection

/** All app state, navigation stack and API actions live here. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val context get() = getApplication<Application>()
    private val prefs = context.getSharedPreferences("reviewer", Context.MODE_PRIVATE)
    private val api = ApiClient(prefs.getString(PREF_BACKEND_URL, BuildConfig.BACKEND_URL)!!)
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private fun rebase(url: String?) = api.resolveUrl(url)

    init {
        _state.update {
            it.copy(
                baseUrl = api.baseUrl,
                isAdmin = it.email in ADMIN_EMAILS,
                screen = Screen.Login,
            )
        }
        viewModelScope.launch {
            // A stored access token opens Subjects; load() sends a refused one back to Login and
            // shows any other failure.
            if (prefs.getString(PREF_ACCESS, null) != null) {
                load {
                    loadSubjects()
                    navigate(Screen.Subjects)
                }
            } else {
                navigate(Screen.Login)
            }
        }
    }

    private fun persist() {
        val s = _state.value
        prefs.edit {
            // Null fields remove their keys, so a signed-out state also survives a restart. The
            // backend URL is always written, so a saved URL takes precedence over
            // BuildConfig.BACKEND_URL on later launches.
            s.accessToken?.let { putString(PREF_ACCESS, it) } ?: remove(PREF_ACCESS)
            s.refreshToken?.let { putString(PREF_REFRESH, it) } ?: remove(PREF_REFRESH)
            s.email?.let { putString(PREF_EMAIL, it) } ?: remove(PREF_EMAIL)
            putString(PREF_BACKEND_URL, s.baseUrl)
        }
    }

    private fun navigate(screen: Screen) {
        val stack = _state.value.stack
        // The pushed screen is always both the current screen and the last stack entry.
        _state.update { it.copy(screen = screen, stack = stack + screen) }
    }

    fun go(screen: Screen) = navigate(screen)

    fun back() {
        val stack = _state.value.stack.dropLast(1)
        // When the stack empties, the screen falls back to Subjects. For example, [Subjects]
        // becomes [] with Subjects shown, and [Login, Subjects] becomes [Login] with Login shown.
        _state.update { it.copy(screen = stack.lastOrNull() ?: Screen.Subjects, stack = stack) }
    }

    private fun capabilities(): ApiClient.Capabilities? {
        return ApiClient.capabilitiesOf(context)
    }

    // ---------- Auth ----------

    private fun setSignedIn(access: String, refresh: String?, email: String?) {
        _state.update { it.copy(accessToken = access, refreshToken = refresh, email = email, isAdmin = email in ADMIN_EMAILS) }
        persist()
        load {
            loadSubjects()
            navigate(Screen.Subjects)
        }
    }

    val ssoProviders = listOf(
        "google-oauth2" to "Continue with Google",
        "facebook" to "Continue with Facebook",
        "windowslive" to "Continue with Microsoft",
        "apple" to "Continue with Apple",
    )

    var connection by mutableStateOf<String?>(null)
        private set
    var connectionRequest by mutableIntStateOf(0)
        private set

    /** Start the connect-account flow: ask for confirmation, then sign in. */
    fun beginConnectAccount(name: String) {
        connection = name
        // The counter changes on every request, so observers react even when the same connection
        // name is asked for twice in a row. Setting an equal String alone would not signal a
        // change.
        connectionRequest++
    }

    fun cancelConnection() {
        connection = null
    }

    /** The system browser flow finished (or was dismissed). Sign in with the
     *  connection if one was requested, otherwise just sign in normally. */
    fun continueSignIn() {
        val owner = connection
        val state = _state.value
        // Cleared before the coroutine starts, so a second call cannot reuse the connection and
        // falls back to plain sign-in.
        connection = null
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val tokens = runCatching {
                if (owner != null) api.signInHeadless(connection = owner, capabilities = capabilities())
                else api.signInHeadless(capabilities = capabilities())
            }.getOrElse {
                _state.update { s -> s.copy(loading = false, error = "Sign in failed: ${it.message}") }
                return@launch
            }
            setSignedIn(tokens.accessToken, tokens.refreshToken, state.email)
        }
    }

    fun signInHeadless() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val tokens = runCatching {
                api.signInHeadless(capabilities = capabilities())
            }.getOrElse { error ->
                // /auth/headless completes the password grant but cannot
                // detect MFA, so a protected account fails here. If the
                // browser handoff is available, fall back to it — it
                // handles MFA fully on the website.
                if (error is ApiException && capabilities()?.browser != true) {
                    _state.update { s -> s.copy(loading = false, error = error.message) }
                    return@launch
                }
                runCatching { api.signInBrowser() }.getOrElse {
                    _state.update { s -> s.copy(loading = false, error = "Sign in failed: ${it.message}") }
                    return@launch
                }
            }
            setSignedIn(tokens.accessToken, tokens.refreshToken, _state.value.email)
        }
    }

    // ---------- Auth0 Universal Login ("Sign in with Google" etc.) ----------

    /** Pre-filter sign-in to a social connection (google-oauth2, facebook,
     *  windowslive, apple) or the explicit "site" (primary website) realm.
     *  Mirrors the site's identity-utils.js. */
    fun signInWithProvider(connection: String?) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.signInBrowser(connection) }
                .onSuccess { setSignedIn(it.accessToken, it.refreshToken, _state.value.email) }
                .onFailure { error ->
                    _state.update {
                        it.copy(loading = false, error = "Sign in failed: ${error.message}")
                    }
                }
        }
    }

    // ---------- Loading ----------

    private fun load(block: suspend () -> Unit) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The callback passed here clears both tokens and returns to Login when the client
            // gives up on the session.
            val token = api.tokenRef {
                _state.update { it.copy(accessToken = null, refreshToken = null, loading = false) }
                persist()
                navigate(Screen.Login)
            }
            try {
                block()
                _state.update { it.copy(loading = false) }
            } catch (e: ApiException) {
                // A 401 means the session is gone. Tokens are dropped from state and prefs and the
                // user is sent to Login instead of seeing an error.
                if (e.code == 401) {
                    _state.update { it.copy(accessToken = null, refreshToken = null, loading = false) }
                    persist()
                    navigate(Screen.Login)
                } else {
                    _state.update { it.copy(loading = false, error = e.message) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = "Something went wrong: ${e.message}") }
            }
        }
    }

    private suspend fun loadSubjects() {
        val subjects = api.subjects()
        _state.update { it.copy(subjects = subjects.map { s -> s.copy(iconUrl = rebase(s.iconUrl)) }) }
    }

    fun openSubjects() {
        // This discards the back history, so Subjects becomes the root again.
        _state.update { it.copy(stack = emptyList()) }
        load {
            loadSubjects()
            navigate(Screen.Subjects)
        }
    }

    // ---------- Subject ----------

    fun openSubject(subject: Subject) {
        load {
            val lessons = api.lessons(subject.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            navigate(Screen.Subject(subject, lessons))
        }
    }

    // ---------- Subject form (admin) ----------

    fun openCreateSubject() {
        go(Screen.SubjectForm(null))
        _state.update { it.copy(formName = "", formShortName = "", formDescription = "", formIconFile = null) }
        // Grade levels are fetched once and then reused from state.
        if (_state.value.gradeLevels.isEmpty()) {
            load {
                val levels = api.gradeLevels()
                _state.update { it.copy(gradeLevels = levels) }
            }
        }
    }

    fun openEditSubject(subject: Subject) {
        go(Screen.SubjectForm(subject))
        _state.update {
            it.copy(
                formName = subject.name,
                formShortName = subject.shortName,
                formDescription = subject.description,
                formIconFile = null,
            )
        }
        // Grade level ids aren't exposed by the pilot API, so apply by name.
        load {
            val levels = _state.value.gradeLevels.ifEmpty { api.gradeLevels() }
            _state.update { it.copy(gradeLevels = levels) }
            levels.filter { gl -> gl.name in subject.gradeLevels }
                .forEach { api.applySubjectGradeLevelByName(subject.id, it.name) }
        }
    }

    fun createSubject() {
        val name = _state.value.formName.trim()
        val short = _state.value.formShortName.trim()
        // The name must be at least 3 characters after trimming. The short name must be exactly 3
        // letters: "Bio" passes, while "B1o" and "Bi" fail. isLetter also accepts non-ASCII
        // letters.
        if (name.length < 3) {
            _state.update { it.copy(error = "Enter a name (at least three letters)") }
            return
        }
        if (short.length != 3 || !short.all { it.isLetter() }) {
            _state.update { it.copy(error = "Enter a three-letter short name") }
            return
        }
        load {
            var subject = api.createSubject(name, short, _state.value.formDescription.trim())
            // An icon picked before the subject existed was held in formIconFile. It is uploaded
            // now, and the subject returned by the upload replaces the created one.
            state.value.formIconFile?.let { (filename, bytes) ->
                subject = api.uploadSubjectIcon(subject.id, bytes, "icon.png", URLConnection.guessContentTypeFromName(filename) ?: "image/png")
            }
            // The form now carries a subject, so it switches to edit mode and the next save goes
            // through updateSubject.
            replaceTop(Screen.SubjectForm(subject))
            _state.update { it.copy(formName = subject.name, formShortName = subject.shortName, formDescription = subject.description) }
            api.subjects()
            val subjects = api.subjects()
            _state.update { it.copy(subjects = subjects.map { s -> s.copy(iconUrl = rebase(s.iconUrl)) }) }
        }
    }

    fun updateSubject() {
        // Saving only works on an edit form that already has a subject; otherwise nothing happens.
        val screen = currentScreen as? Screen.SubjectForm ?: return
        val subject = screen.subject ?: return
        val name = _state.value.formName.trim()
        val short = _state.value.formShortName.trim()
        if (name.length < 3) {
            _state.update { it.copy(error = "Enter a name (at least three letters)") }
            return
        }
        if (short.length != 3 || !short.all { it.isLetter() }) {
            _state.update { it.copy(error = "Enter a three-letter short name") }
            return
        }
        load {
            // The API adds the selected grade levels rather than replacing
            // them, so remove the ones that were unselected first.
            val previous = subject.gradeLevels.toSet()
            val desired = _state.value.selectedGradeLevels
            val removed = previous.filter { gl -> gl.name !in desired }
            removed.forEach { api.applySubjectGradeLevelByName(subject.id, it.name) }
            if (removed.isNotEmpty()) {
                api.subjects()
                val refreshed = api.subjects().firstOrNull { it.id == subject.id }
                if (refreshed != null) {
                    replaceTop(Screen.SubjectForm(refreshed.copy(iconUrl = rebase(refreshed.iconUrl))))
                }
            }
            val updated = api.updateSubject(subject.id, name, short, _state.value.formDescription.trim())
            _state.update {
                it.copy(formName = updated.name, formShortName = updated.shortName, formDescription = updated.description, formIconFile = null)
            }
            replaceTop(Screen.SubjectForm(updated))
            val subjects = api.subjects()
            _state.update { it.copy(subjects = subjects.map { s -> s.copy(iconUrl = rebase(s.iconUrl)) }) }
        }
    }

    fun deleteSubject(subject: Subject) {
        load {
            api.deleteSubject(subject.id)
            back()
            val subjects = api.subjects()
            _state.update { it.copy(subjects = subjects.map { s -> s.copy(iconUrl = rebase(s.iconUrl)) }) }
        }
    }

    fun setSubjectIcon(filename: String, bytes: ByteArray) {
        val screen = currentScreen as? Screen.SubjectForm
        val subject = screen?.subject
        // On a create form there is no subject id yet, so the icon is kept until createSubject
        // uploads it. On an edit form it is uploaded immediately.
        if (subject == null) {
            _state.update { it.copy(formIconFile = filename to bytes) }
            return
        }
        load {
            // The content type follows the filename; image/png when it names no known type.
            val updated = api.uploadSubjectIcon(subject.id, bytes, filename, URLConnection.guessContentTypeFromName(filename) ?: "image/png")
            replaceTop(Screen.SubjectForm(updated))
            _state.update { it.copy(formName = updated.name, formShortName = updated.shortName, formDescription = updated.description) }
            val subjects = api.subjects()
            _state.update { it.copy(subjects = subjects.map { s -> s.copy(iconUrl = rebase(s.iconUrl)) }) }
        }
    }

    fun applySubjectGradeLevel(gradeLevel: GradeLevel) {
        val subject = (currentScreen as? Screen.SubjectForm)?.subject ?: return
        val selected = gradeLevel.name in _state.value.selectedGradeLevels
        // Already-selected levels are skipped, so tapping a selected level never issues a request.
        if (selected) return // the API only adds grade levels, it never removes them
        load {
            api.applySubjectGradeLevelByName(subject.id, gradeLevel.name)
            api.subjects()
            val refreshed = api.subjects().firstOrNull { it.id == subject.id } ?: return@load
            replaceTop(Screen.SubjectForm(refreshed.copy(iconUrl = rebase(refreshed.iconUrl))))
        }
    }

    fun resetPassword() {
        // Without a known email, nothing is sent and no message is shown.
        val email = _state.value.email ?: return
        load {
            api.resetPassword(email)
            _state.update { it.copy(info = "Check your email for a link to reset your password") }
        }
    }

    // ---------- Lesson ----------

    fun openLesson(lesson: Lesson) {
        // The previous lesson's cards are cleared so they are not shown while the new ones load.
        _state.update { it.copy(lessonCards = emptyList(), cards = null) }
        load {
            val cards = api.lessonCards(lesson)
            navigate(Screen.LessonContent(lesson.copy(iconUrl = rebase(lesson.iconUrl)), cards))
        }
    }
}
