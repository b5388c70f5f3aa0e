package org.zalvotix.libreencrypt.ui

/** Body of the home page's launched effect: looks for a linked portal. */
suspend fun lookForPortal(model: AppModel) = model.lookForPortal()
