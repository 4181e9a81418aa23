/*
 * Keeps offline copies of reviewers and slide decks, plus a queue of attempts waiting to be sent,
 * as JSON files under the app's private files directory, one file per item named by its id. Each
 * save wraps the raw JSON with display fields (title, lesson, subject, item count, save time), so
 * the listings can show an item without rebuilding its model. The full ReviewerDetail or SlideDeck
 * is rebuilt only when it is read by id. Every write goes through write's temp-file-then-rename
 * step. Nothing is cached in memory, so every call reads the disk again.
 */
package com.solletec.companion.net

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Offline storage: downloaded reviewers and slide decks (cached JSON) + a pending-attempt queue.
 */
class OfflineStore(context: Context) {

    /**
     * The directories are created when the store is built, so later writes can assume they exist.
     */
    private val reviewerDir = File(context.filesDir, "offline/reviewers").apply { mkdirs() }
    private val deckDir = File(context.filesDir, "offline/decks").apply { mkdirs() }
    private val pendingDir = File(context.filesDir, "offline/pending").apply { mkdirs() }

    // ---- Downloads ----

    fun save(detail: ReviewerDetail, rawJson: String, lessonTitle: String?, subjectName: String?) {
        // JSONObject(rawJson) throws if rawJson is not a JSON object, and in that case nothing is
        // written. A put with a null lessonTitle or subjectName leaves that key out of the file.
        val wrapper = JSONObject()
            .put("reviewer", JSONObject(rawJson))
            .put("title", detail.title)
            .put("lesson_title", lessonTitle)
            .put("subject_name", subjectName)
            .put("question_count", detail.questions.size)
            .put("saved_at", System.currentTimeMillis())
        // Saving the same id again replaces the earlier file.
        write(File(reviewerDir, "${detail.id}.json"), wrapper.toString())
    }

    fun isDownloaded(reviewerId: Int) = File(reviewerDir, "$reviewerId.json").exists()

    /**
     * Files that fail to parse, or whose name is not an integer, are dropped, so a leftover
     * "5.json.tmp" (name "5.json") never shows up. The newest save is listed first.
     */
    fun downloads(): List<Download> =
        reviewerDir.listFiles().orEmpty()
            .mapNotNull { file ->
                val obj = readJson(file) ?: return@mapNotNull null
                val id = file.nameWithoutExtension.toIntOrNull() ?: return@mapNotNull null
                Download(
                    reviewerId = id,
                    title = obj.optString("title"),
                    lessonTitle = obj.optStringOrNull("lesson_title"),
                    subjectName = obj.optStringOrNull("subject_name"),
                    questionCount = obj.optInt("question_count"),
                    savedAt = obj.optLong("saved_at"),
                )
            }
            .sortedByDescending { it.savedAt }

    fun reviewer(reviewerId: Int): ReviewerDetail? {
        // A missing or corrupt file gives null, as does a file without a "reviewer" object.
        val obj = readJson(File(reviewerDir, "$reviewerId.json")) ?: return null
        return obj.optJSONObject("reviewer")?.let(ReviewerDetail::from)
    }

    fun delete(reviewerId: Int) {
        File(reviewerDir, "$reviewerId.json").delete()
    }

    // ---- Slide decks ----

    fun save(deck: SlideDeck, rawJson: String, lessonTitle: String?, subjectName: String?) {
        // Mirrors the reviewer save, but counts slides and stores the payload under "deck".
        val wrapper = JSONObject()
            .put("deck", JSONObject(rawJson))
            .put("title", deck.title)
            .put("lesson_title", lessonTitle)
            .put("subject_name", subjectName)
            .put("slide_count", deck.slides.size)
            .put("saved_at", System.currentTimeMillis())
        write(File(deckDir, "${deck.id}.json"), wrapper.toString())
    }

    fun isDeckDownloaded(deckId: Int) = File(deckDir, "$deckId.json").exists()

