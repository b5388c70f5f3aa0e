/*
 * Lays out the unlock card for one saved vault: a password field, optional switches, and action
 * buttons. Which ones appear depends on the kept and there flags and on the vault's own fields.
 * kept chooses between the fingerprint switch (when false) and a direct Use fingerprint button
 * (when true). there gates the keep switch and the LibreVault fill actions. The password, keep and
 * finger values live in caller-owned MutableState holders, and the Unlock handler reads them at
 * click time before calling model.unlock.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libreencrypt.app.SavedVault

/** The unlock card body: the vault password, the keep it in LibreVault switch, the keeper fill and finger actions, and unlock as the main button. */
internal class UnlockCardContent(
    private val passwordState: MutableState<String>,
    private val kept: Boolean,
    private val model: AppModel,
    private val there: Boolean,
    private val vault: SavedVault,
    private val keepState: MutableState<Boolean>,
    private val fingerState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        val password = passwordState.value
        val onPasswordChange: (String) -> Unit = remember(passwordState) { { password -> passwordState.value = password } }
        
        LpField(
            label = "",
            value = password,
            onValueChange = onPasswordChange,
            secret = true,
            placeholder = "Vault password",
            icon = LpIcons.key
        )
        
        // The switch and the Use fingerprint button at the end never show together, since one
        // needs kept false and the other kept true.
        if (!kept) {
            val finger = fingerState.value
            val onFingerChange: (Boolean) -> Unit = remember { { on -> fingerState.value = on } }
            FingerSwitch(model, finger, onFingerChange)
        }
        
        // the keep switch only shows when the keeper is there and does not hold this vault yet
        val showKeep = there && !vault.inKeeper
        if (showKeep) {
            val keepOn = keepState.value
            val onKeepChange: (Boolean) -> Unit = remember(keepState) { { on -> keepState.value = on } }
            KeeperSwitch("Keep it in LibreVault", keepOn, onKeepChange)
        }
        
        model.error?.let { Say(it) }
        
        // showKeep is a plain Boolean captured by the lambda, so it is a remember key and the
        // handler is rebuilt when it changes. A keep value left on while the switch is hidden is
        // masked to false. For example, with there false and keepState true, unlock gets false.
        // fingerState is passed as it stands even when kept hides its switch.
        ButtonRow(listOf(Btn(
            label = "Unlock",
            icon = LpIcons.unlock,
            style = PillStyle.POSITIVE,
            enabled = passwordState.value.isNotEmpty(),
            onClick = remember(model, vault, passwordState, fingerState, showKeep, keepState) {
                { model.unlock(vault, passwordState.value, fingerState.value, showKeep && keepState.value) }
            }
        ).spinning(model, "Unlocking…")))
        
        // Both fill actions need the keeper to be there. The plain fill calls
        // fillFromKeeper(vault), and the picker passes true as a second argument.
        if (there) {
            ButtonRow(listOf(Btn(
                label = "Fill from LibreVault",
                icon = LpIcons.key,
                onClick = remember(model, vault) { { model.fillFromKeeper(vault) } }
            )))
            
            // the picker is offered when the keeper can pick and the offer is for this vault
            val canPick = model.keeper?.canPick == true
            // A null keeper makes canPick false, so the picker also needs model.offerPick to equal
            // this vault's id.
            if (canPick && model.offerPick == vault.id) {
                ButtonRow(listOf(Btn(
                    label = "Pick another item",
                    icon = LpIcons.search,
                    style = PillStyle.OUTLINED,
                    onClick = remember(model, vault) { { model.fillFromKeeper(vault, true) } }
                )))
            }
        }
        
        // With kept true, this button unlocks through unlockWithFinger without the typed password.
        if (kept) {
            ButtonRow(listOf(Btn(
                label = "Use fingerprint",
                icon = LpIcons.shield,
                onClick = remember(model, vault) { { model.unlockWithFinger(vault) } }
            )))
        }
    }
}

/** The unlock card: the content over the page's values. */
@Composable
internal fun ColumnScope.UnlockFields(
    model: AppModel, vault: SavedVault, password: String, onPasswordChange: (String) -> Unit,
    fingerOffered: Boolean, keeperHeld: Boolean, keep: Boolean, onKeepChange: (Boolean) -> Unit,
    finger: Boolean, onFingerChange: (Boolean) -> Unit,
) = UnlockCardContent(held(password, onPasswordChange), fingerOffered, model, keeperHeld, vault,
    held(keep, onKeepChange), held(finger, onFingerChange)).run { Content() }
