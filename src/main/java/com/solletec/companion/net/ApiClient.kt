/*
 * Wraps the server's JSON API under the base URL's /api path as suspending functions that run
 * their blocking HttpURLConnection work on the IO dispatcher. Each public method builds a path
 * and, where needed, a JSONObject body, sends it through request, requestMultipart or
 * requestBytes, and decodes the reply with a model type's from function. All three transports read
 * baseUrl and the bearer token from the shared Session: login stores the token the others send,
 * and logout clears it. Non-2xx replies become ApiException with the status and a message chosen
 * by describe, and connection failures become ApiException with status 0.
 */
package com.solletec.companion.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin HTTP client for the Reviewer web API (rooted at <server>/api/).
 */
class ApiClient(private val session: Session) {

    /**
     * One part of a multipart body: field becomes the form-data name, filename is sent as given,
     * and bytes are written unchanged as application/octet-stream.
     */
    data class MultipartFile(val field: String, val filename: String, val bytes: ByteArray)

    /**
     * Sends one request with an optional JSON body and returns the 2xx response text, or an empty
     * string when there is no response stream. With authenticated = false no Authorization header
     * is added, which login and latestRelease use; otherwise a missing token fails with
     * ApiException(401) before anything is sent.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        /**
         * Trimming trailing slashes means a base ending in "/" still joins "/api" and a path like
         * "/subjects" with a single slash between them.
         */
        val base = session.baseUrl.trimEnd('/')
        // HttpURLConnection does not accept "PATCH", so it is sent as POST with an
        // override header naming the intended verb.
        val httpMethod = if (method == "PATCH") "POST" else method
        val connection = (URL("$base/api$path").openConnection() as HttpURLConnection).apply {
            requestMethod = httpMethod
            // Timeouts are in milliseconds: 15 s to connect, 30 s of read inactivity.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
            if (authenticated) {
                val token = session.token ?: throw ApiException(401, "Signed out.")
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                // doOutput has to be set before outputStream is requested, and it is only set when
                // there is a body, so GET and DELETE calls without a body send none.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode completes the request after the body has been written and
            // blocks until the status line arrives.
            val status = connection.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so error bodies are
            // read from errorStream, which can be null; the null-aware chain then yields an empty
            // string for describe.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status in 200..299) text else throw ApiException(status, describe(status, text))
        } catch (error: ApiException) {
            // ApiException is rethrown as is so the generic catch below does not rewrap server
            // errors as status 0.
            throw error
        } catch (error: Exception) {
            // Any other exception, such as an unknown host, a timeout or a broken stream, becomes
            // status 0 with a fixed message, and the original cause is not kept.
            throw ApiException(0, "Could not reach the server. Check the address and that it is running.")
        } finally {
            // Runs on success and on every failure inside the try, releasing the connection.
            connection.disconnect()
        }
    }