    /**
     * Uses the same skipping and newest-first order as downloads().
     */
    fun deckDownloads(): List<DeckDownload> =
        deckDir.listFiles().orEmpty()
            .mapNotNull { file ->
                val obj = readJson(file) ?: return@mapNotNull null
                val id = file.nameWithoutExtension.toIntOrNull() ?: return@mapNotNull null
                DeckDownload(
                    deckId = id,
                    title = obj.optString("title"),
                    lessonTitle = obj.optStringOrNull("lesson_title"),
                    subjectName = obj.optStringOrNull("subject_name"),
                    slideCount = obj.optInt("slide_count"),
                    savedAt = obj.optLong("saved_at"),
                )
            }
            .sortedByDescending { it.savedAt }

    fun deck(deckId: Int): SlideDeck? {
        val obj = readJson(File(deckDir, "$deckId.json")) ?: return null
        return obj.optJSONObject("deck")?.let(SlideDeck::from)
    }

    fun deleteDeck(deckId: Int) {
        File(deckDir, "$deckId.json").delete()
    }

    // ---- Pending attempts ----

    fun queue(reviewerId: Int, reviewerTitle: String, answers: Map<Int, String>, userId: Int): PendingAttempt {
        // Question ids become string keys because JSON object keys must be strings. pending()
        // turns them back into Ints.
        val answersJson = JSONObject().apply { answers.forEach { (qid, v) -> put(qid.toString(), v) } }
        val takenAt = System.currentTimeMillis()
        // The file name doubles as the attempt id. For example, takenAt 5000 and reviewer 42 give
        // "5000-42", which removePending later uses to find the file.
        val id = "$takenAt-$reviewerId"
        val obj = JSONObject()
            .put("reviewer_id", reviewerId)
            .put("reviewer_title", reviewerTitle)
            .put("answers", answersJson)
            .put("taken_at", takenAt)
            .put("user_id", userId)
        write(File(pendingDir, "$id.json"), obj.toString())
        return PendingAttempt(id, reviewerId, reviewerTitle, answers, takenAt, userId)
    }

    /**
     * Unlike the download listings, this keeps any file name as the id. The oldest attempt comes
     * first, so attempts can be sent in the order they were taken.
     */
    fun pending(): List<PendingAttempt> =
        pendingDir.listFiles().orEmpty()
            .mapNotNull { file ->
                val obj = readJson(file) ?: return@mapNotNull null
                // Answers are stored keyed by the question id as a string; non-numeric keys are skipped.
                val rawAnswers = obj.optJSONObject("answers") ?: JSONObject()
                PendingAttempt(
                    id = file.nameWithoutExtension,
                    reviewerId = obj.optInt("reviewer_id"),
                    reviewerTitle = obj.optString("reviewer_title"),
                    answers = rawAnswers.keys().asSequence().mapNotNull { qid ->
                        qid.toIntOrNull()?.let { it to rawAnswers.optString(qid) }
                    }.toMap(),
                    takenAt = obj.optLong("taken_at"),
                    userId = obj.optInt("user_id"),
                )
            }
            .sortedBy { it.takenAt }

    /** Pending attempts for one account. */
    fun pending(userId: Int): List<PendingAttempt> = pending().filter { it.userId == userId }

    /**
     * Reads and parses every pending file on each call.
     */
    fun pendingCount(userId: Int) = pending(userId).size

    fun removePending(id: String) {
        File(pendingDir, "$id.json").delete()
    }

    /**
     * Removes reviewers and decks only. Queued attempts are kept.
     */
    fun clearDownloads() {
        reviewerDir.listFiles()?.forEach(File::delete)
        deckDir.listFiles()?.forEach(File::delete)
    }

    // ---- Internals ----

    private fun write(target: File, contents: String) {
        // The contents go to a sibling ".tmp" file first, so the old target file is replaced only
        // by a fully written one.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(contents)
        // If the first rename fails, the old target is deleted and the rename is tried once more.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }

    /**
     * Any read or parse failure becomes null instead of an exception.
     */
    private fun readJson(file: File): JSONObject? =
        runCatching { JSONObject(file.readText()) }.getOrNull()
}
