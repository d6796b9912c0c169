/*
 * Builds the sign-in screens in Compose. AuthAppearance derives colours and headline type from the
 * dark flag. AuthLayout wraps any screen body in that theme, picks a two-pane or single-column
 * arrangement from the space it gets, and pins a blue wave along the bottom. AuthWelcome and
 * AuthHelp fill AuthLayout's content column with AuthHeading, text and actions; the welcome screen
 * can add the PasswordLogin form and a caller-supplied login action such as YandexSignInAction.
 * Nothing here holds state: field values, visibility and enabled flags come in as parameters, and
 * every change goes out through callbacks, so the caller must pass the new values back for
 * anything on screen to change.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.dropLast
import kotlin.text.endsWith

/**
 * Copies the current scheme and overrides only the listed roles, so roles not named here, such as
 * error, keep the outer theme's values; in typography only headlineMedium changes. In dark mode
 * primary turns white and onPrimary takes the dark surface, so filled buttons invert; in light
 * mode primary is the brand blue on white.
 */
@Composable
internal fun AuthAppearance(content: @Composable () -> Unit) {
    val dark = LocalPulseDark.current
    val brand = Color(0xFF0871BC)
    val surface = if (dark) Color(0xFF141414) else Color.White
    val onContent = if (dark) Color.White else Color(0xFF233B4A)
    val muted = Color(if (dark) 0xFFBDBDBD else 0xFF62676B)
    val outline = Color(if (dark) 0xFF707070 else 0xFFC8C8C8)
    val scheme = MaterialTheme.colorScheme.copy(
        primary = if (dark) Color.White else brand,
        onPrimary = surface,
        secondaryContainer = if (dark) Color(0xFF232323) else Color.White,
        onSecondaryContainer = if (dark) Color.White else brand,
        background = surface,
        onBackground = onContent,
        surface = surface,
        onSurface = onContent,
        surfaceVariant = if (dark) Color(0xFF232323) else Color.White,
        onSurfaceVariant = muted,
        outline = outline,
        outlineVariant = outline
    )
    // Content runs inside this theme, so colour and typography reads in AuthLayout, AuthHeading
    // and the screens see these overrides.
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography.copy(
            headlineMedium = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.Light,
                fontSize = 29.sp,
                lineHeight = 36.sp
            )
        ),
        content = content
    )
}

/**
 * The app name takes weight 1f, so it absorbs the spare width and pushes the optional trailing
 * logo to the far edge. A back button comes first only when onBack is non-null, and compact
 * shrinks the spacing, icon and text.
 */
@Composable
private fun AuthBrand(compact: Boolean = false, showCompany: Boolean = true, onBack: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(if (compact) 10.dp else 15.dp),
        Alignment.CenterVertically
    ) {
        onBack?.let {
            OutlinedIconButton(it, Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
        }
        Image(
            painter = painterResource(R.drawable.ic_pulse),
            contentDescription = "Pulse",
            modifier = Modifier.size(if (compact) 48.dp else 64.dp).clip(RoundedCornerShape(16.dp))
        )
        Text("Pulse", fontSize = if (compact) 28.sp else 34.sp, fontWeight = FontWeight.Normal, modifier = Modifier.weight(1f))
        if (showCompany) DalriLioLogo(modifier = Modifier.width(29.dp).height(36.dp))
    }
}

/**
 * Four cubic segments, each 360 units wide, alternate their control points above and below the
 * midline at 50, giving a repeating wave; the path then runs down the right edge and back along
 * the bottom, and the enclosed area is filled. On a 1080 by 48 px canvas, sx is 0.75 and sy is
 * 0.48, so the first segment ends at (270, 24).
 */
