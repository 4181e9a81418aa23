/*
 * Builds the whole interface as one composable driven by a single state object from the view
 * model. On each recomposition it reads the current screen and flags from that state, then picks
 * the top bar, floating button, dialogs, banners and screen body to show. User actions go back to
 * the view model, either as method references or as small action objects built from the model and
 * the current screen, and the new state the model publishes redraws the tree. Besides the two
 * picker launchers, the only state kept here is the sign-out confirmation flag. Helpers give each
 * screen's title and read a picked file's display name.
 */
package com.solletec.companion

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solletec.companion.ui.AnswerKeyDialog
import com.solletec.companion.ui.BorrowMaterialsDialog
import com.solletec.companion.ui.DeleteLessonDialog
import com.solletec.companion.ui.DeleteMaterialDialog
import com.solletec.companion.ui.ErrorBanner
import com.solletec.companion.ui.HistoryScreen
import com.solletec.companion.ui.HomeScreen
import com.solletec.companion.ui.LessonContentScreen
import com.solletec.companion.ui.LessonFormScreen
import com.solletec.companion.ui.LessonsScreen
import com.solletec.companion.ui.LoadingBox
import com.solletec.companion.ui.LoginScreen
import com.solletec.companion.ui.MaterialsScreen
import com.solletec.companion.ui.OfflineBanner
import com.solletec.companion.ui.OfflineScreen
import com.solletec.companion.ui.PinnedScreen
import com.solletec.companion.ui.ProfileScreen
import com.solletec.companion.ui.ResultScreen
import com.solletec.companion.ui.ReviewerFormScreen
import com.solletec.companion.ui.SlideDeckFormScreen
import com.solletec.companion.ui.SlidesScreen
import com.solletec.companion.ui.TakeScreen
import com.solletec.companion.ui.UpdateDialog
import com.solletec.companion.ui.colorFor
import com.solletec.companion.ui.orderedForDisplay

