/*
 * Provides the shared Compose building blocks for the admin screens: cards, a top bar, pills,
 * buttons, empty, loading and error blocks, label rows, a brand mark and bottom inset helpers. The
 * cards, buttons and warning card clip to the shared CardShape before they paint. Because of that
 * order, fills, outlines and press ripples follow the rounded corners. Colours come from the theme
 * package, and no piece keeps state of its own except rememberDelayedLoading, which holds one
 * remembered flag driven by a LaunchedEffect. AsterLoadingBlock is built on AsterCard,
 * AsterErrorBlock on OutlineButton, and rememberBottomSafePadding on rememberNavigationBarInset.
 */
package com.milevo.admin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.ui.theme.Amber
import com.milevo.admin.ui.theme.AmberBg
import com.milevo.admin.ui.theme.BrandOnDark
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.Deep
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Line
import com.milevo.admin.ui.theme.Mint
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.PillDarkBg
import com.milevo.admin.ui.theme.PillDarkFg
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Soft
import com.milevo.admin.ui.theme.Teal
import com.milevo.admin.ui.theme.TealOnMint
import kotlinx.coroutines.delay

/**
 * AsterCard, DeepCard, PrimaryButton, OutlineButton and WarningCard all use this one shape, so
 * their 14dp corners change together.
 */
private val CardShape = RoundedCornerShape(14.dp)

// 加载占位要等加载持续这么久才出现，快速返回时不闪一下。
private const val LOADING_DELAY_MS = 300L

/** 底部没有导航栏 inset 时（如手势导航被关闭或测试环境），可点击区域下留出的安全距离。 */
val bottomSafePaddingFallback: Dp = 16.dp

/** 白底卡片：14dp 圆角、line 描边，放在 paper 底上；给了 onClick 时整卡可点。 */
@Composable
fun AsterCard(
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background, border and clickable, so the white fill, the 1dp outline and
    // the press ripple all follow the rounded corners. With onClick null, then() adds an empty
    // Modifier and the card takes no touches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(Color.White)
            .border(1.dp, Line, CardShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** 深色锚点卡（deep 底），用于每页的主信息卡。 */
@Composable
fun DeepCard(
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Same chain as AsterCard, but with the deep fill and no outline; without onClick it adds an
    // empty Modifier and stays unclickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(Deep)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** 页面顶栏：可选返回键 + 标题 + 右侧操作；自己避开状态栏。 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    large: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The paper fill comes before statusBarsPadding, so the fill also covers the status bar area.
    // The height comes after it, so the 56dp or 64dp bar is measured below the status bar. The
    // start inset is 4dp beside a back button and 20dp without one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper)
            .statusBarsPadding()
            .height(if (large) 64.dp else 56.dp)
            .padding(start = if (onBack != null) 4.dp else 20.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Ink)
            }
        }
        // Weight 1 gives the title the width left over after the back button and the trailing
        // actions, so a long title ends in an ellipsis instead of pushing the actions off screen.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Ink,
            fontSize = if (large) 22.sp else 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // trailing runs in this RowScope, so callers can apply weight or alignment to their
        // actions.
        trailing()
    }
}

/** 卡片组上方的小节标题。 */
@Composable
fun SectionTitle(title: String) {
    Text(title, color = Secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** 胶囊状态标签；给了 width 时宽度固定，否则随文字。 */
@Composable
fun StatusPill(
    text: String,
    kind: PillKind,
    modifier: Modifier = Modifier,
    width: Dp = Dp.Unspecified,
    height: Dp = 24.dp,
) {
    // Each kind maps to a background and text colour pair; for example, Warn puts Amber text on
    // AmberBg.
    val (bg, fg) = when (kind) {
        PillKind.Neutral -> Soft to Secondary
        PillKind.Good -> Mint to TealOnMint
        PillKind.Warn -> AmberBg to Amber
        PillKind.Danger -> DangerBg to Danger
        PillKind.Dark -> PillDarkBg to PillDarkFg
    }
    // The corner radius is half the height, so the default 24dp pill gets 12dp corners and fully
    // round ends. Padding comes after the background, so the colour reaches the edge while the
    // text is inset. With the default Dp.Unspecified width, width() sets no limit.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(bg)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 主操作按钮：teal 底白字，整宽；可带前置或后置图标。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    // When disabled, the fill drops to 40% alpha teal and clickable(enabled = false) ignores taps,
    // while the text and icons stay white.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(CardShape)
            .background(if (enabled) Teal else Teal.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each 8dp spacer is added only with its icon, so a button without icons centres the bare
        // text with no extra gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (trailingIcon != null) {
            Spacer(Modifier.width(8.dp))
            Icon(trailingIcon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        }
    }
}

/** 次要操作按钮：白底 line 描边，整宽。 */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = Teal,
) {
    // The caller modifier comes first, so a caller width wins over fillMaxWidth: width(160.dp) in
    // AsterErrorBlock gives a 160dp button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CardShape)
            .background(Color.White)
            .border(1.dp, Line, CardShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = contentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** 居中的空/加载/出错提示：标题、可选说明、可选图标与操作。 */
@Composable
fun EmptyState(
    title: String,
    hint: String? = null,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // Each optional part brings its own spacer, so a state with only a title has no dangling gaps.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Secondary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.height(10.dp))
        }
        Text(title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (hint != null) {
            Spacer(Modifier.height(6.dp))
            Text(hint, color = Secondary, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
        }
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/** 1dp 横向分隔线。 */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    // The caller modifier comes first, so caller padding indents the line and fillMaxWidth fills
    // what remains.
    Box(modifier.fillMaxWidth().height(1.dp).background(Line))
}

/** 标签在左、值在右的一行。 */
@Composable
fun InfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = Ink,
    fontWeight: FontWeight = FontWeight.Bold,
) {
    // Only the value is weighted, so the label keeps its natural width and a long value wraps,
    // right-aligned, within the remaining space.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Secondary, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 14.sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.End,
        )
    }
}

/** 上下排列的键值：小号标签 + 值，mono 时值用等宽字。 */
@Composable
fun KvText(key: String, value: String, mono: Boolean = false) {
    Column {
        Text(key, color = Secondary, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // mono switches the value to monospace; null keeps the inherited font family.
        Text(
            value,
            color = Ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else null,
        )
    }
}

/** 行尾的右箭头。 */
@Composable
fun ChevronRight(color: Color = Secondary) {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = color,
        modifier = Modifier.size(20.dp),
    )
}

/** 品牌标：圆角方块里的字母 A，放在 deep 底上。 */
@Composable
fun BrandMark(compact: Boolean = false) {
    // The corner radius is a quarter of the size: 9dp on the 36dp compact mark and 12dp on the
    // 48dp one.
    val size = if (compact) 36.dp else 48.dp
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(BrandOnDark),
        contentAlignment = Alignment.Center,
    ) {
        Text("A", color = Deep, fontSize = if (compact) 18.sp else 24.sp, fontWeight = FontWeight.Bold)
    }
}