@Composable
private fun AuthLowerWave() {
    // The wave is laid out on a 1440x100 grid and scaled to the canvas size.
    Canvas(Modifier.fillMaxWidth().height(48.dp)) {
        val sx = size.width / 1440f
        val sy = size.height / 100f
        val path = Path().apply {
            moveTo(0f, 50f * sy)
            cubicTo(120f * sx, 36.667f * sy, 240f * sx, 36.667f * sy, 360f * sx, 50f * sy)
            cubicTo(480f * sx, 63.333f * sy, 600f * sx, 63.333f * sy, 720f * sx, 50f * sy)
            cubicTo(840f * sx, 36.667f * sy, 960f * sx, 36.667f * sy, 1080f * sx, 50f * sy)
            cubicTo(1200f * sx, 63.333f * sy, 1320f * sx, 63.333f * sy, 1440f * sx, 50f * sy)
            // size.width equals 1440 times sx, so this edge starts exactly where the last curve
            // ends.
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(path, Color(0xFF0871BC))
    }
}

/**
 * pin centres the content horizontally, stacks it with fixed 10dp gaps and anchors it at the top
 * instead of centring it vertically. compactSideContent is drawn only in the short two-pane case.
 */
@Composable
internal fun AuthLayout(
    pin: Boolean = false,
    onBack: (() -> Unit)? = null,
    compactSideContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    AuthAppearance { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // This uses the constraints left after the safe-drawing insets, while AuthHeading and
            // AuthWelcome read the configuration's screen size, so the two checks can differ near
            // the thresholds.
            val shortHeight = maxHeight < 500.dp
            // Two panes on wide screens, and on mid-width screens that are short (landscape).
            val wide = maxWidth >= 800.dp || (maxWidth >= 600.dp && maxHeight < 500.dp)
            // The 48dp bottom padding equals the wave's height, so the panes stop where the wave
            // begins.
            Box(Modifier.fillMaxSize().padding(bottom = 48.dp), contentAlignment = Alignment.TopStart) {
            // For example, 700 by 400 dp gives two panes because it is short, while 700 by 900 dp
            // falls to the single column because it is under 800dp wide and not short.
            if (wide) {
                Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                    // Weights are relative: when short, the side pane gets .36 of .99, about 36.4%
                    // of the width left after the divider, and .37 of 1.0 otherwise. Without
                    // shortHeight, SpaceBetween pushes the brand to the top and the logo row and
                    // back action to the bottom.
                    Column(
                        Modifier.weight(if (shortHeight) .36f else .37f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(if (shortHeight) 12.dp else 40.dp),
                        if (shortHeight) Arrangement.spacedBy(6.dp) else Arrangement.SpaceBetween,
                        if (pin && shortHeight) Alignment.CenterHorizontally else Alignment.Start
                    ) {
                        // The trailing logo is left out here because the tall side pane shows a
                        // larger one lower down.
                        AuthBrand(shortHeight, showCompany = false)
                        // When short, the tagline block is replaced by compactSideContent, and a
                        // null value leaves nothing in its place.
                        if (shortHeight) compactSideContent?.invoke(this) else {
                            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                                Text("Рабочее пространство", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                Text("Одна команда.\nОбщие цели.", color = MaterialTheme.colorScheme.primary,
                                    fontSize = 30.sp, fontWeight = FontWeight.Light, lineHeight = 38.sp)
                                Text("Contoso", style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                        if (!shortHeight) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            DalriLioLogo(modifier = Modifier.width(50.dp).height(64.dp))
                            Text("Представительство\nв России", style = MaterialTheme.typography.bodySmall)
                        }
                        // In this branch the brand has no back button, so this text action is the
                        // only back control; it is skipped only on a short pin screen that has
                        // side content.
                        if (onBack != null && (!shortHeight || !pin || compactSideContent == null)) AuthTextAction("Назад", onBack)
                    }
                    VerticalDivider(Modifier.fillMaxHeight(), color = MaterialTheme.colorScheme.outlineVariant)
                    // With pin the content sits at the top centre; otherwise the box centres it.
                    BoxWithConstraints(Modifier.weight(.63f).fillMaxHeight().padding(horizontal = if (shortHeight) 16.dp else 28.dp, vertical = 0.dp), if (pin) Alignment.TopCenter else Alignment.Center) {
                        // heightIn(min = maxHeight) after verticalScroll makes the column at least
                        // as tall as the pane, so the CenterVertically arrangement can centre
                        // short content while longer content still scrolls. With pin, spacedBy has
                        // no alignment and packs items from the top.
                        Column(Modifier.widthIn(max = 400.dp).fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(vertical = if (shortHeight) 8.dp else 28.dp), if (pin) Arrangement.spacedBy(10.dp) else Arrangement.spacedBy(if (shortHeight) 8.dp else 20.dp, Alignment.CenterVertically), if (pin) Alignment.CenterHorizontally else Alignment.Start) { content() }
                    }
                }
            } else {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // In the single column, the back control is AuthBrand's icon button rather
                    // than a text action.
                    Box(Modifier.padding(horizontal = 24.dp, vertical = 16.dp), contentAlignment = Alignment.TopStart) { AuthBrand(shortHeight, onBack = onBack) }
                    BoxWithConstraints(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // This uses the same minimum-height trick as the wide pane, so unpinned
                        // content is centred vertically inside the scrollable area.
                        Column(
                            Modifier.widthIn(max = 400.dp).fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(top = if (pin) 14.dp else 18.dp, bottom = 12.dp),
                            if (pin) Arrangement.spacedBy(10.dp) else Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                            if (pin) Alignment.CenterHorizontally else Alignment.Start
                        ) { content() }
                    }
                }
            }
            }
            // It is drawn after the padded box, inside the safe-drawing area, so the wave fills
            // that box's 48dp bottom padding just above the bottom inset.
            Box(Modifier.align(Alignment.BottomCenter), contentAlignment = Alignment.TopStart) { AuthLowerWave() }
        }
    } }
}

