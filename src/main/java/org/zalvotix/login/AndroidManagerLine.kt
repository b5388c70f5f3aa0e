/*
 * Connects the login code to the manager app's content provider. managerIsReal() confirms that the
 * provider behind the authority is exported and signed as the table's manager row. call() sends a
 * method, an argument and string extras to the provider and unpacks its reply.
 */
package org.zalvotix.login

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Bundle

// The manager line is a ContentProvider on the ZalvoTix app, reached with ctx.contentResolver.call().
// managerIsReal() checks with CallerCheck that the provider really belongs to the manager.
class AndroidManagerLine(private val ctx: Context, private val table: AppTable = KnownApps.table) : ManagerLine {

    private val uri: Uri = Uri.parse("content://org.zalvotix.app.login")

    override fun managerIsReal(): Boolean {
        return try {
            // A null from resolveContentProvider means no app declares this authority, which
            // counts as not real; any exception in the lookup also gives false.
            val info = ctx.packageManager.resolveContentProvider("org.zalvotix.app.login", 0) ?: return false
            // exported, and owned by the real manager package with a matching signature
            info.exported && CallerCheck.isManager(info.packageName, AndroidPackageSource(ctx), table)
        } catch (e: Exception) { false }
    }

    override fun call(method: String, arg: String?, extras: Map<String, String>): ManagerLine.Reply? {
        val b = Bundle()
        for ((k, v) in extras) b.putString(k, v)
        // provider absent or the call failed: no reply
        val out = (try {
            // A missing provider and a thrown exception both end as a null reply, so callers
            // cannot tell the two apart.
            ctx.contentResolver.call(uri, method, arg, b)
        } catch (e: Exception) { null }) ?: return null
        // the approval step comes back as a PendingIntent under "approve"
        val send = try {
            @Suppress("DEPRECATION")
            val pi = out.getParcelable<PendingIntent>("approve")
            pi?.intentSender
        } catch (_: Exception) { null }
        // A missing "v" reads as 0 and a missing "json" as a null string; send stays null when no
        // PendingIntent came back.
        return ManagerLine.Reply(out.getString("json"), out.getInt("v", 0), send)
    }
}
