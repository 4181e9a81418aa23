/*
 * Collects a new lesson's title, an optional grade level and an optional term, and passes them to
 * onSubmit. saving and error come from the caller. Each chip row works as a single-choice toggle:
 * tapping the chosen chip clears it back to null. The title is trimmed on submit, and the Create
 * button waits for a non-blank title and no save in progress.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.AcademicGradeLevel
import com.solletec.companion.net.Term

/** New lesson: title, optional grade level and term (the current term preselected). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonFormScreen(
    subject: String,
    gradeLevels: List<AcademicGradeLevel>,
    terms: List<Term>,
    saving: Boolean,
    error: String?,
    onSubmit: (String, Int?, Int?) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    // Null means no grade level; it stays null until a chip is tapped.
    var gradeLevelId by remember { mutableStateOf<Int?>(null) }
    // Keyed on terms so the current term is preselected once the list arrives.
    var termId by remember(terms) { mutableStateOf(terms.firstOrNull { it.isCurrent }?.id) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("New lesson in $subject", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // With an empty list the section is hidden and its id stays null.
        if (gradeLevels.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            SectionLabel("Grade level")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                gradeLevels.forEach { level ->
                    FilterChipLike(level.name, gradeLevelId == level.id) {
                        // Tapping the selected chip clears it and tapping another replaces it;
                        // e.g. with id 3 chosen, tapping 3 gives null and tapping 4 gives 4.
                        gradeLevelId = if (gradeLevelId == level.id) null else level.id
                    }
                }
            }
        }
        if (terms.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            SectionLabel("Term")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same toggle as the grade levels, starting from the current term when one is
                // marked.
                terms.forEach { term ->
                    FilterChipLike(term.name, termId == term.id) { termId = if (termId == term.id) null else term.id }
                }
            }
        }
        // The error is shown above the button until the caller passes null.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(24.dp))
        // The trimmed title goes out, so "  Fractions " is sent as "Fractions"; isNotBlank keeps
        // an all-space title from enabling the button.
        Button(
            onClick = { onSubmit(title.trim(), gradeLevelId, termId) },
            enabled = !saving && title.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While saving, the spinner sits inside the button beside the label, and the button is
            // also disabled.
            if (saving) CircularProgressIndicator(Modifier.padding(end = 8.dp))
            Text("Create lesson")
        }
    }
}
