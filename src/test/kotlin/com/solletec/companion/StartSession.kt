/*
 * Drives MainActivity under Robolectric from lines on standard input, one command per line. Each
 * command is carried out through the Compose test rule or Robolectric shadows: taps, typing, back,
 * network changes, a file pick, the install permission, a restart or a screenshot. After launch
 * and after every command, settle waits for the screen to stop changing and show prints each text,
 * description and field value on it, then any activities the app started, then "--". The device
 * rule switches the network on and sets the window property before the compose rule runs. Because
 * restart replaces scenario, every command acts on whichever activity is current.
 */
package com.solletec.companion

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's session (not run by surefire): MainActivity under Robolectric, on the server
 * that `reviewer.server` names, driven by commands read from standard input, one a line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartSession {
    /**
     * Order 0 runs this rule's before ahead of the compose rule, so the network and the window
     * property are in place before any activity exists.
     */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            network(true)
            // windows as large as they ask to be, as on a device: a dialog that wraps its content
            // gets the whole display otherwise, and one with a text field then lays out for ever
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        }
    }

    /**
     * An empty compose rule sets no content of its own; it works on whatever activity scenario
     * launches.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * lateinit because it is only launched inside session, and restart reassigns it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun network(online: Boolean) = setNetwork(app, online)

    @Test
    fun session() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            // readLine gives null at the end of input, and a trimmed "quit" is also turned into
            // null, so either one ends the loop. Blank lines are skipped without settling or
            // printing.
            val line = input.readLine()?.takeIf { it.trim() != "quit" } ?: break
            if (line.isBlank()) continue
            println("> $line")
            // words splits on any run of whitespace, for commands whose arguments are separate
            // tokens (type, pick). rest keeps everything after the first space as typed, so "tap
            // Save draft" looks for the two-word text and "shot home" writes home.png.
            val words = line.trim().split(Regex("\\s+"))
            val rest = line.trim().substringAfter(' ', "")
            try {
                when (words[0]) {
                    "tap" -> tap(rest)
                    "type" -> type(words.drop(1))
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "offline" -> network(false)
                    "online" -> network(true)
                    "pick" -> pick(words.drop(1))
                    "allow-install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    "restart" -> restart()
                    "shot" -> Screenshots.save(Screenshots.screen(), "$rest.png")
                    else -> println("unknown command: ${words[0]}")
                }
            } catch (error: Throwable) {
                // A failing command prints only the first line of its message and the loop carries
                // on; settle and show still run afterwards.
                println("failed: ${error.message?.lineSequence()?.firstOrNull()}")
            }
            settle()
            show()
        }
    }

    /**
     * Text or content description, so a button labelled only by a description is tapped by that
     * name like any other.
     */
    private fun matching(text: String, substring: Boolean = false): SemanticsMatcher =
        hasText(text, substring) or hasContentDescription(text, substring)

    private fun tap(spec: String) {
        // "TEXT #N" taps the Nth of the nodes that show TEXT; a text that only contains TEXT
        // (a title behind a mark) is taken when none shows it exactly
        val (text, n) = Regex("(.+) #(\\d+)").matchEntire(spec)?.destructured?.let { (t, i) -> t to i.toInt() - 1 } ?: (spec to 0)
        // The exact pass comes first. The substring pass runs only when the exact pass found
        // nothing even after scrolling, through the continue below.
        for (substring in listOf(false, true)) {
            if (rule.onAllNodes(matching(text, substring)).fetchSemanticsNodes().isEmpty()) {
                // it may sit further down a lazy list: scroll each list to it
                val lists = rule.onAllNodes(hasScrollToNodeAction())
                // Each scrollable list is tried in turn. runCatching swallows the failure from a
                // list that does not hold the node, so the lists after it are still tried.
                for (i in 0 until lists.fetchSemanticsNodes().size) {
                    runCatching { lists[i].performScrollToNode(matching(text, substring)) }
                }
            }
            val nodes = rule.onAllNodes(matching(text, substring))
            val found = nodes.fetchSemanticsNodes()
            if (found.isEmpty()) continue
            val clickable = rule.onAllNodes(matching(text, substring) and hasClickAction())
            // This is reached only when no matching node takes clicks itself.
            if (clickable.fetchSemanticsNodes().isEmpty()) {
                // a label beside a checkbox or switch: the control on its line takes the tap
                val label = found[0].boundsInRoot
                // A toggleable control counts when its vertical centre falls within the label's
                // top-to-bottom range, and the one horizontally nearest the label wins. For a
                // label centred at x 100 with switches at x 350 and 380, the switch at 350 is
                // tapped.
                val control = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().filter { it.boundsInRoot.center.y in label.top..label.bottom }
                    .minByOrNull { kotlin.math.abs(it.boundsInRoot.center.x - label.center.x) }
                // Matching by semantics id reaches exactly that control. let {} turns the
                // interaction into Unit, so the value can be returned from tap.
                if (control != null) return rule.onNode(SemanticsMatcher("next to \"$text\"") { it.id == control.id }).performClick().let {}
            }
            // an open dialog covers the screen: what it shows is what a tap reaches
            val inDialog = rule.onAllNodes(matching(text, substring) and hasClickAction() and hasAnyAncestor(isDialog()))
            // The order of choice is: a clickable match inside a dialog when no index was given,
            // then the nth clickable match, then the nth match of any kind with the index clamped
            // to the last one. For example, "Save #5" with only two non-clickable matches taps the
            // second.
            val node = if (n == 0 && inDialog.fetchSemanticsNodes().isNotEmpty()) inDialog[0]
                else if (clickable.fetchSemanticsNodes().size > n) clickable[n] else nodes[minOf(n, found.size - 1)]
            // performScrollTo fails for a node outside any scrollable container; runCatching
            // ignores that so the click still happens.
            runCatching { node.performScrollTo() }
            node.performClick()
            return
        }
        println("nothing shows \"$text\"")
    }

    private fun type(words: List<String>) {
        // the longest leading words that label a text field are the label, the rest is the text
        for (n in words.size - 1 downTo 1) {
            val label = words.take(n).joinToString(" ")
            // hasText matches exactly here, against the field's text as exposed in semantics.
            val fields = rule.onAllNodes(hasSetTextAction() and hasText(label))
            if (fields.fetchSemanticsNodes().isNotEmpty()) {
                runCatching { fields[0].performScrollTo() }
                return fields[0].performTextReplacement(words.drop(n).joinToString(" "))
            }
        }
        println("no text field labelled \"${words.firstOrNull()}\"")
    }

    /**
     * The app closed and opened again on the same device: the activity finishes (its view model
     * with it) and a new one starts, while what the app stored, the network and the server stay.
     */
    private fun restart() {
        // The old activity is closed before the new one launches, so only one MainActivity is
        // alive at a time.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun pick(paths: List<String>) {
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // This takes the last activity started for a result and answers it as though the
            // picker returned the given files. Without one open, the command only prints a
            // message.
            val request = shadow.nextStartedActivityForResult ?: return@onActivity println("no picker is open")
            val uris = paths.map { Uri.fromFile(File(it).absoluteFile) }
            val data = Intent().apply {
                // The first file goes in data. With more than one file, ClipData carries all of
                // them: the first through the constructor and the rest appended in order. With no
                // paths, both data and the clip stay empty.
                data = uris.firstOrNull()
                if (uris.size > 1) {
                    clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
            }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        }
    }

    /** Lets the app work (network calls included) until its screen stops changing. */
    private fun settle() {
        var last = ""
        var same = 0
        // Polls every 100 ms, up to 60 times. It returns once four comparisons in a row find the
        // joined texts unchanged, which means five identical snapshots. A screen that keeps
        // changing simply ends the wait after the 60th round, without an error.
        repeat(60) {
            Thread.sleep(100)
            rule.waitForIdle()
            val now = texts().joinToString("\n")
            if (now == last) same++ else same = 0
            last = now
            if (same >= 4) return
        }
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        // Depth-first over the unmerged tree, so the texts inside a merged button are listed one
        // by one, in tree order. Editable text is wrapped in brackets to tell a field's contents
        // apart from labels.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.config.getOrNull(SemanticsProperties.Text)?.let { out += it.map { t -> t.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    private fun show() {
        texts().forEach(::println)
        while (true) {
            // nextStartedActivity removes each intent from the queue, so every started activity is
            // printed exactly once.
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("intent: action=${intent.action} type=${intent.type} data=${intent.data}")
        }
        println("--")
    }
}