/** 琥珀色提醒卡：标题 + 逐条说明，可带图标。 */
@Composable
fun WarningCard(
    title: String,
    lines: List<String>,
    icon: ImageVector? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(AmberBg)
            .padding(16.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Amber, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
        }
        // The text column takes weight 1, so long lines wrap beside the icon instead of running
        // past the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Amber, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
            // Each line gets a 6dp spacer above it and a middle-dot prefix; an empty list leaves
            // only the title.
            lines.forEach { line ->
                Spacer(Modifier.height(6.dp))
                Text("· $line", color = Amber, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** 加载占位：白卡里 lines 条灰色横条。 */
@Composable
fun AsterLoadingBlock(lines: Int = 3) {
    // No onClick is passed, so the placeholder card takes no taps.
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Even indices fill the width and odd ones fill 60%, so lines = 3 draws full, 60%,
            // full. lines = 0 leaves only the 16dp padding on each side inside the card.
            repeat(lines) { i ->
                Box(
                    Modifier
                        .fillMaxWidth(if (i % 2 == 0) 1f else 0.6f)
                        .height(12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Soft),
                )
            }
        }
    }
}

/** 空列表说明：居中的次级文字。 */
@Composable
fun AsterEmptyBlock(message: String, modifier: Modifier = Modifier) {
    Text(
        message,
        modifier = modifier.fillMaxWidth(),
        color = Secondary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/** 加载失败：错误文字 + 重试按钮。 */
@Composable
fun AsterErrorBlock(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Danger, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))
        // The retry button is held to 160dp inside the centred column.
        OutlineButton(stringResource(R.string.ov_retry), onRetry, Modifier.width(160.dp))
    }
}

/**
 * 延迟出现的加载标志：active 持续为真超过 [LOADING_DELAY_MS] 才返回 true；active 一变假立即返回 false。
 */
@Composable
fun rememberDelayedLoading(active: Boolean): Boolean {
    // elapsed survives recomposition, and only the effect below writes it.
    var elapsed by remember { mutableStateOf(false) }
    // Keyed on active, so every change cancels any pending delay and restarts the effect; a true,
    // false, true flicker starts a fresh 300ms wait.
    LaunchedEffect(active) {
        // Resetting first stops a true left over from an earlier active period from carrying into
        // the next one.
        elapsed = false
        if (active) {
            delay(LOADING_DELAY_MS)
            elapsed = true
        }
    }
    // The AND with active returns false in the same frame active turns false, before the effect
    // has run. For example, a 200ms load never shows the placeholder, while a 500ms load shows it
    // from 300ms until it ends.
    return active && elapsed
}

/** 底部导航栏的 inset（没有时为 0.dp）。 */
@Composable
fun rememberNavigationBarInset(): Dp =
    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** 底部安全距离：导航栏 inset，为 0 时用 [bottomSafePaddingFallback]。 */
@Composable
fun rememberBottomSafePadding(): Dp {
    val inset = rememberNavigationBarInset()
    // For example, a 48dp navigation bar inset is returned as is; with no navigation bar the inset
    // is 0dp and the 16dp fallback applies.
    return if (inset > 0.dp) inset else bottomSafePaddingFallback
}
