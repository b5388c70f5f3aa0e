/*
 * Lists the saved vaults under a title, one line each, and marks which vaults have a session in
 * the model.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libreencrypt.app.SavedVault

/** The saved vaults; a vault with an open session gets a lock button. */
@Composable
fun VaultsCard(rows: List<SavedVault>, model: AppModel) {
    CardTitle(LpIcons.folder, "Your vaults")
    rows.forEach { w ->
        val open = model.sessions[w.id] != null
        // A row is open when model.sessions has an entry for its id; it then gets a green unlock
        // icon, the word Open and a mini Lock pill that calls model.lock. Other rows show a cyan
        // lock and whereWords text, and tapping any row calls model.openRow.
        Line(
            if (open) LpIcons.unlock else LpIcons.lock,
            if (open) Lp.green else Lp.cyan, w.name,
            if (open) "Open" else whereWords(model, w),
            { model.openRow(w) },
            if (open) ({ PillButton("Lock", LpIcons.lock, { model.lock(w.id) }, style = PillStyle.OUTLINED, mini = true) }) else null,
        )
    }
}
