/*
 * Forwards the aim and portal server straight to continueWith, adding nothing.
 */
package org.zalvotix.libreencrypt.ui

fun AppModel.continueWithLater(
    aim: Aim,
    server: PortalServer,
) {
    continueWith(aim, server)
}
