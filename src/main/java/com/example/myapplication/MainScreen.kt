/*
 * Builds the main screen as a composable lambda over MainActivity: a padded column with the USB
 * status text, the IDm text and three buttons. The status is copied into local Compose state,
 * seeded from the wrapper's StateFlow and handed to an effect that starts once. The IDm text lives
 * only in this composition's state, and the read and send handlers share that same state holder.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

fun MainScreen(activity: MainActivity): @Composable () -> Unit = {
    val usbStatus = remember { mutableStateOf(activity.usbManagerWrapper.usbStatusFlow.value) }
    val idmState = remember { mutableStateOf("未読込") }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(Unit, UsbStatusCollector(activity, usbStatus))

    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = "USB状態: ${usbStatus.value}")
        Text(text = "IDm: ${idmState.value}")
        Button(onClick = SearchPasoriOnClick(activity), content = ComposableSingletons.searchPasoriLabel)
        Button(onClick = ReadIdmOnClick(coroutineScope, activity, context, idmState), content = ComposableSingletons.readIdmLabel)
        Button(onClick = SendIdmOnClick(activity, context, idmState), content = ComposableSingletons.sendIdmLabel)
    }
}
