/*
 * Renders one card line whose text names place and whose tap asks model.platform to show the log.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

// The Advanced card: where the log is kept, and a line that opens its folder.
internal class AdvancedSection(
    private val place: String,
    private val model: AppModel,
) {
    @Composable fun ColumnScope.Content() {
        CardTitle(LpIcons.code, "Advanced")
        // The tap handler is remembered on model only; place appears just in the text, so it needs
        // no key.
        Line(LpIcons.folder, Lp.cyan, "If the app stops by itself",
            "Its log is in $place. Tap to open the folder.",
            go = remember(model) { { model.platform.showLog() } })
    }
}
