/*
 * Passes the entered name, unchecked, to the view model's updateProfileName.
 */
package com.solletec.companion

internal class UpdateProfileNameAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateProfileName(name)
    }
}