/**
 * Example: for "Войдите\nв Pulse" the emphasis is "Pulse", dropLast(5) appends the text up to the
 * name, and the name is added in semibold. With no match, the whole text is appended plainly.
 */
@Composable internal fun AuthHeading(text: String, center: Boolean = false) {
    val shortHeight = LocalConfiguration.current.screenHeightDp < 500
    // Only a recognised ending of the heading is set semibold.
    val emphasis = when {
        text.endsWith("PIN-код") -> "PIN-код"
        text.endsWith("PIN") -> "PIN"
        text.endsWith("Pulse") -> "Pulse"
        else -> ""
    }
    val heading = buildAnnotatedString {
        if (emphasis.isEmpty()) append(text) else {
            append(text.dropLast(emphasis.length))
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                append(emphasis)
            }
        }
    }
    Text(heading, Modifier.fillMaxWidth(), MaterialTheme.colorScheme.primary, fontSize = if (shortHeight) 24.sp else 28.sp, fontWeight = FontWeight.Light,
        textAlign = if (center) TextAlign.Center else TextAlign.Start, lineHeight = if (shortHeight) 30.sp else 35.sp)
}

/**
 * ultraShort mirrors AuthLayout's short two-pane case, under 500dp high and at least 600dp wide.
 * compactText also covers a font scale above 1.2 on screens under 800dp high, and it drops the top
 * label, divider and tagline and puts the heading on one line.
 */
