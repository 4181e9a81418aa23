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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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

// The question types TakeScreen can answer, keyed as the server names them.
private val QuestionTypes = listOf(
    "multiple_choice" to "Multiple choice",
    "true_false" to "True or false",
    "word_bank" to "Word bank",
    "enumeration" to "Enumeration",
    "essay" to "Essay",
    "problem_solving" to "Problem solving",
    "drawing" to "Drawing",
)

/**
 * Form for generating a reviewer, built like SlideDeckFormScreen: materials, question counts per
 * type within the total the limits allow, grade level, and the switches the limits permit.
 */
@Composable
fun ReviewerFormScreen(
    files: List<UploadedFileSummary>,
    limits: GenerationLimits?,
    loading: Boolean,
    onSubmit: (List<Int>, Map<String, Int>, Int, Boolean, Boolean) -> Unit,
) {
    var selectedFiles by remember { mutableStateOf<Set<Int>>(emptySet()) }
    val maxTotal = limits?.maxQuestions?.takeIf { it > 0 } ?: 100
    val minTotal = (limits?.minQuestions ?: 1).coerceAtLeast(1)
    var counts by remember { mutableStateOf(mapOf("multiple_choice" to 10.coerceAtMost(maxTotal))) }
    val total = counts.values.sum()
    var gradeLevel by remember { mutableStateOf(5) }
    var autoGenerate by remember { mutableStateOf(false) }
    var comprehensive by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("New reviewer", style = MaterialTheme.typography.titleMedium)
        if (limits != null) {
            Spacer(Modifier.height(4.dp))
            val remaining = limits.dailyRemaining
            Text(
                if (remaining != null) "$remaining generation${if (remaining == 1) "" else "s"} left today"
                else "Unlimited generations",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Materials")
        if (files.isEmpty()) {
            Text(
                "No materials uploaded yet — the reviewer can still be built from the lesson's notes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        files.forEach { file ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = file.id in selectedFiles,
                    onCheckedChange = { selectedFiles = if (it) selectedFiles + file.id else selectedFiles - file.id },
                )
                Text(file.title, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Questions ($total of at most $maxTotal)")
        QuestionTypes.forEach { (key, label) ->
            val count = counts[key] ?: 0
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                IconButton({ counts = counts + (key to count - 1) }, enabled = count > 0) {
                    Icon(Icons.Filled.Remove, "Fewer $label")
                }
                Text("$count", style = MaterialTheme.typography.titleMedium)
                IconButton({ counts = counts + (key to count + 1) }, enabled = total < maxTotal) {
                    Icon(Icons.Filled.Add, "More $label")
                }
            }
        }
        if (limits != null) {
            Text(
                "Between $minTotal and $maxTotal questions in all.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Grade level")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            (1..6).forEach { grade ->
                FilterChipLike(grade.toString(), gradeLevel == grade) { gradeLevel = grade }
                Spacer(Modifier.width(8.dp))
            }
        }

        if (limits?.canAutoGenerate == true) SwitchRow("Auto-generate", autoGenerate) { autoGenerate = it }
        if (limits?.canUseComprehensive == true) SwitchRow("Comprehensive", comprehensive) { comprehensive = it }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                onSubmit(selectedFiles.toList(), counts.filterValues { it > 0 }, gradeLevel, autoGenerate, comprehensive)
            },
            enabled = !loading && total in minTotal..maxTotal,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (loading) CircularProgressIndicator(Modifier.padding(end = 8.dp))
            Text("Create reviewer")
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Spacer(Modifier.height(16.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
