package com.solrivia.app.ui.common

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A one-line text field for the setup and settings forms. The D-pad moves focus in and out of
 * it, and the focused field's outline takes the focus colour so it stands out from its
 * neighbours. [isPassword] hides the text and asks for a password keyboard; [label] names the
 * field above its text, [placeholder] shows only while it is empty.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    placeholder: String? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val ring = tvFocusRingColor(scheme.surface)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        // A blank label draws no label slot at all.
        label = if (label.isNotEmpty()) { { Text(label) } } else null,
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ring,
            focusedLabelColor = ring,
            unfocusedBorderColor = scheme.onSurfaceVariant.copy(alpha = 0.6f),
            unfocusedLabelColor = scheme.onSurfaceVariant,
            cursorColor = scheme.primary,
        ),
    )
}
