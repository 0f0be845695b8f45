package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Hold composables with no capture to avoid allocations.
 * Composable singletons are needed to prevent recomposition from creating a new lambda instance
 * for every recomposition, which can cause unnecessary recompositions of children.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver lets each label be passed directly as Row-based content, such as a
     * Material3 Button's content slot.
     */
    val searchPasoriLabel: @Composable RowScope.() -> Unit = {
        Text(text = "PaSoRiデバイス検索と許可")
    }

    val readIdmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "IDmを読み取る")
    }

    val sendIdmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "送信")
    }
}
