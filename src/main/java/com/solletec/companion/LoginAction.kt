/*
 * Passes the entered email and password to the view model's login, unchanged.
 */
package com.solletec.companion

internal class LoginAction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) {
        viewModel.login(email, password)
    }
}
