package org.zalvotix.libreencrypt.ui

/** The items shown, and how many could not be read. */
class Seen<T>(val items: List<T>, val unreadable: Int = 0)
