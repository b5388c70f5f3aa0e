/*
 * Shows the settings page for the model's library. Every edit builds a copy of the settings and
 * passes it to m.change instead of changing the settings in place. Auto-lock can be cycled through
 * lockTimes or chosen from a dialog, which the local picking flag keeps open. The default vault
 * cycles through null and then each vault id, and log-place and auto-sync cards follow.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing

@Composable
internal fun SettingsScreen(m: AppModel) {
    // Reading the revision makes this screen recompose when the library changes.
    m.revision
    // The lambdas below copy from this snapshot, so each edit relies on recomposition after
    // m.change to supply the updated settings.
    val settings = m.library.settings
    var picking by remember { mutableStateOf(false) }
    EncPage("Settings", null, icon = LpIcons.Gear, onBack = { m.back() }) {
        Card {
            // When cycling, indexOf gives -1 for a value not in lockTimes, so (-1 + 1) % size
            // picks the first entry, and the last entry wraps back to index 0.
            SettingRow("Auto-lock", settings.lockAfter, isDesktop = m.platform.isDesktop,
                onCycle = {
                    val next = lockTimes.map { it.first }
                    val i = next.indexOf(settings.lockAfter)
                    m.change(settings.copy(lockAfter = next[(i + 1) % next.size]))
                },
                onPick = { picking = true },
                onToggle = { m.change(settings.copy(doubleTap = it)) })
            // This row shows only with two or more vaults. With vaults a and b, cycling goes null,
            // a, b, null, where null means no default.
            if (m.library.vaults.size > 1) {
                Rule()
                SettingRow("Default vault", settings.defaultVault != null, icon = LpIcons.Vault,
                    onCycle = {
                        val ids = listOf(null) + m.library.vaults.map { it.id }
                        val i = ids.indexOf(settings.defaultVault)
                        m.change(settings.copy(defaultVault = ids[(i + 1) % ids.size]))
                    })
            }
            Rule()
            SettingRow("Vaults", m.library.vaults.size, icon = LpIcons.VaultClosed)
        }

        val logs = m.platform.logPlace
        // Some platforms give no log place, and then this card is left out.
        if (logs != null) Card { LogPlace(logs, m) }

        Card { AutoSync() }
    }

    // All three ways out of the dialog clear picking: dismissing it, pressing Close and choosing
    // an entry.
    if (picking) {
        LpDialog(
            "Lock after",
            { picking = false },
            {
                PillButton("Close", LpIcons.X, { picking = false }, style = PillStyle.OUTLINED)
            },
            false,
            LpIcons.Clock,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                lockTimes.forEach { (s, name) ->
                    val current = s == settings.lockAfter
                    // The current choice gets a check in green.
                    Line(
                        if (current) LpIcons.Check else LpIcons.Clock,
                        if (current) Lp.Green else Lp.Cyan,
                        name,
                        onClick = {
                            picking = false
                            m.change(settings.copy(lockAfter = s))
                        },
                    )
                }
            }
        }
    }
}
