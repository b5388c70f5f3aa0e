package org.zalvotix.libreencrypt.ui

/** Something that was not saved, with ways to try again or discard it. */
class Unsaved(val name: String, val retry: () -> Unit, val discard: () -> Unit)
