package com.solletec.companion

import com.solletec.companion.net.AcademicGradeLevel
import com.solletec.companion.net.AppUpdate
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.GenerationLimits
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.MaterialsResponse
import com.solletec.companion.net.PendingAttempt
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary
import com.solletec.companion.net.Subject
import com.solletec.companion.net.Term
import com.solletec.companion.net.UploadedFileSummary
import com.solletec.companion.net.User

data class AppState(
    val stack: List<Screen> = listOf(Screen.Login),
    val user: User? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val subjects: List<Subject> = emptyList(),
    val lessons: List<Lesson> = emptyList(),
    val reviewers: List<ReviewerSummary> = emptyList(),
    val slideDecks: List<SlideDeckSummary> = emptyList(),
    val attempts: List<Attempt> = emptyList(),
    val pinnedLessons: List<Lesson> = emptyList(),
    val schoolName: String? = null,
    val answers: Map<Int, String> = emptyMap(),
    val submitting: Boolean = false,
    val online: Boolean = true,
    val downloads: List<Download> = emptyList(),
    val deckDownloads: List<DeckDownload> = emptyList(),
    val pending: List<PendingAttempt> = emptyList(),
    val downloadingReviewerId: Int? = null,
    val downloadingDeckId: Int? = null,
    val syncing: Boolean = false,
    val queuedNotice: String? = null,
    val update: AppUpdate? = null,
    val dismissedUpdateVersion: Int = 0,
    val updateInstallRefused: Boolean = false,
    // update download progress; null when no download is running
    val downloadProgress: Float? = null,
    val materials: MaterialsResponse? = null,
    val generationLimits: GenerationLimits? = null,
    val academicGradeLevels: List<AcademicGradeLevel> = emptyList(),
    val terms: List<Term> = emptyList(),
    val savingLessonForm: Boolean = false,
    val lessonFormError: String? = null,
    // lesson awaiting delete confirmation
    val pendingDeleteConfirmation: Lesson? = null,
    // file awaiting delete confirmation
    val pendingMaterialDelete: UploadedFileSummary? = null,
    val deletingMaterial: Boolean = false,
    // true while a reviewer or deck is being created
    val creatingReviewerOrDeck: Boolean = false,
    // answer key being edited
    val answerKeyState: AnswerKeyState? = null,
    // document borrow flow
    val borrowState: BorrowState? = null,
    val borrowNotice: String? = null,
    val downloadingDocument: Boolean = false,
) {
    /** After a refused install only a different version shows the prompt; otherwise
     * mandatory updates always show it and optional ones until dismissed. */
    val showUpdatePrompt: Boolean
        get() = update != null && (if (updateInstallRefused) {
            // After a refused install even a mandatory update stays hidden while its versionCode
            // equals dismissedUpdateVersion. With both at 42 nothing shows, and a new offer of 43
            // shows again.
            update.versionCode != dismissedUpdateVersion
        } else {
            // Mandatory updates ignore dismissal; optional ones hide once their versionCode is
            // dismissed.
            update.mandatory || update.versionCode != dismissedUpdateVersion
        })

    // last() throws on an empty list, so stack must never be emptied.
    val screen: Screen get() = stack.last()
    // Back is allowed only while a screen lies beneath, which keeps stack non-empty.
    val canGoBack: Boolean get() = stack.size > 1

    /** Subjects in the order they first appear in the attempts, then the rest. */
    val recentSubjects: List<Subject>
        get() {
            // Attempts without a subject name are skipped, and distinct keeps first occurrences.
            // Matching is by name, so subjects sharing a name share a rank.
            val recentNames = attempts.mapNotNull { it.subjectName }.distinct()
            return subjects.sortedBy { s ->
                val idx = recentNames.indexOf(s.name)
                // Subjects missing from the attempts rank Int.MAX_VALUE and sort last. sortedBy is
                // stable, so they keep their listed order. With attempts [Math, Art, Math] and
                // subjects [Art, Bio, Math], the result is [Math, Art, Bio].
                if (idx < 0) Int.MAX_VALUE else idx
            }
        }
}
