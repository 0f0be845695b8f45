/*
 * Wraps content in a light Material 3 theme whose primary and secondary colors come from the
 * purple_500 and teal_200 color resources.
 */
package com.example.myapplication.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.example.myapplication.R

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = colorResource(R.color.purple_500), secondary = colorResource(R.color.teal_200)),
        content = content,
    )
}
