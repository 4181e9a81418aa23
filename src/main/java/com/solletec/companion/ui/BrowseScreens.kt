/*
 * Compose screens that list a user's lessons, pinned lessons and past reviewer attempts. Each
 * public screen shows EmptyState with its own message when its list is empty; otherwise it shows a
 * LazyColumn whose items are keyed by id and whose taps pass the tapped item to the caller's
 * onOpen. LessonsScreen and PinnedScreen share LessonRow and differ only in whether the subject
 * label is shown. HistoryScreen builds ListCard rows instead, and scoreColor picks the colour of
 * each score badge.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Lesson

// A subject's lesson list: one row per lesson; tapping a lesson hands it to onOpen.
@Composable
fun LessonsScreen(lessons: List<Lesson>, onOpen: (Lesson) -> Unit, modifier: Modifier = Modifier) {
    // An empty list never reaches the LazyColumn, so the user gets an explanatory message rather
    // than a blank screen.
    if (lessons.isEmpty()) {
        EmptyState("This subject has no lessons you can see.", modifier)
        return
    }
    // The caller's modifier comes first, so fillMaxSize is added to whatever the caller passed in.
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // Keys must be unique within the list because Compose rejects duplicate keys. Keying by id
        // also keeps each row's state tied to its lesson when the list is reordered.
        items(lessons, key = { it.id }) { lesson ->
            LessonRow(lesson, onClick = { onOpen(lesson) })
        }
    }
}

/**
 * The showSubject flag defaults to false, which LessonsScreen relies on; PinnedScreen passes true
 * because its rows can come from different subjects.
 */
@Composable
private fun LessonRow(lesson: Lesson, onClick: () -> Unit, showSubject: Boolean = false) {
    // A lesson row: icon, title, and a one-line detail line
    // ("N files · M reviewers · K PPTs · by <creator>") with the relative last-updated time beneath it.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            // Visible outline around the tile.
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A lesson with no icon text falls back to the book emoji, and iconUrl is passed to
            // AppIcon as it is.
            AppIcon(lesson.iconUrl, lesson.icon ?: "📘", modifier = Modifier.padding(end = 16.dp), size = 48.dp)
            Column(modifier = Modifier.weight(1f)) {
                val title = if (lesson.isPinned) "📌 ${lesson.title}" else lesson.title
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Both a null and a whitespace-only subject name hide the label, even on the
                // pinned screen.
                if (showSubject && !lesson.subjectName.isNullOrBlank()) {
                    // The subject label, bold in its own color; only the label is colored.
                    Text(
                        text = lesson.subjectName,
                        color = colorFor(lesson.subjectName),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Null counts and a null creator are dropped rather than shown as blanks. For
                // example, fileCount 1, reviewerCount null, slideDeckCount 3 and createdBy null
                // give "1 file · 3 PPTs". A count of 0 still shows, as "0 files", because only
                // exactly 1 takes the singular. If every part is null, the result is an empty
                // string.
                val detail = listOfNotNull(
                    lesson.fileCount?.let { "$it file${if (it == 1) "" else "s"}" },
                    lesson.reviewerCount?.let { "$it reviewer${if (it == 1) "" else "s"}" },
                    lesson.slideDeckCount?.let { "$it PPT${if (it == 1) "" else "s"}" },
                    lesson.createdBy?.let { "by $it" },
                ).joinToString(" · ")
                // The time can be null, and each of the views below checks for that separately.
                val relative = relativeTime(lesson.updatedAt)
                // Rule under the title, drawn only when there is a detail line or a relative time.
                if (detail.isNotEmpty() || relative != null) {
                    Divider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outline)
                }
                if (detail.isNotEmpty()) {
                    Text(text = detail, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                if (relative != null) {
                    Text(
                        text = relative,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

// Pinned lessons, with the subject name on each row.
@Composable
fun PinnedScreen(lessons: List<Lesson>, onOpen: (Lesson) -> Unit, modifier: Modifier = Modifier) {
    if (lessons.isEmpty()) {
        EmptyState("Nothing is pinned yet. Pin a lesson on the website and it shows up here.", modifier)
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(lessons, key = { it.id }) { lesson ->
            LessonRow(lesson, onClick = { onOpen(lesson) }, showSubject = true)
        }
    }
}

// Every reviewer attempt with its score.
@Composable
fun HistoryScreen(attempts: List<Attempt>, onOpen: (Attempt) -> Unit, modifier: Modifier = Modifier) {
    if (attempts.isEmpty()) {
        EmptyState("You have not taken any reviewers yet.", modifier)
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The subtitle becomes null when both subject and lesson are missing or blank. For
        // example, subjectName "" and lessonTitle null join to "", which ifBlank turns into null.
        // The badge shows the raw counts, such as "7/10". Its colour comes from the attempt's own
        // percentage field, which is not recomputed here from score and total.
        items(attempts, key = { it.id }) { attempt ->
            ListCard(
                title = attempt.reviewerTitle ?: "Reviewer",
                subtitle = listOfNotNull(attempt.subjectName, attempt.lessonTitle).joinToString(" · ").ifBlank { null },
                badge = "${attempt.score}/${attempt.total}",
                badgeColor = scoreColor(attempt.percentage),
                onClick = { onOpen(attempt) },
            )
        }
    }
}

// Green from 75%, amber from 50%, red below.
private fun scoreColor(percentage: Int): Color =
    when {
        // The lower bounds are inclusive, so 75 is green, 74 and 50 are amber, and 49 is red.
        percentage >= 75 -> Color(0xFF2E7D32)
        percentage >= 50 -> Color(0xFFC9971C)
        else -> Color(0xFFB3261E)
    }
