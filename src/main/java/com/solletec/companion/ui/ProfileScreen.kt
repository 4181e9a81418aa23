package com.solletec.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solletec.companion.net.User

/** The signed-in user's profile: picture, name, password and sign-out. */
@Composable
fun ProfileScreen(
    user: User,
    loading: Boolean,
    onSaveName: (String) -> Unit,
    onUpdateAvatar: () -> Unit,
    onRemoveAvatar: () -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onSignOut: () -> Unit,
) {
    val name = rememberSaveable(user.name) { mutableStateOf(user.name) }
    val current = rememberSaveable { mutableStateOf("") }
    val new = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).clip(CircleShape).background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            val avatarUrl = user.avatarUrl
            if (avatarUrl != null) {
                AsyncImage(avatarUrl, "Your profile picture", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(user.initials, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color(0xFF0B2E6B))
            }
        }
        Text(user.email, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onUpdateAvatar, enabled = !loading) { Text("Change picture") }
            if (user.avatarUrl != null) {
                TextButton(onClick = onRemoveAvatar, enabled = !loading) { Text("Remove picture") }
            }
        }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(name.value, ProfileNameChange(name), Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        Button(
            onClick = ProfileNameSave(onSaveName, name),
            enabled = !loading && name.value.isNotBlank(),
            modifier = Modifier.align(Alignment.End).padding(top = 8.dp),
        ) { Text("Save") }
        Spacer(Modifier.height(24.dp))
        Text("Password", Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        PasswordField(current.value, CurrentPasswordChange(current), "Current password")
        PasswordField(new.value, NewPasswordChange(new), "New password")
        PasswordField(confirm.value, ConfirmPasswordChange(confirm), "Confirm new password")
        Button(
            onClick = PasswordChangeSubmit(onChangePassword, current, new, confirm),
            enabled = !loading && current.value.isNotEmpty() && new.value.isNotEmpty() && confirm.value.isNotEmpty(),
            modifier = Modifier.align(Alignment.End).padding(top = 8.dp),
        ) { Text("Change password") }
        Spacer(Modifier.height(24.dp))
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
            Text("Sign out", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
}
