/*
 * Renders a scrollable form that gathers uploaded-file choices, a grade level, a slide count and,
 * when allowed, a comprehensive flag, then passes them to the caller's onCreate callback. All form
 * values live in remembered Compose state inside the composable, and each control writes straight
 * into its own state variable. Nothing is sent until the button is pressed. The caller owns the
 * creating flag, which disables the button and shows a spinner while a build is in progress.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.GenerationLimits
import com.solletec.companion.net.UploadedFileSummary

/**
 * Form for building a slide deck — materials, grade level, slide count, and the comprehensive
 * toggle when the limits allow it.
 */
@Composable
fun SlideDeckFormScreen(
    files: List<UploadedFileSummary>,
    limits: GenerationLimits?,
    creating: Boolean,
    onCreate: (fileIds: List<Int>, slideCount: Int, gradeLevel: Int, comprehensive: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set.plus keeps insertion order, so the ids reach onCreate in the order their boxes were
    // checked, and checking an id twice cannot duplicate it.
    var selectedFiles by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Computed only on first composition because remember has no key. For example, minSlides 5
    // gives 5, minSlides 1 gives 3, and null limits gives 3. Limits that arrive later do not reset
    // a count that is already shown.
    var slideCount by remember { mutableStateOf((limits?.minSlides ?: 3).coerceAtLeast(3)) }
    var gradeLevel by remember { mutableStateOf(5) }
    var comprehensive by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("New slides", style = MaterialTheme.typography.titleMedium)
        // With null limits there is no quota line, no range hint and no comprehensive switch.
        if (limits != null) {
            Spacer(Modifier.height(4.dp))
            val remaining = limits.dailyRemaining
            // A null dailyRemaining means no daily cap. Otherwise the noun is made plural, so 1
            // gives "1 generation left today" and 0 gives "0 generations left today".
            val label =
                if (remaining != null) "$remaining generation${if (remaining == 1) "" else "s"} left today"
                else "Unlimited generations"
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Materials")
        // With no files there are no checkboxes, so onCreate always receives an empty id list.
        if (files.isEmpty()) {
            Text(
                "No materials uploaded yet — slides can still be built from the lesson's notes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            files.forEach { file ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Read from the set on every recomposition. Assigning a new set in the
                    // callback is what triggers the redraw.
                    val checked = selectedFiles.contains(file.id)
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { isChecked ->
                            selectedFiles =
                                if (isChecked) selectedFiles + file.id else selectedFiles - file.id
                        },
                    )
                    Text(file.title, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Grade level")
        // Offers grades 1 to 6 only, and exactly one is selected at a time, starting at 5.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            (1..6).forEach { grade ->
                FilterChipLike(
                    label = grade.toString(),
                    selected = gradeLevel == grade,
                    onClick = { gradeLevel = grade },
                )
                Spacer(Modifier.width(8.dp))
            }
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("How many slides")
        // Non-numeric input is ignored and keeps the previous count.
        OutlinedTextField(
            value = slideCount.toString(),
            onValueChange = { slideCount = it.toIntOrNull() ?: return@OutlinedTextField },
            singleLine = true,
            modifier = Modifier.width(96.dp),
        )
        if (limits != null) {
            Text(
                "Between ${limits.minSlides} and ${limits.maxSlides}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Compared with true because the value is nullable. If the switch is never shown,
        // comprehensive stays false when it is submitted.
        if (limits?.canUseComprehensive == true) {
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Comprehensive engine",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Switch(checked = comprehensive, onCheckedChange = { comprehensive = it })
            }
        }

        Spacer(Modifier.height(24.dp))
        // Sends whatever the state holds at the moment of the click. The slide count is not
        // checked here against minSlides or maxSlides.
        Button(
            onClick = {
                onCreate(selectedFiles.toList(), slideCount, gradeLevel, comprehensive)
            },
            enabled = !creating,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (creating) {
                // The spinner sits beside the label inside the button row, so the button text
                // stays visible during creation.
                CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
            }
            Text("Build slides")
        }
    }
}
