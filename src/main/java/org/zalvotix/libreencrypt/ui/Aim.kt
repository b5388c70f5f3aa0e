package org.zalvotix.libreencrypt.ui

// What the user means to do with a vault.
enum class Aim {
    // Open an existing vault.
    OPEN,
    // Create a new vault.
    NEW,
}
