/*
 * Lays out the sign-in card in a column. The address field always comes first, and model.byHand
 * chooses between a single Continue step and a by-hand form with name and password fields. The
 * caller owns the text in the three MutableState holders, so it survives switching between modes.
 * model.byHand is switched on by the outlined button and off again by any address edit. Each click
 * handler reads the states when pressed, so the remembered lambdas send the current text.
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

/** The sign-in card body: address, then either a continue button with a "type a password instead" escape, or the user+password fields and a sign in button. */
internal class SignInCardContent(
    private val model: AppModel,
    private val aim: Aim,
    private val addressState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passwordState: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        val address = addressState.value
        // Every address keystroke stores the text and also drops back to the Continue flow. The
        // by-hand form then stays hidden until the escape button is pressed again, while the name
        // and password states keep what was typed.
        val onAddressChange: (String) -> Unit = remember(model) {
            { address ->
                addressState.value = address
                
                // editing the address leaves the by-hand mode
                model.byHand = false
            }
        }
        
        LpField(
            label = "",
            value = address,
            onValueChange = onAddressChange,
            placeholder = "Server address",
            icon = LpIcons.globe
        )
        
        // Only in by-hand mode do the name and password fields appear, above any error and the
        // buttons.
        if (model.byHand) {
            val user = userState.value
            val onUserChange: (String) -> Unit = remember { { user -> userState.value = user } }
            
            LpField(
                label = "",
                value = user,
                onValueChange = onUserChange,
                placeholder = "Name",
                icon = LpIcons.user
            )
            
            val password = passwordState.value
            val onPasswordChange: (String) -> Unit = remember { { password -> passwordState.value = password } }
            
            LpField(
                label = "",
                value = password,
                onValueChange = onPasswordChange,
                secret = true,
                placeholder = "Password or app password",
                icon = LpIcons.key
            )
        }
        
        // The model's error shows in both modes, between the fields and the buttons.
        model.error?.let { Say(it) }
        
        if (model.byHand) {
            // Address and name are checked with isNotBlank but the password with isNotEmpty. So a
            // password of two spaces enables Sign in, while a name of two spaces does not.
            ButtonRow(listOf(Btn(
                label = "Sign in",
                icon = LpIcons.check,
                style = PillStyle.POSITIVE,
                enabled = addressState.value.isNotBlank()
                        && userState.value.isNotBlank()
                        && passwordState.value.isNotEmpty(),
                onClick = remember(model, aim) {
                    { model.signInByHand(aim, addressState.value, userState.value, passwordState.value) }
                }
            ).spinning(model, "Signing in…")))
        } else {
            // Continue needs only a non-blank address, which it passes with the aim to startSignIn
            // when clicked.
            ButtonRow(listOf(Btn(
                label = "Continue",
                icon = LpIcons.arrowRight,
                style = PillStyle.POSITIVE,
                enabled = addressState.value.isNotBlank(),
                onClick = remember(model, aim) { { model.startSignIn(aim, addressState.value) } }
            ).spinning(model, "Looking…")))
            
            // This sets byHand to true. On recomposition the name and password fields appear and
            // Sign in replaces Continue and this button.
            ButtonRow(listOf(Btn(
                label = "Type a password instead",
                icon = LpIcons.key,
                style = PillStyle.OUTLINED,
                onClick = remember(model) { { model.byHand = true } }
            )))
        }
    }
}
