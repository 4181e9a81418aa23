/*
 * Forwards a tapped subject to the view model's openSubject, passing the whole object.
 */
package com.solletec.companion

import com.solletec.companion.net.Subject

internal class OpenSubjectAction(
    private val viewModel: AppViewModel,
) : (Subject) -> Unit {
    override fun invoke(subject: Subject) {
        viewModel.openSubject(subject)
    }
}
