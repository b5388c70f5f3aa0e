/*
 * Builds the form for a new vault from states the caller holds, so typed values live outside this
 * class. The keeper switch appears only when there is true and writes keepState, while the
 * password fields and the create path follow the kept flag passed in. Pressing the button sends
 * the current state values to the model, which makes the vault and reports failure through
 * model.error.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libreencrypt.ui.Screen.NewVault

/** What a new vault asks: a name, and either nothing else or a password. */
internal class NewVaultForm(
    private val there: Boolean,
    private val kept: Boolean,
    private val model: AppModel,
    private val vault: NewVault,
    private val nameState: MutableState<String>,
    private val keepState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val againState: MutableState<String>,
    private val fingerState: MutableState<Boolean>,
) {

    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
            LpField(
                "", value = nameState.value, set = { nameState.value = it }, label = "Name",
                icon = LpIcons.folder,
            )

            // Only writes keepState; what the form shows next depends on the kept value the caller
            // passes.
            if (there) {
                KeeperSwitch(
                    label = "LibreVault makes and keeps the password",
                    value = keepState.value, set = { keepState.value = it },
                )
            }

            // With kept true no password is asked, since the vault's password is made and kept for
            // the user.
            if (!kept) {
                LpField(
                    "", value = passwordState.value, set = { passwordState.value = it },
                    label = "Password", icon = LpIcons.key, password = true,
                )
                LpField(
                    "", value = againState.value, set = { againState.value = it },
                    label = "Password again", icon = LpIcons.key, password = true,
                )
                Say("Lose this password and the files are gone")
            }

            FingerSwitch(model, value = fingerState.value, set = { fingerState.value = it })

            // Errors from an earlier try are shown above the button.
            model.error?.let { Say(it) }

            // For example, name "Work" with kept false, password "x" and the second field empty
            // leaves the button off; with kept true a non-blank name alone is enough.
            val enough = nameState.value.isNotBlank()
                    && (kept || (passwordState.value.isNotEmpty() && againState.value.isNotEmpty()))
            ButtonRow(
                listOf(
                    spinning(
                        Btn(
                            label = "Make the vault",
                            icon = LpIcons.check,
                            style = PillStyle.POSITIVE,
                            enabled = enough,
                            onClick = { createVault(kept, model, vault, nameState, fingerState, passwordState, againState) },
                        ),
                        model,
                        "Making…",
                    )
                )
            )
    }

    private fun createVault(
        kept: Boolean,
        model: AppModel,
        vault: NewVault,
        nameState: MutableState<String>,
        fingerState: MutableState<Boolean>,
        passwordState: MutableState<String>,
        againState: MutableState<String>,
    ) {
        // Only the plain path passes both password entries on; the kept path sends just account,
        // parent, name and the finger choice.
        when {
            kept -> model.createKept(vault.account, vault.parent, nameState.value, fingerState.value)
            else -> model.create(
                vault.account, vault.parent, nameState.value,
                passwordState.value, againState.value, fingerState.value,
            )
        }
    }
}

/** The new-vault card: the form over the page's values. */
@Composable
internal fun ColumnScope.NewVaultCard(
    keeperHeld: Boolean, kept: Boolean, model: AppModel, screen: NewVault,
    name: String, onNameChange: (String) -> Unit, keep: Boolean, onKeepChange: (Boolean) -> Unit,
    password: String, onPasswordChange: (String) -> Unit, again: String, onAgainChange: (String) -> Unit,
    finger: Boolean, onFingerChange: (Boolean) -> Unit,
) = NewVaultForm(keeperHeld, kept, model, screen, held(name, onNameChange), held(keep, onKeepChange),
    held(password, onPasswordChange), held(again, onAgainChange), held(finger, onFingerChange)).invoke(this)