/**
 * Renders the app for the current state. Every branch reads state afresh, so any change the view
 * model publishes redraws the matching screen and dialogs. By default the model comes from
 * viewModel(), so it is the instance held by the hosting owner and outlives recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewerApp(model: AppViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates made while the app is in the background arrive when it returns.
    val state by model.state.collectAsStateWithLifecycle()
    // The MutableState object itself is kept, not just its value, so the top-bar actions and the
    // Cancel action can flip the same flag that the delegated variable below reads and writes.
    val confirmSignOutState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmSignOutState

    // While canGoBack is false the handler is disabled, and the system back press falls through to
    // the default behaviour instead of calling back().
    BackHandler(enabled = state.canGoBack) { model.back() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each time the app comes back to the foreground it refreshes its offline state and checks
    // for an update.
    LaunchedEffect(lifecycleOwner) {
        // currentStateFlow emits the current lifecycle state and then every change, so the
        // collector sees each return to the foreground. The effect is keyed on the owner, so a new
        // owner cancels this collection and starts another.
        lifecycleOwner.lifecycle.currentStateFlow.collect(ReviewerAppLifecycleCollector(model))
    }

    // The content lambda receives padding for the top bar, and the column below applies it so the
    // body is not drawn under the bar.
    Scaffold(
        topBar = {
            if (state.screen != Screen.Home) {
                TopAppBar(
                    title = {
                        val title = titleFor(state)
                        val subjectId = (state.screen as? Screen.Lessons)?.subject?.id
                        val subjectColor = subjectId
                            ?.let { id -> state.recentSubjects.find { it.id == id }?.name }
                            ?.let { name -> colorFor(name) }

                        if (subjectColor == null) {
                            // A plain title is shown when the screen is not Lessons, when the
                            // subject is not in recentSubjects.
                            Text(title)
                        } else {
                            // Example: on Lessons for a subject with id 7 whose entry in
                            // recentSubjects is named Math, the dot takes colorFor("Math") and
                            // sits 8dp before the subject name, which titleFor gives as the title.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // A 10dp circle filled with the subject's colour marks which
                                // subject the list belongs to.
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(subjectColor, CircleShape),
                                )
                                Text(title)
                            }
                        }
                    },
                    navigationIcon = {
                        when (state.screen) {
                            // Login gets no back arrow. Home is listed too, although the bar is
                            // never drawn there.
                            Screen.Home, Screen.Login -> Unit
                            else -> IconButton(onClick = model::back) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }
                        }
                    },
                    actions = {
                        ReviewerAppTopBarActions(model, rememberUpdatedState(state), confirmSignOutState)(this)
                    },
                )
            }
        },
        floatingActionButton = {
            when (val screen = state.screen) {
                is Screen.Lessons -> if (state.user?.canAuthor == true) {
                    // The button appears only on Lessons, and only when a signed-in user has
                    // canAuthor set to true; a null user counts as not an author. The action
                    // object is given the current Lessons screen along with the model.
                    FloatingActionButton(onClick = ReviewerAppOpenLessonFormAction(model, screen)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) {
                            // The icon has no content description because the Add label beside it
                            // already names the button.
                            Icon(Icons.Default.Add, contentDescription = null)
                            Text("Add", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }

                else -> Unit
            }
        },
    ) { padding ->
        if (confirmSignOut) {
            // Confirming clears the flag before calling logout(), so the dialog is gone whatever
            // logout then does to the screen. Tapping outside only clears the flag.
            AlertDialog(
                onDismissRequest = { confirmSignOut = false },
                title = { Text("Sign out on this device?") },
                text = { Text("Queued attempts stay saved on the device, but you will need internet and your password to sign in again.") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmSignOut = false
                        model.logout()
                    }) { Text("Sign out") }
                },
                dismissButton = {
                    TextButton(onClick = CancelSignOutAction(confirmSignOutState)) { Text("Cancel") }
                },
            )
        }

        // Known notice texts are swapped for fuller explanations. The checks are case-insensitive
        // substring matches, run top to bottom, and the first hit wins.
        state.queuedNotice?.let { notice ->
            val body = when {
                notice.contains("thumbnail archive", ignoreCase = true) ->
                    "The slide decks uploaded. Their thumbnails were saved separately, so those decks still sync even though the thumbnail archive did not save."

                // Example: a notice holding both "Storage is low" and "full attempt" gets the
                // storage explanation, because this test comes before the full-attempt one.
                notice.contains("Device storage", ignoreCase = true) ||
                    notice.contains("Storage is low", ignoreCase = true) ->
                    "It opened online, but Lumen could not save it for offline on this device. Free some space and try again."

                notice.contains("unsaved answer", ignoreCase = true) ->
                    "It opened online, but your unsaved quiz answer could not be saved on this device. Re-confirm each answer before reopening the quiz."

                notice.contains("full attempt", ignoreCase = true) ->
                    "It opened online, but the full attempt could not be saved on this device. Do not reopen it without checking your connection."

                // The app's own notices (attempts saved on the device, or sent) are shown as they are.
                else ->
                    notice
            }
            // Tapping outside the dialog and pressing OK both acknowledge the notice.
            AlertDialog(
                onDismissRequest = model::dismissQueuedNotice,
                title = { Text("Offline attempts") },
                text = { Text(body) },
                confirmButton = { TextButton(onClick = model::dismissQueuedNotice) { Text("OK") } },
            )
        }
        // The answer key's questions come from the reviewer being taken, put through
        // orderedForDisplay. Off the Take screen the dialog gets an empty list.
        state.answerKeyState?.let { answerKeyState ->
            AnswerKeyDialog(
                state = answerKeyState,
                questions = (state.screen as? Screen.Take)?.reviewer?.questions?.let(::orderedForDisplay).orEmpty(),
                onCodeChange = model::updateAnswerKeyCode,
                onResend = model::sendAnswerKeyCode,
                onVerify = model::verifyAnswerKeyCode,
                onDismiss = model::dismissAnswerKey,
            )
        }

        // The dialog shows the server's answer to a borrow request as it is, unmapped: the lesson
        // titles it names may hold any phrase.
        state.borrowNotice?.let { notice ->
            AlertDialog(
                onDismissRequest = model::dismissBorrowNotice,
                title = { Text("Borrow materials") },
                text = { Text(notice) },
                confirmButton = { TextButton(onClick = model::dismissBorrowNotice) { Text("OK") } },
            )
        }

        // The picker needs the lesson being viewed, so it only draws while the screen is
        // LessonContent, and the lesson captured here is the one confirmBorrow receives. On any
        // other screen a non-null borrowState draws nothing.
        state.borrowState?.let { borrowState ->
            (state.screen as? Screen.LessonContent)?.lesson?.let { lesson ->
                BorrowMaterialsDialog(
                    state = borrowState,
                    onToggle = model::toggleBorrowFile,
                    onConfirm = { model.confirmBorrow(lesson) },
                    onDismiss = model::dismissBorrowPicker,
                )
            }
        }
        // The text typed into the dialog is passed to confirmDeleteLesson as it is, together with
        // the lesson.
        state.pendingDeleteConfirmation?.let { lesson ->
            DeleteLessonDialog(
                title = lesson.title,
                attemptCount = lesson.attemptCount,
                onConfirm = { typed -> model.confirmDeleteLesson(lesson, typed) },
                onDismiss = model::cancelDeleteConfirmation,
            )
        }
        // Like the borrow picker, this dialog only draws on the Materials screen, and that
        // screen's lesson is the one handed to confirmDeleteMaterial. On other screens a pending
        // material draws nothing.
        state.pendingMaterialDelete?.let { material ->
            (state.screen as? Screen.Materials)?.lesson?.let { lesson ->
                DeleteMaterialDialog(
                    file = material,
                    deleting = state.deletingMaterial,
                    onConfirm = { model.confirmDeleteMaterial(lesson) },
                    onDismiss = model::cancelDeleteMaterial,
                )
            }
        }

        // Both the prompt flag and the update info must be set. With the flag on but no update,
        // nothing is shown.
        if (state.showUpdatePrompt) {
            state.update?.let {
                UpdateDialog(it, state.downloadProgress, state.updateInstallRefused, DownloadAndInstallAction(model), DismissUpdateAction(model))
            }
        }

        // Banners stack above the screen body in this order: progress bar, error banner, offline
        // banner.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // One shared bar covers both general loading and a document download, so either flag
            // shows it.
            if (state.loading || state.downloadingDocument) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            state.error?.let { ErrorBanner(it, DismissErrorAction(model)) }
            // The offline banner is hidden on Login and shows the size of the pending list.
            if (!state.online && state.screen != Screen.Login) {
                OfflineBanner(state.pending.size)
            }

            // Each Screen case maps to one screen composable. Home and Profile draw nothing while
            // user is null. Home counts reviewer and deck downloads together, and marks subjects
            // as recent only once there is at least one attempt.
            when (val screen = state.screen) {
                is Screen.Login -> LoginScreen(state.loading, LoginAction(model))

                is Screen.Home -> state.user?.let {
                    // Home has no top bar: signing out goes through the profile's confirmation.
                    HomeScreen(
                        user = it,
                        schoolName = state.schoolName,
                        subjects = state.recentSubjects,
                        subjectsAreRecent = state.attempts.isNotEmpty(),
                        pinnedCount = state.pinnedLessons.size,
                        attemptCount = state.attempts.size,
                        downloadCount = state.downloads.size + state.deckDownloads.size,
                        pendingCount = state.pending.size,
                        attempts = state.attempts,
                        pinnedLessons = state.pinnedLessons,
                        onOpenSubject = OpenSubjectAction(model),
                        onOpenAttempt = OpenAttemptAction(model),
                        onOpenLesson = OpenLessonAction(model),
                        onScores = OpenHistoryAction(model),
                        onPinned = OpenPinnedAction(model),
                        onDownloads = OpenOfflineAction(model),
                        onAvatarClick = OpenProfileAction(model),
                    )
                }

                is Screen.Profile -> {
                    // The context is captured for the picker callback, which reads the whole
                    // chosen image into memory and hands the bytes to uploadAvatar. If
                    // openInputStream returns null, no upload happens.
                    val context = LocalContext.current
                    // GetContent hands back null when the user cancels, so no update is made.
                    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                        uri?.let { selected ->
                            context.contentResolver.openInputStream(selected)?.use { it.readBytes() }
                                ?.let(model::uploadAvatar)
                        }
                    }
                    state.user?.let {
                        ProfileScreen(
                            user = it,
                            loading = state.loading,
                            onSaveName = UpdateProfileNameAction(model),
                            onUpdateAvatar = { avatarPicker.launch("image/*") },
                            onRemoveAvatar = model::removeAvatar,
                            onChangePassword = model::changePassword,
                            onSignOut = { confirmSignOut = true },
                        )
                    }
                }

                is Screen.Pinned -> if (state.loading && state.pinnedLessons.isEmpty()) {
                    // The spinner replaces the list only while loading with nothing cached. When
                    // pinned lessons are already present, they stay visible during a refresh.
                    LoadingBox()
                } else {
                    // Tapping a pinned lesson goes through the same openLesson that the lessons
                    // list uses.
                    PinnedScreen(state.pinnedLessons, model::openLesson)
                }

                is Screen.Offline -> OfflineScreen(
                    downloads = state.downloads,
                    deckDownloads = state.deckDownloads,
                    pending = state.pending,
                    online = state.online,
                    syncing = state.syncing,
                    onTake = model::takeDownloaded,
                    onDelete = model::deleteDownload,
                    onOpenDeck = model::openDownloadedDeck,
                    onDeleteDeck = model::deleteDeckDownload,
                    onSyncNow = SyncPendingAction(model),
                )

                is Screen.Lessons -> if (state.loading && state.lessons.isEmpty()) {
                    // As with pinned lessons, a list already loaded stays on screen while a reload
                    // runs.
                    LoadingBox()
                } else {
                    LessonsScreen(state.lessons, model::openLesson)
                }

                is Screen.LessonContent -> {
                    val context = LocalContext.current
                    // GetMultipleContents gives an empty list when the picker is cancelled. In
                    // that case nothing is uploaded. Each file is sent under its display name (else
                    // the last segment of its uri) with its bytes.
                    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
                        if (uris.isNotEmpty()) {
                            // A failure while reading any file, including a null stream hitting
                            // the !!, is caught here, and the whole batch is dropped. So either
                            // every picked file reaches uploadMaterials in one call, or none does.
                            runCatching {
                                uris.map { uri ->
                                    val name = context.queryFileName(uri) ?: uri.lastPathSegment ?: "file"
                                    // Example: a uri whose provider gives the display name
                                    // notes.pdf is sent as notes.pdf. With no name and a last
                                    // segment of 42, it is sent as 42. With neither, it is sent as
                                    // file.
                                    name to context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                                }
                            }.onSuccess { model.uploadMaterials(screen.lesson, it) }
                        }
                    }
                    // The loading box shows only while reviewers and slide decks are both empty. A
                    // lesson with either one keeps its content visible during a reload.
                    if (state.loading && state.reviewers.isEmpty() && state.slideDecks.isEmpty()) {
                        LoadingBox()
                    } else {
                        // Editing needs both the lesson's own canEdit and an author account; a
                        // null user turns it off. Downloaded reviewer and deck ids are collected
                        // into sets before being passed to the screen.
                        LessonContentScreen(
                            lesson = screen.lesson,
                            canEdit = screen.lesson.canEdit && state.user?.canAuthor == true,
                            reviewers = state.reviewers,
                            slideDecks = state.slideDecks,
                            downloadedReviewerIds = state.downloads.map { it.reviewerId }.toSet(),
                            downloadingReviewerId = state.downloadingReviewerId,
                            downloadedDeckIds = state.deckDownloads.map { it.deckId }.toSet(),
                            downloadingDeckId = state.downloadingDeckId,
                            onOpenReviewer = OpenReviewerAction(model),
                            onDownloadReviewer = DownloadReviewerAction(model),
                            onViewPdf = ViewReviewerPdfAction(model),
                            onDeleteReviewer = model::deleteReviewer,
                            onOpenDeck = OpenSlideDeckAction(model),
                            onDownloadDeck = DownloadSlideDeckAction(model),
                            onDownloadPptx = DownloadSlideDeckPptxAction(model),
                            onDeleteDeck = model::deleteSlideDeck,
                            onTogglePin = ToggleLessonPinAction(model, screen),
                            onRename = UpdateLessonTitleAction(model, screen),
                            onToggleVisibility = ToggleLessonVisibilityAction(model, screen),
                            onDelete = DeleteLessonAction(model, screen),
                            onAddReviewer = OpenReviewerFormAction(model, screen),
                            onAddDeck = OpenSlideDeckFormAction(model, screen),
                            onOpenMaterials = OpenMaterialsAction(model, screen),
                            onBorrow = OpenBorrowPickerAction(model, screen),
                            onAddFiles = PickFileAction(filePicker),
                        )
                    }
                }

                is Screen.Materials -> MaterialsScreen(
                    lesson = screen.lesson,
                    materials = state.materials,
                    loading = state.loading,
                    onDeleteRequest = RequestDeleteMaterialAction(model),
                )

                is Screen.Slides -> SlidesScreen(screen.deck)

                is Screen.Take -> TakeScreen(
                    reviewer = screen.reviewer,
                    answers = state.answers,
                    submitting = state.submitting,
                    onAnswer = SetAnswerAction(model),
                    onSubmit = SubmitAction(model, screen),
                )

                is Screen.Result -> ResultScreen(screen.attempt, SelfAssessAction(model))
                is Screen.History -> if (state.loading && state.attempts.isEmpty()) {
                    // The saved attempt list stays visible during a refresh; the spinner shows
                    // only when loading with no attempts yet.
                    LoadingBox()
                } else {
                    HistoryScreen(state.attempts, model::openAttempt)
                }
                is Screen.LessonForm -> LessonFormScreen(
                    subject = screen.subject.name,
                    gradeLevels = state.academicGradeLevels,
                    terms = state.terms,
                    saving = state.savingLessonForm,
                    error = state.lessonFormError,
                    onSubmit = CreateLessonAction(model, screen),
                )

                is Screen.ReviewerForm -> ReviewerFormScreen(
                    files = state.materials?.uploadedFiles.orEmpty(),
                    limits = state.generationLimits,
                    loading = state.creatingReviewerOrDeck,
                    onSubmit = CreateReviewerAction(model, screen),
                )

                is Screen.SlideDeckForm -> SlideDeckFormScreen(
                    files = state.materials?.uploadedFiles.orEmpty(),
                    limits = state.generationLimits,
                    creating = state.creatingReviewerOrDeck,
                    onCreate = CreateSlideDeckAction(model, screen),
                )
            }
        }
    }
}

/**
 * Maps each screen to its top-bar title: fixed text for list, form and account screens, and the
 * subject, lesson, deck or reviewer title for screens tied to one item. The when has no else
 * branch, so a new Screen case will not compile until it gets a title here.
 */
internal fun titleFor(state: AppState): String = when (val screen = state.screen) {
    is Screen.Login -> "Sign in"
    is Screen.Home -> "Home"
    is Screen.Profile -> "My profile"
    is Screen.Pinned -> "Pinned lessons"
    is Screen.Offline -> "Offline"
    is Screen.Lessons -> screen.subject.name
    is Screen.LessonContent -> screen.lesson.title
    is Screen.Materials -> "Materials"
    is Screen.Slides -> screen.deck.title
    is Screen.Take -> screen.reviewer.title
    is Screen.Result -> "Result"
    is Screen.History -> "My attempts"
    is Screen.LessonForm -> "New lesson"
    is Screen.ReviewerForm -> "New reviewer"
    is Screen.SlideDeckForm -> "New slides"
}

/**
 * Returns the provider's display name for the uri, or null when the query gives no cursor, no
 * rows, or no display-name column. The return null inside use exits queryFileName itself, and use
 * still closes the cursor on that path.
 */
private fun Context.queryFileName(uri: Uri): String? =
    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return null
        // getColumnIndex returns -1 when the column is missing, and the check below turns that
        // into null rather than reading a bad index.
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (column >= 0) cursor.getString(column) else null
    }
