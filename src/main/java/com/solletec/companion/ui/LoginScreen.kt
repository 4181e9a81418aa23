/*
 * Shows the sign-in form and hands the entered e-mail and password to onLogin when Sign in is
 * tapped. Both fields are kept with rememberSaveable, so typed values survive configuration
 * changes such as rotation. The caller does the login itself and reports progress through loading.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign-in form; the e-mail is handed on trimmed, the password as typed. */
@Composable
fun LoginScreen(loading: Boolean, onLogin: (String, String) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // verticalScroll lets the centred form scroll when the screen is too short to hold it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("📘", style = MaterialTheme.typography.displayMedium)
        Text("Reviewer", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(24.dp))
        // One modifier for both fields and the button keeps their widths identical, with 420dp as
        // the upper bound.
        val fieldModifier = Modifier.fillMaxWidth().widthIn(max = 420.dp)
        // The Email keyboard type only changes the on-screen keyboard; it does not check the
        // address.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = fieldModifier,
        )
        Spacer(Modifier.height(8.dp))
        // PasswordVisualTransformation only masks what is drawn; the stored value stays the plain
        // text that onLogin receives.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = fieldModifier,
        )
        Spacer(Modifier.height(16.dp))
        // Only loading disables the button, so empty fields still reach onLogin; the e-mail is
        // trimmed, but the password is passed exactly as typed.
        Button(onClick = { onLogin(email.trim(), password) }, enabled = !loading, modifier = fieldModifier) {
            Text("Sign in")
        }
    }
}
