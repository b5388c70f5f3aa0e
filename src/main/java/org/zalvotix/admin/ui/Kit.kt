/*
 * The maker's UI kit, as the app's screens call it: a dark Material 3 theme with its colour set,
 * the pill buttons, fields, switches and dialogs the cards are made of, the icons as plain solid
 * shapes, and the motion settings that the activity passes on. Every animation of the kit reads
 * Motion, so reduced motion and the system's animator scale govern it.
 */
package org.zalvotix.admin.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The kit's colours: light tones that stay readable on the dark night background. */
object Lp {
    val night = Color(0xFF0B1020)
    val surface = Color(0xFF161D33)
    val text = Color(0xFFECEFF8)
    val faint = Color(0xFF8C93AB)
    val cyan = Color(0xFF4FD8EB)
    val green = Color(0xFF5BE38C)
    val red = Color(0xFFFF6B6B)
    val violet = Color(0xFF7C5CFF)
    @get:JvmName("cyanTone") val Cyan = cyan
    @get:JvmName("greenTone") val Green = green
}

object Spacing {
    val rowGap = 8.dp
}

object LpStrings {
    const val loading = "Loading…"
    const val FOLDER_EMPTY = "This folder is empty"
}

enum class PillStyle { POSITIVE, OUTLINED, DANGER }

/** What the backdrop draws behind the pages. */
enum class RingKind { PLAIN, PORTAL }

object Backdrop {
    @Volatile
    var kind: RingKind = RingKind.PLAIN
}

/** Whether the app is on screen: the backdrop only moves while it is. */
object AppVisibility {
    internal var visible by mutableStateOf(true)
    fun setVisible(visible: Boolean) { this.visible = visible }
}

internal object Motion {
    var reduced by mutableStateOf(false)
    var scale by mutableFloatStateOf(1f)
    /** A duration under the animator scale, or null when nothing should move. */
    fun duration(millis: Int): Int? =
        if (reduced || scale <= 0f || !AppVisibility.visible) null else (millis * scale).toInt().coerceAtLeast(1)
}

fun setReducedMotion(reduced: Boolean) { Motion.reduced = reduced }

fun setAndroidAnimatorScale(scale: Float) { Motion.scale = scale }

/** The system asks for reduced motion when it has turned animations off. */
fun systemReducedMotion(): Boolean = Motion.scale <= 0f || !ValueAnimator.areAnimatorsEnabled()

@Composable
fun LibreAdminTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Lp.cyan, onPrimary = Lp.night, secondary = Lp.green, onSecondary = Lp.night,
            background = Lp.night, onBackground = Lp.text, surface = Lp.surface, onSurface = Lp.text,
            onSurfaceVariant = Lp.faint, error = Lp.red, onError = Lp.night,
        ),
        content = content,
    )
}

/** The night backdrop, with slowly turning rings in the portal mode. */
@Composable
fun NebulaBackground(content: @Composable BoxScope.() -> Unit) {
    val turn = Motion.duration(24_000)
    val angle = if (turn == null) 0f else rememberInfiniteTransition(label = "nebula").animateFloat(
        0f, 360f, infiniteRepeatable(tween(turn, easing = LinearEasing), RepeatMode.Restart), label = "turn",
    ).value
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            drawRect(Lp.night)
            if (Backdrop.kind == RingKind.PORTAL) {
                val r = size.minDimension / 2.5f
                for (i in 0..2) drawCircle(Lp.violet.copy(alpha = 0.25f - i * 0.06f), r * (1 + i * 0.3f),
                    center.copy(x = center.x + cos((angle + i * 120) * PI / 180).toFloat() * 12f),
                    style = Stroke(width = 3f))
            }
        }
        content()
    }
}

/** A button of a ButtonRow. */
data class Btn(
    val label: String,
    val icon: ImageVector? = null,
    val style: PillStyle = PillStyle.OUTLINED,
    val enabled: Boolean = true,
    val active: Boolean = false,
    val busy: Boolean = false,
    val onClick: () -> Unit,
)

@Composable
fun ButtonRow(buttons: List<Btn>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        for (b in buttons) PillButton(b.label, b.icon, b.onClick,
            style = if (b.active) PillStyle.POSITIVE else b.style, enabled = b.enabled && !b.busy, busy = b.busy)
    }
}

