/*
 * Builds the home screen with Jetpack Compose from data the caller already holds. HomeScreen
 * receives the user, the counts, attempts, pinned lessons and subjects along with click callbacks,
 * and hands each slice to a private composable. The screen keeps no state of its own apart from
 * the scroll position, and every tap goes back out through the lambdas. The header and avatar draw
 * the top strip. The scores and pinned-lesson panels share one card shell and are laid out side by
 * side or stacked depending on the available width. The scores panel works out its own rows by
 * grouping attempts per lesson and averaging them.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.Subject
import com.solletec.companion.net.User
import kotlin.math.roundToInt

/** Home: accented gradient header, an Offline tile when anything is saved or
 *  waiting to send, a two-card dashboard (your scores + pinned lessons), then
 *  recent or all subjects in a grid. */
@Composable
fun HomeScreen(
    user: User,
    schoolName: String?,
    subjects: List<Subject>,
    subjectsAreRecent: Boolean,
    pinnedCount: Int,
    attemptCount: Int,
    downloadCount: Int,
    pendingCount: Int,
    attempts: List<Attempt>,
    pinnedLessons: List<Lesson>,
    onOpenSubject: (Subject) -> Unit,
    onOpenAttempt: (Attempt) -> Unit,
    onOpenLesson: (Lesson) -> Unit,
    onScores: () -> Unit,
    onPinned: () -> Unit,
    onDownloads: () -> Unit,
    onAvatarClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole screen scrolls as a single column, and rememberScrollState keeps the scroll offset
    // across recompositions. Because of this, nothing inside may be a lazy list that scrolls
    // vertically.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HomeHeader(user, schoolName, onAvatarClick)
        Spacer(Modifier.height(16.dp))

        // Offline / download manager. Only shown when there's something to
        // show (saved or waiting to send).
        if (downloadCount > 0 || pendingCount > 0) {
            // The pending count takes priority over the download count. For example, downloadCount
            // 3 with pendingCount 2 shows the outbox emoji and "2 to send". With pendingCount 0 it
            // shows "3 saved".
            FeatureCard(
                emoji = if (pendingCount > 0) "📤" else "⬇️",
                title = "Offline",
                caption = if (pendingCount > 0) "$pendingCount to send" else "$downloadCount saved",
                onClick = onDownloads,
                modifier = Modifier.padding(horizontal = 12.dp).width(140.dp),
            )
            Spacer(Modifier.height(16.dp))
        }

        // Side by side when there's room (560dp and up), stacked when cramped.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // maxWidth is measured inside the 12dp horizontal padding on each side, so the
            // side-by-side layout needs a screen at least 584dp wide. At 600dp of inner width,
            // each card gets (600 − 12) / 2 = 294dp.
            if (maxWidth >= 560.dp) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The two cards have equal weights, so they split the row evenly whatever
                    // their content. With Alignment.Top, the shorter card does not stretch to
                    // match the taller one.
                    ScoresCard(attempts, onOpenAttempt, onViewAll = onScores, Modifier.weight(1f))
                    PinnedLessonsCard(pinnedLessons, onOpenLesson, onOpenSubject, onViewAll = onPinned, Modifier.weight(1f))
                }
            } else {
                // Each card fills the width on its own, with a 12dp gap between them. This matches
                // the spacing used in the wide layout.
                Column {
                    ScoresCard(attempts, onOpenAttempt, onViewAll = onScores, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    PinnedLessonsCard(pinnedLessons, onOpenLesson, onOpenSubject, onViewAll = onPinned, Modifier.fillMaxWidth())
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // The heading changes with subjectsAreRecent, but the list shown underneath is always the
        // subjects passed in. The caller decides which list that is.
        Text(
            if (subjectsAreRecent) "Recent subjects" else "Subjects",
            Modifier.padding(start = 16.dp, end = 4.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // An empty subjects list shows a message instead of the grid. This also keeps chunked from
        // running with no rows to draw.
        if (subjects.isEmpty()) {
            Text(
                "No subjects are available to you yet.",
                Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Chunked by hand instead of LazyVerticalGrid so this Column
            // still scrolls as a whole, with an equal-width spacer filling
            // out a partial last row.
            val columns = gridColumns()
            // chunked throws when its size is below 1, so gridColumns() has to return at least 1.
            // For example, 5 subjects in 3 columns give rows of 3 and 2, and the second row gets
            // one weighted spacer so its two cards stay one third wide.
            for (row in subjects.chunked(columns)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (subject in row) {
                        // Each card captures its own subject in the click lambda, so a tap opens
                        // that exact subject.
                        GridCard(
                            subject.name,
                            subject.iconUrl,
                            subject.displayIcon,
                            onClick = { onOpenSubject(subject) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // This is zero on full rows. On the last row it pads with as many weight-1
                    // spacers as there are empty slots.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // This is the bottom breathing room under the last grid row, inside the scrolling column.
        Spacer(Modifier.height(24.dp))
    }
}

// Accent color for the greeting on the header gradient.
private val HeaderAccent = Color(0xFFF2C230)

/** The accented gradient strip: school name on top, "Welcome <first name>"
 *  below it and the profile avatar at the right edge. */
@Composable
private fun HomeHeader(user: User, schoolName: String?, onAvatarClick: () -> Unit) {
    // With no start or end offsets, linearGradient runs diagonally from the top-left corner to the
    // bottom-right of the box.
    val brush = Brush.linearGradient(listOf(Color(0xFF0B2E6B), Color(0xFF1E4FA3)))
    val shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
    // clip is applied before background, so the gradient itself takes the rounded bottom corners.
    // The top stays square against the edge of the screen.
    Box(
        Modifier.fillMaxWidth().clip(shape).background(brush),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes all the width left over after the avatar. Long school names
            // and first names therefore ellipsize instead of pushing the avatar off the strip.
            Column(Modifier.weight(1f)) {
                // The school's name sits above the greeting.
                Text(
                    schoolName ?: "Reviewer",
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // "Welcome " in normal weight + the name in bold, each taking
                // only its own width.
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "Welcome ",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Normal,
                        color = HeaderAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        user.firstName,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = HeaderAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The avatar comes last in the row and is not weighted, so it always keeps its 48dp at
            // the right edge.
            Avatar(user, onAvatarClick)
        }
    }
}

/** A white circular avatar: the profile picture when there is one, otherwise
 *  the initials in navy. */
@Composable
private fun Avatar(user: User, onClick: () -> Unit) {
    // A corner radius of 50 percent on a square 48dp card makes it a circle.
    val shape = RoundedCornerShape(50)
    Card(
        onClick = onClick,
        Modifier.size(48.dp),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The URL is copied into a local value so that the null check smart-casts it for
            // AsyncImage.
            val avatarUrl = user.avatarUrl
            if (avatarUrl != null) {
                // ContentScale.Crop fills the whole circle and trims overflow, so images that
                // aren't square are not letterboxed.
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "Your profile picture",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    user.initials,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF0B2E6B),
                )
            }
        }
    }
}

/** A small tappable feature tile: emoji badge, title and a one-line caption. */
@Composable
private fun FeatureCard(
    emoji: String,
    title: String,
    caption: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is the clickable Card overload. The border uses the same 16dp rounded shape as the
    // card, so the outline follows its corners.
    Card(
        onClick,
        modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The badge tints the theme primary colour at 10 percent alpha, giving a light square
            // behind the emoji.
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) { Text(emoji, style = MaterialTheme.typography.titleMedium) }
            Spacer(Modifier.height(8.dp))
            Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center)
            // The caption is limited to one line. In the 140dp Offline tile, a long count string
            // ellipsizes instead of growing the tile's height.
            Text(
                caption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Score bands: >=80 green, <50 red, the rest blue. */
private fun bandColor(average: Int): Color = when {
    // The branches are checked from the top. Exactly 80 falls in the top band, and exactly 50
    // falls through to the else band along with everything from 50 to 79.
    average >= 80 -> Color(0xFF2E7D32)
    average < 50 -> Color(0xFFB3261E)
    else -> Color(0xFF1E4FA3)
}

/**
 * Turns the raw attempt list into at most four per-lesson summary rows inside DashboardCard. For
 * example, two attempts on one lesson at 70 and 85 give an average of 77.5, which roundToInt makes
 * 78. The best is 85, the row reads "2 tries · best 85%", and tapping it opens the 85 attempt.
 * Attempts with total 0, or with a null or blank lesson title, are dropped before grouping, so the
 * forced unwraps on lessonTitle cannot meet null. Equal percentages resolve to the first attempt
 * in list order. Equal averages keep their first-seen lesson order, because sortedByDescending is
 * stable.
 */
@Composable
private fun ScoresCard(
    attempts: List<Attempt>,
    onOpenAttempt: (Attempt) -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Graded attempts with a lesson title only, grouped by lesson title;
    // the four best averages are shown.
    val rows = attempts.filter { it.total > 0 && !it.lessonTitle.isNullOrBlank() }
        .groupBy { it.lessonTitle!! }
        .map { (_, group) ->
            LessonScore(
                lessonTitle = group.first().lessonTitle!!,
                subjectName = group.first().subjectName,
                attemptsCount = group.size,
                average = group.map { it.percentage }.average().roundToInt(),
                best = group.maxBy { it.percentage }.percentage,
                bestAttempt = group.maxByOrNull { it.percentage }!!,
            )
        }
        .sortedByDescending { it.average }
        .take(4)
    // The card's View All link goes to onViewAll. The rows below are the only other tappable parts
    // of the card.
    DashboardCard("📋", "Your scores", "How you're averaging on the reviewers you've taken, lesson by lesson.", onViewAll, modifier) {
        if (rows.isEmpty()) {
            Text("You haven't taken a reviewer yet. Open one and your averages will build up here.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Each row is clickable across its full width. The click opens the group's best
            // attempt, not the most recent one.
            rows.forEach { row ->
                Column(
                    Modifier.fillMaxWidth().clickable { onOpenAttempt(row.bestAttempt) }.padding(vertical = 4.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // weight with fill=false lets the title take only its own width, capped at
                        // the remaining space, so the percentage on the right is never squeezed
                        // out.
                        Text(
                            row.lessonTitle,
                            Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("${row.average}%", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(Modifier.height(3.dp))
                    // The average is mapped onto the 0–1 range the indicator expects, so 78
                    // becomes 0.78. bandColor then picks the fill colour from the same average.
                    LinearProgressIndicator(
                        progress = { row.average / 100f },
                        color = bandColor(row.average),
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50)),
                    )
                    Spacer(Modifier.height(3.dp))
                    // listOfNotNull drops a null subject name. With no subject, the line reads "2
                    // tries · best 85%", and one attempt reads "1 try".
                    val breakdown = listOfNotNull(
                        row.subjectName,
                        "${row.attemptsCount} ${if (row.attemptsCount == 1) "try" else "tries"}",
                        "best ${row.best}%",
                    ).joinToString(" · ")
                    Text(
                        breakdown,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Up to four pinned lessons: icon, title (private ones marked with a lock),
 *  a tappable subject name and the reviewer/PPT counts. */
@Composable
private fun PinnedLessonsCard(
    lessons: List<Lesson>,
    onOpenLesson: (Lesson) -> Unit,
    onOpenSubject: (Subject) -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first four lessons in the given order are shown, whatever the length of the list.
    // View All leads to the full set through onViewAll.
    DashboardCard("📌", "Pinned Lessons", "Lessons anyone has pinned, for the group to see.", onViewAll, modifier) {
        if (lessons.isEmpty()) {
            Text("Nothing pinned yet. Pin a lesson from its card to have it show up here.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            lessons.take(4).forEach { lesson ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenLesson(lesson) }.padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When the lesson has no icon text of its own, a book emoji is passed as the
                    // fallback next to the lesson's icon URL.
                    AppIcon(lesson.iconUrl, lesson.icon ?: "📘", Modifier.padding(end = 10.dp), size = 36.dp)
                    Column(Modifier.weight(1f)) {
                        // Private lessons get a lock appended to the title. Since the title
                        // ellipsizes at one line, a long private title can lose the lock.
                        Text(
                            if (lesson.isPrivate) "${lesson.title} 🔒" else lesson.title,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A null or blank subject name skips this line entirely, so the card shows
                        // no empty gap for it.
                        lesson.subjectName?.takeIf { it.isNotBlank() }?.let { subjectName ->
                            // Tapping the subject name opens that subject, but
                            // only when the lesson knows the subject's id.
                            Text(
                                subjectName,
                                Modifier.clickable(enabled = lesson.subjectId != null) {
                                    // The click is disabled while subjectId is null, so the id
                                    // passed on is always the lesson's own subjectId. Only the id
                                    // and the name come from the lesson (it carries no subject icons).
                                    onOpenSubject(
                                        Subject(
                                            id = lesson.subjectId ?: 0,
                                            name = subjectName,
                                            description = null,
                                            icon = null,
                                            iconUrl = null,
                                        )
                                    )
                                },
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = colorFor(subjectName),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // Each count is included only when it is not null, and it is pluralised on
                        // anything other than 1. For example, 1 and 3 give "1 reviewer · 3 PPTs",
                        // and 0 gives "0 reviewers".
                        val meta = listOfNotNull(
                            lesson.reviewerCount?.let { "$it reviewer${if (it == 1) "" else "s"}" },
                            lesson.slideDeckCount?.let { "$it PPT${if (it == 1) "" else "s"}" },
                        ).joinToString(" · ")
                        // When both counts are null the joined string is empty, and the line is
                        // left out.
                        if (meta.isNotEmpty()) {
                            Text(
                                meta,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Shared shell for the two scores/pinned cards: white, emoji + title, blurb,
 *  a "View All" link, then whatever the caller lays out under it. */
@Composable
private fun DashboardCard(
    emoji: String,
    title: String,
    subtitle: String,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This Card has no onClick, so the shell itself does not respond to taps. Only the View All
    // button and any clickable content inside it do.
    Card(
        modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(emoji, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.width(6.dp))
                // weight(1f) so a long title truncates instead of pushing
                // "View All" off the card.
                Text(
                    title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The tight content padding keeps the button about as compact as the title line
                // next to it.
                TextButton(onViewAll, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    Text("View All", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                }
            }
            // The blurb is limited to one line. A long blurb ellipsizes so it cannot push the
            // caller's content further down.
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(bottom = 6.dp))
            // The content runs in ColumnScope, below the header and blurb, and inherits the 12dp
            // inner padding.
            content()
        }
    }
}