    /** Fetches raw bytes (e.g. a reviewer's PDF) with the bearer token attached. */
    private suspend fun requestBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        val base = session.baseUrl.trimEnd('/')
        val connection = (URL("$base/api$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            // Downloads may idle up to 60 s while reading, double the limit used for JSON calls.
            readTimeout = 60_000
            // The Accept list covers PDF and presentation files, so this one helper serves both
            // reviewerPdf and slideDeckPptx.
            setRequestProperty(
                "Accept",
                "application/pdf, application/vnd.openxmlformats-officedocument.presentationml.presentation, application/json",
            )
            // This transport has no unauthenticated mode; a missing token always fails as 401.
            val token = session.token ?: throw ApiException(401, "Signed out.")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val status = connection.responseCode
            if (status in 200..299) {
                // The whole file is read into one byte array in memory.
                connection.inputStream.use { it.readBytes() }
            } else {
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw ApiException(status, describe(status, text))
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            throw ApiException(0, "Could not reach the server. Check the address and that it is running.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds a multipart/form-data body by hand: every text field first, then every file, each
     * part opened by "--boundary" and the whole body closed by "--boundary--". Status handling and
     * error mapping match request.
     */
    private suspend fun requestMultipart(
        method: String,
        path: String,
        fields: Map<String, String> = emptyMap(),
        files: List<MultipartFile> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        val base = session.baseUrl.trimEnd('/')
        // A random UUID in the boundary makes it very unlikely that the delimiter occurs inside
        // file bytes, where it would cut a part short.
        val boundary = "----ReviewerCompanion${UUID.randomUUID()}"
        // PATCH is sent as POST plus the override header, the same way as in request.
        val httpMethod = if (method == "PATCH") "POST" else method
        val connection = (URL("$base/api$path").openConnection() as HttpURLConnection).apply {
            requestMethod = httpMethod
            connectTimeout = 15_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
            val token = session.token ?: throw ApiException(401, "Signed out.")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            connection.outputStream.use { out ->
                fun write(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                for ((name, value) in fields) {
                    write("--$boundary\r\n")
                    // The empty line after Content-Disposition ends the part headers; the value
                    // follows and a CRLF ends it before the next delimiter.
                    write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    write("$value\r\n")
                }
                for (file in files) {
                    write("--$boundary\r\n")
                    write("Content-Disposition: form-data; name=\"${file.field}\"; filename=\"${file.filename}\"\r\n")
                    write("Content-Type: application/octet-stream\r\n\r\n")
                    out.write(file.bytes)
                    write("\r\n")
                }
                // The final delimiter carries two trailing dashes, marking the end of the last
                // part.
                write("--$boundary--\r\n")
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status in 200..299) text else throw ApiException(status, describe(status, text))
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            throw ApiException(0, "Could not reach the server. Check the address and that it is running.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Picks the message shown for a failed response: the first entry of the first field under
     * "errors", else the top-level "message", else a fixed text by status. For example
     * {"errors":{"title":["Title is required."]}} gives "Title is required.", while a 500 whose
     * body is not JSON gives "The server returned an error (500)."
     */
    private fun describe(status: Int, text: String): String {
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Surface the first validation error before the top-level "message".
        json?.optJSONObject("errors")?.let { errors ->
            val firstField = errors.keys().asSequence().firstOrNull()
            // Only the key that keys() yields first is checked; if its array is missing or empty,
            // the method moves on to "message" without trying other fields.
            val firstError = firstField?.let { errors.optJSONArray(it) }
            if (firstError != null && firstError.length() > 0) {
                return firstError.optString(0)
            }
        }
        json?.optStringOrNull("message")?.let { return it }
        return when (status) {
            401 -> "Your session has expired. Please sign in again."
            403 -> "You do not have access to this."
            404 -> "Not found."
            else -> "The server returned an error ($status)."
        }
    }

    /**
     * The body is parsed outside request, so an empty or non-JSON 2xx body throws JSONException
     * rather than ApiException.
     */
    private suspend fun getArray(path: String): JSONArray = JSONArray(request("GET", path))

    private suspend fun getObject(path: String): JSONObject = JSONObject(request("GET", path))

    // --- Auth ----------------------------------------------------------------

    suspend fun login(email: String, password: String): User {
        // Sent without a token; the returned "token" is stored in the session before the user is
        // decoded, so every later authenticated call sends it.
        val response = JSONObject(
            request(
                "POST",
                "/login",
                JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("device_name", "Android"),
                authenticated = false,
            ),
        )
        session.token = response.optString("token")
        return User.from(response.getJSONObject("user"))
    }

    /**
     * An empty path targets the /api root itself, and the signed-in account is read from its
     * "user" object.
     */
    suspend fun me(): User = User.from(getObject("").getJSONObject("user"))

    suspend fun logout() {
        // Any failure, including an unreachable server, is swallowed so the local token is cleared
        // in every case.
        runCatching { request("POST", "/logout") }
        session.token = null
    }

    /**
     * Unlike login and me, the reply here is decoded as the user object directly, not read from a
     * "user" key; uploadAvatar and deleteAvatar do the same.
     */
    suspend fun updateProfileName(name: String): User =
        User.from(JSONObject(request("PATCH", "/profile", JSONObject().put("name", name))))

    suspend fun updatePassword(currentPassword: String, newPassword: String, confirmation: String) {
        request(
            "PUT",
            "/profile/password",
            JSONObject()
                .put("current_password", currentPassword)
                .put("password", newPassword)
                .put("password_confirmation", confirmation),
        )
    }

    suspend fun uploadAvatar(jpegBytes: ByteArray): User {
        val files = listOf(MultipartFile("avatar", "avatar.jpg", jpegBytes))
        return User.from(JSONObject(requestMultipart("POST", "/profile/avatar", files = files)))
    }

    suspend fun deleteAvatar(): User = User.from(JSONObject(request("DELETE", "/profile/avatar")))

    /** The server's current Android release, for the in-app update check; null when none is available. */
    suspend fun latestRelease(): AppUpdate? =
        AppUpdate.from(JSONObject(request("GET", "/app/latest", authenticated = false)))

    // --- Subjects, schools & lessons ------------------------------------------

    suspend fun subjects(): List<Subject> = getArray("/subjects").map { Subject.from(it) }

    suspend fun schools(): List<School> = getArray("/schools").map { School.from(it) }

    suspend fun pinnedLessons(): List<Lesson> = getArray("/lessons/pinned").map { Lesson.from(it) }

    /**
     * term_id=all is sent as a query parameter on every call.
     */
    suspend fun lessons(subjectId: Int): List<Lesson> =
        getArray("/subjects/$subjectId/lessons?term_id=all").map { Lesson.from(it) }

    suspend fun reviewers(lessonId: Int): List<ReviewerSummary> =
        getArray("/lessons/$lessonId/reviewers").map { ReviewerSummary.from(it) }

    suspend fun slideDecks(lessonId: Int): List<SlideDeckSummary> =
        getArray("/lessons/$lessonId/slide-decks").map { SlideDeckSummary.from(it) }

    suspend fun slideDeck(deckId: Int): SlideDeck = SlideDeck.from(getObject("/slide-decks/$deckId"))

    /**
     * The body is fetched once; the same string is both parsed into the deck and returned
     * unchanged as the second value.
     */
    suspend fun slideDeckRaw(deckId: Int): Pair<SlideDeck, String> {
        val raw = request("GET", "/slide-decks/$deckId")
        return SlideDeck.from(JSONObject(raw)) to raw
    }

    /**
     * Grade level and term are added only when non-null, so they are left out of the JSON rather
     * than sent as null.
     */
    suspend fun createLesson(subjectId: Int, title: String, gradeLevelId: Int?, termId: Int?): Lesson {
        val body = JSONObject().put("title", title)
        gradeLevelId?.let { body.put("academic_grade_level_id", it) }
        termId?.let { body.put("term_id", it) }
        return Lesson.from(JSONObject(request("POST", "/subjects/$subjectId/lessons", body)))
    }

    suspend fun updateLessonTitle(lessonId: Int, title: String): Lesson =
        Lesson.from(JSONObject(request("PATCH", "/lessons/$lessonId/title", JSONObject().put("title", title))))

    suspend fun updateLessonVisibility(lessonId: Int, isPrivate: Boolean): Lesson =
        Lesson.from(
            JSONObject(request("PATCH", "/lessons/$lessonId/visibility", JSONObject().put("is_private", isPrivate))),
        )

    suspend fun toggleLessonPin(lessonId: Int, isPinned: Boolean): Lesson =
        Lesson.from(JSONObject(request("PATCH", "/lessons/$lessonId/pin", JSONObject().put("is_pinned", isPinned))))

    suspend fun deleteLesson(lessonId: Int, confirmation: String? = null) {
        // The confirmation goes in the query string, URL-encoded as form data, so a space becomes
        // "+", e.g. "My Lesson" is sent as My+Lesson.
        val path = if (confirmation != null) {
            "/lessons/$lessonId?confirmation=${URLEncoder.encode(confirmation, "UTF-8")}"
        } else {
            "/lessons/$lessonId"
        }
        request("DELETE", path)
    }

    // --- Materials -------------------------------------------------------------

    suspend fun materials(lessonId: Int): MaterialsResponse =
        MaterialsResponse.from(getObject("/lessons/$lessonId/materials"))

    suspend fun uploadMaterials(lessonId: Int, files: List<Pair<String, ByteArray>>): List<UploadedFileSummary> {
        // Every file shares the field name "files[]" so the server receives them together; each
        // pair is filename to contents.
        val multipart = files.map { MultipartFile("files[]", it.first, it.second) }
        val response = JSONObject(requestMultipart("POST", "/lessons/$lessonId/materials", files = multipart))
        return response.optJSONArray("uploaded_files").map { UploadedFileSummary.from(it) }
    }

    suspend fun deleteMaterial(lessonId: Int, fileId: Int) {
        request("DELETE", "/lessons/$lessonId/materials/$fileId")
    }

    suspend fun borrowSources(lessonId: Int): List<BorrowSource> =
        getObject("/lessons/$lessonId/borrow-sources").optJSONArray("lessons").map { BorrowSource.from(it) }

    /** Returns the "status" field of the server's response. */
    suspend fun borrowFiles(lessonId: Int, fileIds: List<Int>): String {
        // JSONArray(fileIds) turns a list such as 3 and 7 into the JSON array [3,7].
        val body = JSONObject().put("file_ids", JSONArray(fileIds))
        return JSONObject(request("POST", "/lessons/$lessonId/borrowed-files", body)).optString("status")
    }

    suspend fun removeBorrowedFile(lessonId: Int, fileId: Int) {
        request("DELETE", "/lessons/$lessonId/borrowed-files/$fileId")
    }

    /** Returns the decoded response object. */
    suspend fun createReviewer(
        lessonId: Int,
        fileIds: List<Int>,
        questionCounts: Map<String, Int>,
        gradeLevel: Int,
        autoGenerate: Boolean,
        comprehensive: Boolean,
    ): JSONObject {
        // question_counts mirrors the map as an object and question_types lists its keys in the
        // map's iteration order, so {"x":5,"y":2} is sent as types ["x","y"] and counts
        // {"x":5,"y":2}.
        val counts = JSONObject()
        questionCounts.forEach { (key, value) -> counts.put(key, value) }
        val body = JSONObject()
            .put("file_ids", JSONArray(fileIds))
            .put("question_types", JSONArray(questionCounts.keys.toList()))
            .put("question_counts", counts)
            .put("grade_level", gradeLevel)
            .put("auto_generate", autoGenerate)
            .put("comprehensive", comprehensive)
        return JSONObject(request("POST", "/lessons/$lessonId/reviewers", body))
    }

    suspend fun deleteReviewer(reviewerId: Int) {
        request("DELETE", "/reviewers/$reviewerId")
    }

    // --- Slide decks ------------------------------------------------------------

    /** Returns the decoded response object. */
    suspend fun createSlideDeck(
        lessonId: Int,
        fileIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        comprehensive: Boolean,
    ): JSONObject {
        val body = JSONObject()
            .put("file_ids", JSONArray(fileIds))
            .put("slide_count", slideCount)
            .put("grade_level", gradeLevel)
            .put("comprehensive", comprehensive)
        return JSONObject(request("POST", "/lessons/$lessonId/slide-decks", body))
    }

    suspend fun deleteSlideDeck(deckId: Int) {
        request("DELETE", "/slide-decks/$deckId")
    }

    // --- Generation reference data & limits --------------------------------------

    suspend fun academicGradeLevels(): List<AcademicGradeLevel> =
        getArray("/academic-grade-levels").map { AcademicGradeLevel.from(it) }

    suspend fun terms(): List<Term> = getArray("/terms").map { Term.from(it) }

    suspend fun generationLimits(): GenerationLimits = GenerationLimits.from(getObject("/generation-limits"))

    // --- Reviewer & practice ------------------------------------------------------

    suspend fun reviewer(reviewerId: Int): ReviewerDetail = ReviewerDetail.from(getObject("/reviewers/$reviewerId"))

    /** Same fetch as [reviewer], but also returns the raw response body. */
    suspend fun reviewerRaw(reviewerId: Int): Pair<ReviewerDetail, String> {
        val raw = request("GET", "/reviewers/$reviewerId")
        return ReviewerDetail.from(JSONObject(raw)) to raw
    }

    /**
     * JSON object keys must be strings, so each question id is converted, e.g. 12 to "B" is sent
     * as {"answers":{"12":"B"}}.
     */
    suspend fun submit(reviewerId: Int, answers: Map<Int, String>): Attempt {
        val answersObject = JSONObject()
        answers.forEach { (questionId, answer) -> answersObject.put(questionId.toString(), answer) }
        val body = JSONObject().put("answers", answersObject)
        return Attempt.from(JSONObject(request("POST", "/reviewers/$reviewerId/attempts", body)))
    }

    suspend fun attempts(): List<Attempt> = getArray("/attempts").map { Attempt.from(it) }

    suspend fun attempt(attemptId: Int): Attempt = Attempt.from(getObject("/attempts/$attemptId"))

    /**
     * The reply is the whole attempt after the self-assessment, decoded as an Attempt.
     */
    suspend fun selfAssess(answerId: Int, gotItRight: Boolean): Attempt {
        val body = JSONObject().put("got_it_right", gotItRight)
        return Attempt.from(JSONObject(request("POST", "/attempt-answers/$answerId/self-assess", body)))
    }

    /** Asks the server to send the answer-key code; returns the "email" field of the response. */
    suspend fun sendAnswerKeyCode(reviewerId: Int): String? =
        JSONObject(request("POST", "/reviewers/$reviewerId/answer-key/send")).optStringOrNull("email")

    /**
     * optBoolean returns false when "verified" is missing or is not a boolean, so those replies
     * count as not verified.
     */
    suspend fun verifyAnswerKeyCode(reviewerId: Int, code: String): Boolean {
        val body = JSONObject().put("code", code)
        return JSONObject(request("POST", "/reviewers/$reviewerId/answer-key/verify", body)).optBoolean("verified")
    }

    suspend fun answerKey(reviewerId: Int): List<AnswerKeyEntry> =
        getObject("/reviewers/$reviewerId/answer-key/content").optJSONArray("answers").map { AnswerKeyEntry.from(it) }

    /** Downloads a generated reviewer's PDF. */
    suspend fun reviewerPdf(reviewerId: Int): ByteArray = requestBytes("/reviewers/$reviewerId/pdf")

    /** Downloads a slide deck's file. */
    suspend fun slideDeckPptx(deckId: Int): ByteArray = requestBytes("/slide-decks/$deckId")
}
