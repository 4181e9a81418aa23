/*
 * Holds the small building blocks the screens share: full-screen loading and empty boxes, section
 * labels, list and grid cards, an image-or-emoji icon, a grid column count, per-name colours,
 * relative times, a filter chip and a dismissable error banner. ListCard and GridCard share
 * CardShape so their outline border and card clip match. The composables only draw and forward
 * clicks. The plain functions gridColumns, colorFor and relativeTime turn a width, a name or a
 * timestamp into a value the screens use.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // fillMaxSize makes the spinner sit in the middle of whatever space the caller gives.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The 24dp padding keeps long messages off the screen edges while the text stays centred.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Used for both the border and the card shape so the outline follows the rounded corners.
 */
private val CardShape = RoundedCornerShape(16.dp)

/** A white outlined row: title, optional subtitle, optional coloured badge at the end. */
@Composable
fun ListCard(title: String, subtitle: String?, badge: String?, badgeColor: Color, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, CardShape),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the free width so the badge stays at the end.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The badge is a pill: clip happens before background, RoundedCornerShape(50) rounds
            // by half the height, and the fill is badgeColor at 12% alpha behind text in full
            // badgeColor.
            if (badge != null) {
                Text(
                    badge,
                    Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50))
                        .background(badgeColor.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
                    color = badgeColor,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** The picture at [url] when there is one, otherwise the [emoji], in a rounded tinted box. */
@Composable
fun AppIcon(url: String?, emoji: String, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size / 4))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The emoji is sized at half the box: 40dp gives 20sp, 48dp gives 24sp.
            Text(emoji, fontSize = (size.value * 0.5f).sp)
        }
    }
}

@Composable
fun GridCard(title: String, iconUrl: String?, emoji: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick,
        modifier.border(1.dp, MaterialTheme.colorScheme.outline, CardShape),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppIcon(iconUrl, emoji, size = 48.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Grid columns for the screen width: 2 on phones, 3 from 600dp, 4 from 840dp. */
@Composable
fun gridColumns(): Int {
    // Example: a 700dp wide screen fails the first check, passes the second and returns 3.
    val width = LocalConfiguration.current.screenWidthDp
    return when {
        width >= 840 -> 4
        width >= 600 -> 3
        else -> 2
    }
}

private val Palette = listOf(
    Color(0xFF1E4FA3), Color(0xFF2E7D32), Color(0xFFB3261E),
    Color(0xFF6A1B9A), Color(0xFFC25E00), Color(0xFF00796B),
)

/** A stable colour for a name (same name, same colour); grey for null. */
fun colorFor(name: String?): Color =
    if (name == null) Color(0xFF757575) else Palette[Math.floorMod(name.hashCode(), Palette.size)]

/** "just now", "5 minutes ago", "3 hours ago", "2 days ago", else the date; null when unparsable. */
fun relativeTime(isoText: String?): String? {
    val time = try {
        // A null text returns null from inside the try, and any parse failure returns null as
        // well.
        OffsetDateTime.parse(isoText ?: return null)
    } catch (e: Exception) {
        return null
    }
    // A time in the future gives negative seconds, which lands in the "just now" branch.
    val seconds = Duration.between(time.toInstant(), Instant.now()).seconds
    fun ago(n: Long, unit: String) = "$n $unit${if (n == 1L) "" else "s"} ago"
    return when {
        seconds < 60 -> "just now"
        // Each unit is counted by integer division, so it rounds down: 119 seconds gives "1 minute
        // ago" and 5400 seconds gives "1 hour ago".
        seconds < 3600 -> ago(seconds / 60, "minute")
        seconds < 86400 -> ago(seconds / 3600, "hour")
        // Seven days or more falls to the else, which shows the calendar date in the device's time
        // zone, with month names in the default locale.
        seconds < 7 * 86400 -> ago(seconds / 86400, "day")
        else -> time.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, yyyy"))
    }
}

@Composable
fun FilterChipLike(label: String, selected: Boolean, onClick: () -> Unit) {
    // Gives the screens a single call for a chip with a plain text label.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) keeps the close button at the end however long the message is.
        Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}
