package org.zalvotix.libreencrypt.ui

// The screen-level phases of the sign-in / vault flow.
sealed class AppLook {
    // Nothing entered yet: the first-run screen.
    object SignInNeeded : AppLook()

    // The account is being looked up; no card is shown.
    object Looking : AppLook()

    // The lookup failed; [words] describes why.
    class Failed(val words: String) : AppLook()

    // The account was found together with its vaults.
    class Found(val account: String, val vaults: List<String>) : AppLook()

    // Waiting for approval at [url].
    class Approving(val url: String) : AppLook()
}
