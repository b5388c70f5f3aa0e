/*
 * Models each screen as a subtype of a sealed class, so a when over Screen can cover every case,
 * and screens needing context carry it in their fields.
 */
package org.zalvotix.libreencrypt.ui

/**
 * The screen the user is on.
 */
sealed class Screen {
    object Home : Screen()
    data class Unlock(val vault: String) : Screen()
    data class Browse(val vault: String, val folder: String) : Screen()
    object Add : Screen()
    data class Where(val aim: Aim) : Screen()
    /**
     * address defaults to empty, so only an aim is required.
     */
    data class SignInPage(val aim: Aim, val address: String = "") : Screen()
    data class Places(val aim: Aim, val account: String?, val folder: String) : Screen()
    data class NewVault(val account: String?, val parent: String) : Screen()
    object SettingsPage : Screen()
    data class MoveTo(val vault: String, val from: String, val folder: String) : Screen()
}
