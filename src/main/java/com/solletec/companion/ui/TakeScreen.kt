/*
 * Renders a reviewer's questions as a scrolling answer form split into numbered parts by question
 * type. sectionsOf groups the questions, and both TakeScreen and orderedForDisplay flatten those
 * groups, so the on-screen order and numbering match the list orderedForDisplay returns. The
 * caller owns the answers map, keyed by question id: each card reads its text from that map and
 * reports edits through onAnswer. Submitting is enabled only once the map has one entry per
 * question. QuestionCard picks the input from the question's type string.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Question
import com.solletec.companion.net.ReviewerDetail

// Roman numerals up to 12.
// Beyond that falls back to plain Arabic.
private val NUMERALS = listOf(
    "I", "II", "III", "IV", "V", "VI",
    "VII", "VIII", "IX", "X", "XI", "XII",
)

private fun sectionsOf(questions: List<Question>): List<Section> =
    questions.groupBy { it.type }
        .entries
        .mapIndexed { index, (type, qs) ->
            Section(
                numeral = NUMERALS.getOrElse(index) { (index + 1).toString() },
                type = type,
                typeLabel = qs.first().typeLabel,
                instructions = qs.first().instructions,
                questions = qs,
            )
        }

/** The questions in the exact order [TakeScreen] lists them, section by
 *  section. */
fun orderedForDisplay(questions: List<Question>): List<Question> =
    sectionsOf(questions).flatMap { it.questions }

/**
 * One section per question type; the running question number continues
 * across sections.
 */
@Composable
fun TakeScreen(
    reviewer: ReviewerDetail,
    answers: Map<Int, String>,
    submitting: Boolean,
    onAnswer: (Int, String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sections are rebuilt on every recomposition, so any change to reviewer.questions regroups
    // and renumbers them.
    val sections = sectionsOf(reviewer.questions)
    // Running number continues across sections.
    var questionNumber = 0
    LazyColumn(
        // No horizontal padding on the list itself; only room below the
        // last item.
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        sections.forEach { section ->
            item(key = "section-${section.numeral}") {
                BookStrapText(
                    text = "Part ${section.numeral}. ${section.typeLabel}: ${section.instructions}",
                )
            }
            section.questions.forEach { question ->
                questionNumber += 1
                // Capture the current value for the item lambda, which runs
                // after the loop has moved on.
                val number = questionNumber
                // Question ids must be distinct within the reviewer, because LazyColumn rejects
                // duplicate item keys.
                item(key = "question-${question.id}") {
                    QuestionCard(
                        number = number,
                        question = question,
                        answer = answers[question.id].orEmpty(),
                        onAnswer = { onAnswer(question.id, it) },
                    )
                }
            }
        }
        // The button stays last in the list, after every section.
        item(key = "submit") {
            // Enabling counts map entries rather than checking each answer's text, so it assumes
            // answers holds only this reviewer's question ids.
            SubmitButton(
                reviewer = reviewer,
                onSubmit = onSubmit,
                submitting = submitting,
                enabled = answers.size == reviewer.questions.size,
            )
        }
    }
}

/**
 * One question as an outlined card: its running number, the question text
 * and optional diagram, and an input matching the question type. True/false
 * and multiple-choice questions render as radio rows; the other types take a
 * typed answer.
 */
@Composable
private fun QuestionCard(
    number: Int,
    question: Question,
    answer: String,
    onAnswer: (String) -> Unit,
) {
    // The border uses the same 16dp rounded shape as the card, so the outline follows its rounded
    // corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = RoundedCornerShape(16.dp),
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), content = {
            Row(verticalAlignment = Alignment.Top, content = {
                Text(
                    text = "$number.",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(end = 8.dp),
                )
                Column(modifier = Modifier.weight(1f), content = {
                    if (question.preformatted) {
                        PreformattedText(question.questionText)
                    } else {
                        Text(
                            text = question.questionText,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                })
            })
            if (!question.diagramSvg.isNullOrBlank()) {
                // The spacer is added only with a diagram, so questions without one keep no extra
                // gap.
                Spacer(modifier = Modifier.height(8.dp))
                SvgFigure(question.diagramSvg)
            }
            Spacer(modifier = Modifier.height(12.dp))

            when (question.type) {
                "true_false" -> {
                    // The stored answer is the literal "True" or "False", and a row shows as
                    // selected when the answer equals its label exactly.
                    listOf("True", "False").forEach { choice ->
                        ChoiceRow(
                            label = choice,
                            selected = answer == choice,
                            onSelect = { onAnswer(choice) },
                        )
                    }
                }
                "word_bank" -> {
                    // Word-bank answers are a single typed term; autocorrect is turned off so the
                    // keyboard does not change it.
                    OutlinedTextField(
                        value = answer,
                        onValueChange = onAnswer,
                        label = { Text("Type the matching term") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(autoCorrect = false,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                "multiple_choice" -> {
                    // The letter is only a prefix on the label: index 2 shows "c." but onAnswer
                    // receives the choice text itself. Choices with identical text would therefore
                    // both show as selected.
                    question.choices.forEachIndexed { index, choice ->
                        val letter = 'a' + index
                        ChoiceRow(
                            label = "$letter. $choice",
                            selected = answer == choice,
                            onSelect = { onAnswer(choice) },
                        )
                    }
                }
                "problem_solving", "essay", "enumeration", "drawing" -> {
                    // These longer-answer types share one multi-line field with at least four
                    // lines, and questionHint supplies the label for each question.
                    OutlinedTextField(
                        value = answer,
                        onValueChange = onAnswer,
                        label = { Text(questionHint(question)) },
                        minLines = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> {
                    // Any type string not matched above falls back to a single-line free-text
                    // field.
                    OutlinedTextField(
                        value = answer,
                        onValueChange = onAnswer,
                        label = { Text("Your answer") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            if (question.maxPoints > 1) {
                // Single-point questions show no points line; only questions worth more than 1
                // show one, e.g. "5 points".
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "${question.maxPoints} points",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        })
    }
}

/**
 * Renders one radio option as a full-width row.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the row's selectable modifier and the RadioButton call onSelect, so a tap on the label
    // or on the button records the same choice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = {
            RadioButton(selected = selected, onClick = onSelect)
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
            )},
    )
}
