package org.zalvotix.libreencrypt.app

import java.io.IOException

/**
 * Thrown when none of an app's addresses let the new login in.
 */
class TurnedAway(val app: String) :
    IOException("$app only lets apps in at home or over your server's VPN. Connect to one, then try again")
