/*
 * Builds a fresh core over the application context on every call, so no connection or state is
 * kept between requests.
 */
package org.zalvotix.login

import android.content.Context

/**
 * User side: get short-lived codes from ZalvoTix. `app` is the label
 * sent to the manager with each request.
 *
 * Thin wrapper over [LoginClientCore] with [AndroidManagerLine].
 */
object LoginClient {

    /** The servers available, or why not. */
    fun servers(ctx: Context, app: String): ServersOutcome = core(ctx).servers(app)

    /** Get a short-lived code for one server. */
    fun code(ctx: Context, app: String, serverId: String): CodeOutcome = core(ctx).code(app, serverId)

    /**
     * Returns an empty list whenever listing does not succeed, such as when there is no manager or
     * the answer is bad.
     */
    fun choices(ctx: Context, app: String): List<Choice> =
        (servers(ctx, app) as? ServersOutcome.Ok)?.choices.orEmpty()

    private fun core(ctx: Context): LoginClientCore =
        LoginClientCore(AndroidManagerLine(ctx.applicationContext))
}
