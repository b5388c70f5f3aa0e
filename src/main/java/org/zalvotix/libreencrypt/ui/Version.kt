package org.zalvotix.libreencrypt.ui

/** The app's version. */
const val APP_VERSION = "0.1.7"
