package com.solletec.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.solletec.companion.net.Question
import com.solletec.companion.net.ReviewerDetail

/** A section heading across the page, on a navy strip. */
@Composable
fun BookStrapText(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
    )
}

/** Text kept exactly as typed: monospace, unwrapped, scrolling sideways. */
@Composable
fun PreformattedText(text: String) {
    Text(
        text,
        Modifier.horizontalScroll(rememberScrollState()),
        fontFamily = FontFamily.Monospace,
        softWrap = false,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/** An inline SVG diagram, drawn by a WebView that loads nothing else. */
@Composable
fun SvgFigure(svg: String) {
    AndroidView(
        factory = SvgWebViewFactory,
        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
        update = { it.loadDataWithBaseURL(null, svg, "image/svg+xml", "utf-8", null) },
    )
}

@Composable
fun SubmitButton(reviewer: ReviewerDetail, onSubmit: () -> Unit, submitting: Boolean, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Button(onClick = onSubmit, enabled = enabled && !submitting, modifier = Modifier.fillMaxWidth()) {
            if (submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Submit")
        }
        if (!enabled) {
            Text(
                "Answer all ${reviewer.questions.size} questions to submit.",
                Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The input hint for a typed-answer question. */
fun questionHint(question: Question): String = when (question.type) {
    "essay" -> "Write your answer"
    "problem_solving" -> "Show your solution"
    "enumeration" -> "List your answers, one per line"
    "drawing" -> "Describe your drawing"
    "word_bank" -> "Word from the bank"
    else -> "Your answer"
}
