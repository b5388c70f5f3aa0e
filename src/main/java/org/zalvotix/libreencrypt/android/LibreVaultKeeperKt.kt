/*
 * Pins the vault package and its expected signing-certificate digest.
 */
package org.zalvotix.libreencrypt.android

// The vault this asks, pinned by what it's signed with.
private const val VAULT = "org.zalvotix.vault"
private const val VAULT_CERT =
  "e9896eb581952265913bbc7e7f0473645da914267f61c74577a6529b1cfd4df1"
