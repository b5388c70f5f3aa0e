/*
 * Implements PasswordKeeper by asking a separate vault app to get, pick or save a password for a
 * vault and entry name. Each request is an explicit intent to that package, launched through the
 * front screen's Hands.askFor. There must be a screen in front, and the package must resolve and
 * carry the pinned signing certificate; otherwise the request fails at once without launching.
 * Reply extras are mapped to Kept values or readable reasons.
 */
package org.zalvotix.libreencrypt.android

import android.content.Context
import android.content.Intent

import org.zalvotix.libreencrypt.ui.Kept
import org.zalvotix.libreencrypt.ui.PasswordKeeper
import org.zalvotix.login.AndroidPackageSource

// The vault this asks, pinned by what it's signed with.
private const val VAULT = "org.zalvotix.vault"
private const val VAULT_CERT =
  "e9896eb581952265913bbc7e7f0473645da914267f61c74577a6529b1cfd4df1"

class LibreVaultKeeper(
  private val context: Context,
  /** The hands of the screen in front; resolved live, since they only
   *  exist while a screen is shown. */
  private val hands: () -> App.Hands?,
) : PasswordKeeper {

  /**
   * The operation, vault id and entry name travel as extras on one fixed action.
   */
  private fun screen(op: String, vaultId: String, name: String): Intent =
    Intent("org.zalvotix.vault.ENCRYPTED_VAULT").setPackage(VAULT)
      .putExtra("op", op).putExtra("vault", vaultId).putExtra("name", name)

  /** Is a LibreVault with the expected signing certificate installed to
   *  handle the screen we'd ask it to open? */
  override fun there(): Boolean =
    screen("get", "", "").resolveActivity(context.packageManager) != null &&
    AndroidPackageSource(context).certsOf(VAULT)
      .contains(VAULT_CERT)

  override fun get(vaultId: String, name: String, then: (Kept) -> Unit) =
    fetch("get", vaultId, name, then)

  override fun pick(vaultId: String, name: String, then: (Kept) -> Unit) =
    fetch("pick", vaultId, name, then)

  private fun fetch(op: String, vaultId: String, name: String, then: (Kept) -> Unit) {
    val request = screen(op, vaultId, name)
    ask(request) { ok, result ->
      val password = result?.getStringExtra("secret")
      // Never let the password linger in the intent it came back in.
      result?.removeExtra("secret")
      val why = result?.getStringExtra("why")
      // A successful reply with a non-empty password gives Password, and only an explicit "none"
      // gives None. Any other reason, including null when there was no reply at all, gives No with
      // words(why), which may itself be null.
      val kept = when {
        ok && !password.isNullOrEmpty() -> Kept.Password(password)
        why != "none" -> Kept.No(words(why))
        else -> Kept.None
      }
      then(kept)
    }
  }

  override fun save(vaultId: String, name: String, password: String,
                    then: (where: String?, why: String?) -> Unit) {
    // Only save sends the password out, in the "secret" extra.
    val request = screen("save", vaultId, name).putExtra("secret", password)
    ask(request) { ok, result ->
      if (ok) {
        // A missing or blank "where" is reported as "LibreVault".
        val where = result?.getStringExtra("where").orEmpty().ifBlank { "LibreVault" }
        then(where, null)
      } else {
        then(null, words(result?.getStringExtra("why")))
      }
    }
  }

  private fun ask(screen: Intent, then: (Boolean, Intent?) -> Unit) {
    // Hands are looked up live for each request, since a screen may have gone since the keeper was
    // made.
    val front = hands()
    // Check first, so we never launch something missing or impostor.
    if (front == null || !there()) { then(false, null); return }
    front.askFor(screen, then)
  }

  /**
   * Maps the vault app's reason codes to user text. "none" and unknown codes give null.
   */
  private fun words(why: String?): String? = when (why) {
    "none" -> null
    "novault" -> "LibreVault isn't set up yet"
    "refused" -> "LibreVault didn't allow it"
    "notsaved" -> "LibreVault couldn't save it"
    else -> null
  }
}