@Composable
internal fun AuthWelcome(
    message: String? = null,
    onHelp: () -> Unit,
    username: String = "",
    onUsername: (String) -> Unit = {},
    password: String = "",
    onPassword: (String) -> Unit = {},
    passwordVisible: Boolean = false,
    onPasswordVisible: (Boolean) -> Unit = {},
    loginEnabled: Boolean = true,
    // Without onLogin the form with username and password is left out.
    onLogin: (() -> Unit)? = null,
    footer: @Composable ColumnScope.() -> Unit = {},
    loginAction: @Composable () -> Unit
) {
    val ultraShort = LocalConfiguration.current.screenHeightDp < 500 && LocalConfiguration.current.screenWidthDp >= 600
    val compactText = ultraShort || (LocalDensity.current.fontScale > 1.2f && LocalConfiguration.current.screenHeightDp < 800)
    // The label passed as compactSideContent is drawn only by AuthLayout's short two-pane branch.
    // With compactText but not ultraShort, the label appears nowhere.
    AuthLayout(compactSideContent = if (ultraShort) ({ Text("ПРИЛОЖЕНИЕ ДЛЯ СОТРУДНИКОВ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }) else null) {
        if (!compactText) Text("ПРИЛОЖЕНИЕ ДЛЯ СОТРУДНИКОВ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    AuthHeading(if (compactText) "Войдите в Pulse" else "Войдите\nв Pulse")
    Text("Используйте рабочую учётную запись Яндекса.", style = MaterialTheme.typography.bodyLarge)
    // The form comes before loginAction, so a password form and an external sign-in button can
    // show together.
    if (onLogin != null) PasswordLogin(username, onUsername, password, onPassword, passwordVisible, onPasswordVisible, loginEnabled, onLogin)
    loginAction()
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) { AuthTextAction("Нужна помощь со входом?", onHelp) }
        // A caller's message shows in the theme's error colour, below the help link.
        if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
        if (!compactText) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text("Рабочие задачи и команда Contoso —\nв одном приложении.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The footer is the last item in the content column, so it scrolls with the rest.
        footer()
    }
}

// Sign-in with the username and password of the work account; the toggle shows or hides the
// password, and Done on the keyboard submits like the button.
@Composable
internal fun PasswordLogin(
    username: String,
    onUsername: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    passwordVisible: Boolean,
    onPasswordVisible: (Boolean) -> Unit,
    enabled: Boolean,
    onLogin: () -> Unit
) {
    // The Email keyboard and Next action on the username field move focus on to the password
    // field. The test tags name each control for UI tests.
    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Start) {
        OutlinedTextField(
            username, onUsername, Modifier.fillMaxWidth().testTag("login-username"),
            label = { Text("Логин") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
        )
        OutlinedTextField(
            password, onPassword, Modifier.fillMaxWidth().testTag("login-password"),
            label = { Text("Пароль") }, singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton({ onPasswordVisible(!passwordVisible) }, Modifier.testTag("login-password-visibility")) {
                    // The toggle sends the inverted flag out, and the icon and label change only
                    // once the caller feeds the new value back.
                    Icon(if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль")
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (enabled) onLogin() })
        )
        Button(onLogin, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("login-submit"), enabled = enabled) { Text("Войти") }
    }
}

/**
 * This is the underlined secondary action used for back and help links across these screens.
 */
@Composable internal fun AuthTextAction(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // 48dp minimum touch target; wrapped lines stay centered.
    TextButton(onClick, Modifier.heightIn(min = 48.dp), enabled = enabled) { Text(text, textDecoration = TextDecoration.Underline, textAlign = TextAlign.Center) }
}

// The Yandex sign-in artwork is picked to match the current appearance.
@Composable
internal fun YandexSignInAction(onClick: () -> Unit, enabled: Boolean = true) {
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The Image's own description is null and the label is set through the semantics modifier
        // next to clickable, so accessibility reads one labelled button.
        Image(
            painterResource(if (LocalPulseDark.current) R.drawable.ic_yandex_signin_white else R.drawable.ic_yandex_signin_black),
            contentDescription = null,
            modifier = Modifier
                .widthIn(max = 312.dp)
                .fillMaxWidth()
                .aspectRatio(4.642857f)
                .semantics { contentDescription = "Войти с Яндекс ID" }
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        )
    }
}

/**
 * AuthHelp passes onBack to AuthLayout, so back appears both as the layout's control and as the
 * outlined button at the end.
 */
@Composable
internal fun AuthHelp(onBack: () -> Unit) = AuthLayout(onBack = onBack) {
    Text("ПОМОЩЬ СО ВХОДОМ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    AuthHeading("Не получается войти?")
    Text("Убедитесь, что в Яндексе выбран ваш рабочий аккаунт Contoso.", style = MaterialTheme.typography.bodyLarge)
    // The padding comes after the border, so the 20dp inset keeps the text inside the rounded
    // outline.
    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)).padding(20.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Text("Нет доступа к аккаунту?", style = MaterialTheme.typography.titleSmall)
        Text("Обратитесь к администратору вашей команды, чтобы проверить доступ к рабочей учётной записи.", style = MaterialTheme.typography.bodyMedium)
    }
    OutlinedButton(onBack, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Назад") }
}