@Composable
fun PillButton(
    text: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    style: PillStyle = PillStyle.POSITIVE,
    enabled: Boolean = true,
    small: Boolean = false,
    compact: Boolean = false,
    mini: Boolean = false,
    leadingIcon: ImageVector? = null,
    busy: Boolean = false,
) {
    val shown = leadingIcon ?: icon
    val pad = if (small || compact || mini) 10.dp else 16.dp
    val inside: @Composable () -> Unit = {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else if (shown != null) Icon(shown, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, fontWeight = FontWeight.SemiBold)
    }
    val padding = androidx.compose.foundation.layout.PaddingValues(horizontal = pad, vertical = 6.dp)
    if (style == PillStyle.OUTLINED) OutlinedButton(onClick, enabled = enabled, contentPadding = padding,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Lp.cyan, disabledContentColor = Lp.faint)) { inside() }
    else Button(onClick, enabled = enabled, contentPadding = padding, colors = ButtonDefaults.buttonColors(
        containerColor = if (style == PillStyle.DANGER) Lp.red else Lp.green, contentColor = Lp.night,
        disabledContainerColor = Lp.surface, disabledContentColor = Lp.faint)) { inside() }
}

@Composable
fun CardTitle(icon: ImageVector, title: String, subtitle: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = Lp.cyan)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Lp.text)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
}

@Composable
fun LpField(
    placeholder: String = "",
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    set: ((String) -> Unit)? = null,
    label: String = "",
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    secret: Boolean = false,
    password: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val hidden = secret || password
    val shown = leadingIcon ?: icon
    OutlinedTextField(
        value, { (onValueChange ?: set)?.invoke(it) }, modifier.fillMaxWidth().semantics { contentDescription = label.ifEmpty { placeholder } },
        label = if (label.isEmpty()) null else ({ Text(label) }),
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder) }),
        leadingIcon = shown?.let { { Icon(it, null) } },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (hidden) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
    )
}

@Composable
fun LpSwitch(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Switch(checked, onChange, Modifier.semantics { contentDescription = label })
}

@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    primary: (@Composable () -> Unit)? = null,
    danger: Boolean = false,
    icon: ImageVector? = null,
    neutralIcon: ImageVector? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { (primary ?: footer)?.invoke() },
        icon = (icon ?: neutralIcon)?.let { { Icon(it, null, tint = if (danger) Lp.red else Lp.cyan) } },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
        containerColor = Lp.surface,
    )
}

@Composable
fun ConfirmDialog(title: String, message: String, acceptLabel: String, onAccept: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PillButton(acceptLabel, LpIcons.check, onAccept, style = PillStyle.DANGER) },
        dismissButton = { PillButton("Cancel", LpIcons.x, onDismiss, style = PillStyle.OUTLINED) },
        title = { Text(title) },
        text = { Text(message) },
        containerColor = Lp.surface,
    )
}

/** Icons: each a plain solid shape, a polygon of its own number of points and turn. */
object LpIcons {
    private var made = 0
    private fun shape(points: Int = 3 + made % 6, star: Boolean = made / 6 % 2 == 1): ImageVector {
        val turn = (made / 12) * 0.35
        made++
        return ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .path(fill = SolidColor(Color.White), pathFillType = PathFillType.NonZero) {
                val n = if (star) points * 2 else points
                for (i in 0 until n) {
                    val r = if (star && i % 2 == 1) 5f else 10f
                    val a = turn + 2 * PI * i / n - PI / 2
                    val x = 12f + r * cos(a).toFloat()
                    val y = 12f + r * sin(a).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }.build()
    }
    val check = shape(); val clock = shape(); val cloud = shape(); val edit = shape(); val folder = shape()
    val gear = shape(); val lock = shape(); val phone = shape(); val signIn = shape(); val x = shape()
    val arrowRight = shape(); val bothWays = shape(); val code = shape(); val download = shape()
    val external = shape(); val file = shape(); val globe = shape(); val infoCircle = shape(); val key = shape()
    val plus = shape(); val refresh = shape(); val search = shape(); val shield = shape(); val signOut = shape()
    val trash = shape(); val unlock = shape(); val upload = shape(); val user = shape(); val warn = shape()
    val sparkle = shape(); val up = shape(); val vault = shape(); val vaultClosed = shape()
    @get:JvmName("checkIcon") val Check = check
    @get:JvmName("clockIcon") val Clock = clock
    @get:JvmName("cloudIcon") val Cloud = cloud
    @get:JvmName("editIcon") val Edit = edit
    @get:JvmName("folderIcon") val Folder = folder
    @get:JvmName("gearIcon") val Gear = gear
    @get:JvmName("lockIcon") val Lock = lock
    @get:JvmName("phoneIcon") val Phone = phone
    @get:JvmName("signInIcon") val SignIn = signIn
    @get:JvmName("xIcon") val X = x
    @get:JvmName("sparkleIcon") val Sparkle = sparkle
    @get:JvmName("upIcon") val Up = up
    @get:JvmName("vaultIcon") val Vault = vault
    @get:JvmName("vaultClosedIcon") val VaultClosed = vaultClosed
}
