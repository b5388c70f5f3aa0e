package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** A line of button-free text with a green check. */
@Composable
fun SayCard(text: String) = Say(text, LpIcons.check, Lp.green)
