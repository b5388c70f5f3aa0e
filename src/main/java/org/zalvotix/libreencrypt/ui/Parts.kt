/*
 * The pieces the screens are built from, made of the admin.ui kit: the page frame, cards, lines,
 * notes, rows of files and folders, and the small switches and settings rows.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node

/** A page: its title with an icon, a way back, the cards, and the buttons that stay below. */
@Composable
fun EncPage(
    title: String,
    subtitle: String? = null,
    icon: ImageVector,
    onBack: (() -> Unit)? = null,
    headerActions: (@Composable () -> Unit)? = null,
    controls: (@Composable () -> Unit)? = null,
    floating: (@Composable () -> Unit)? = null,
    context: String? = null,
    actions: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                PillButton("Back", LpIcons.arrowRight, onBack, style = PillStyle.OUTLINED, small = true)
                Spacer(Modifier.width(8.dp))
            }
            Icon(icon, null, Modifier.size(26.dp), tint = Lp.cyan)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                context?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
                Text(title, color = Lp.text, style = MaterialTheme.typography.headlineSmall)
                subtitle?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodyMedium) }
            }
            headerActions?.invoke()
            actions?.invoke()
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        floating?.invoke()
        controls?.invoke()
        footer?.invoke()
    }
}

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Lp.surface, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), content = content,
    )
}

/** One tappable line: an icon in its colour, a title, maybe a detail, and something at its end. */
@Composable
fun Line(
    icon: ImageVector,
    color: Color = Lp.cyan,
    title: String = "",
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    trail: (@Composable () -> Unit)? = null,
    go: (() -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    tint: Color? = null,
    label: String? = null,
) {
    val click = onClick ?: go
    Row(
        (if (click != null) Modifier.clickable(onClick = click) else Modifier).fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint ?: color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label ?: title, color = Lp.text, style = MaterialTheme.typography.bodyLarge)
            detail?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
        }
        (trail ?: right)?.invoke()
    }
}

/** A short note with its icon. */
@Composable
fun Say(text: String, icon: ImageVector = LpIcons.infoCircle, tone: Color = Lp.cyan) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = tone)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Lp.text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun Waiting(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun Field(value: String, label: String, onChange: (String) -> Unit, placeholder: String = "", secret: Boolean = false) =
    LpField(placeholder, value, onChange, label = label, secret = secret)

@Composable
fun Rule() = HorizontalDivider(color = Lp.faint.copy(alpha = 0.3f))

@Composable
fun ErrorNotice(title: String, message: String) {
    Say(title, LpIcons.warn, Lp.red)
    Text(message, color = Lp.text, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun FileRow(icon: ImageVector, title: String, subtitle: String? = null, enabled: Boolean = true, onClick: () -> Unit = {}) {
    Line(icon, if (enabled) Lp.cyan else Lp.faint, title, subtitle, if (enabled) onClick else null)
}

/** A folder or file of the listing; a tap opens it, a long press offers what can be done with it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NodeRow(node: Node, onLongClick: (() -> Unit)? = null, onClick: (Boolean) -> Unit) {
    val folder = node.kind == Kind.FOLDER
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick) { onClick(true) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (folder) LpIcons.folder else LpIcons.file, null, Modifier.size(22.dp), tint = if (folder) Lp.cyan else Lp.green)
        Spacer(Modifier.width(12.dp))
        Text(node.name, color = Lp.text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A path as crumbs; each crumb goes to its folder, and the root crumb to the top. */
@Composable
fun Breadcrumb(path: String, onCrumb: (String) -> Unit, includeRoot: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (includeRoot) Text("Top", color = Lp.cyan, modifier = Modifier.clickable { onCrumb("") })
        val parts = path.split('/').filter { it.isNotEmpty() }
        parts.forEachIndexed { i, part ->
            Text("/ $part", color = Lp.cyan, modifier = Modifier.clickable { onCrumb(parts.take(i + 1).joinToString("/")) })
        }
    }
}

/** The button spins, and can't be pressed, while the model does what it says. */
fun Btn.spinning(model: AppModel, what: String): Btn = if (model.working == what) copy(busy = true) else this

@JvmName("spinningButton")
fun spinning(button: Btn, model: AppModel, what: String): Btn = button.spinning(model, what)

/** A state whose value is the given one and whose changes go to set. */
internal fun <T> held(now: T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = now
        set(changed) = set(changed)
    override fun component1(): T = now
    override fun component2(): (T) -> Unit = set
}

/** The Add page: open a vault that exists, or make a new one. */
@Composable
internal fun addVaultCard(model: AppModel) {
    Line(LpIcons.lock, Lp.cyan, "Open a vault I have", onClick = { model.go(Screen.Where(Aim.OPEN)) })
    Line(LpIcons.plus, Lp.green, "Make a new vault", onClick = { model.go(Screen.Where(Aim.NEW)) })
}
