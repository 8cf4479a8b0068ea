/*
 * Shows the one-time receipt for a key that was just created or reset. The screen has a fixed top
 * bar above a scrolling column. That column holds either the key with a warning, a copy action and
 * two delivery notes, or only a notice card, and ends with a done button. KeyReceiptScreen
 * composes the stateless helpers DeepWarningCard and CopyKeyButton, and CopyKeyButton draws
 * CopyGlyph. The caller provides the receipt and the isReset flag, and gets outcomes back through
 * showMessage, onBack and onDone; the screen holds no state except its scroll position.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.theme.BrandOnDark
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.InkSoft
import com.milevo.admin.ui.theme.OnDeepMuted
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Teal

/**
 * 子空间记录凭据页。
 *
 * 展示明文记录凭据 key，并可一键复制。创建与重置共用本页，
 * 由 [isReset] 切换标题、警告与完成按钮文案。
 *
 * [receipt] 为 null（回执已被取走）时本页只显示失效提示卡片。
 */
@Composable
fun KeyReceiptScreen(
    receipt: KeyReceipt?,
    isReset: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here during composition because the copy onClick lambda is not composable, so it cannot
    // read a CompositionLocal itself.
    val clipboard = LocalClipboardManager.current
    // Both message strings are resolved now for the same reason: stringResource cannot be called
    // from inside the click handler, which only picks one of these two ready strings.
    val copiedText = stringResource(R.string.pu_rcp_copied)
    val copyFailedText = stringResource(R.string.pu_rcp_copy_failed)
    // The same isReset flag also switches the warning lines and the done button label further
    // down, so all three always agree.
    val title = stringResource(if (isReset) R.string.pu_rcp_title_reset else R.string.pu_rcp_title_created)

    Column(modifier = modifier.fillMaxSize().background(Paper)) {
        ScreenTopBar(title, onBack = onBack)

        // weight(1f) gives this column all the height left under the top bar, so only the content
        // scrolls and the top bar stays in place. The horizontal padding comes after
        // verticalScroll, so it sits inside the scrolled content.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            // With no receipt, only the card saying the receipt is gone is shown, with no warning,
            // no copy button and no steps, but the done button below still appears.
            if (receipt == null) {
                Spacer(Modifier.height(6.dp))
                // 失效卡片：回执只能看一次
                AsterCard {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.pu_rcp_gone),
                            color = Ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else {
                // ★ 深色安全警告
                DeepWarningCard(isReset = isReset)

                Spacer(Modifier.height(22.dp))

                // subjectName is passed as the format argument of the title string, so the
                // resource is expected to hold a placeholder for it.
                Text(
                    text = stringResource(R.string.pu_rcp_key_title, receipt.subjectName),
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))

                // ★ 明文凭据 key（等宽字，可选中）
                AsterCard {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.pu_rcp_key_label),
                            color = Secondary,
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Wrapping the key lets the user long-press and select it by hand, as an
                        // alternative to the copy button.
                        SelectionContainer {
                            Text(
                                text = receipt.plaintextKey,
                                color = Ink,
                                fontSize = 17.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 24.sp,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                // runCatching turns any exception thrown by setText into false, so a clipboard
                // failure shows the copy-failed message instead of crashing; ok is true only when
                // setText returns normally. receipt is known to be non-null inside this else
                // branch, so the lambda reads plaintextKey directly.
                CopyKeyButton(
                    text = stringResource(R.string.pu_rcp_copy),
                    onClick = {
                        val ok = runCatching { clipboard.setText(AnnotatedString(receipt.plaintextKey)); true }.getOrDefault(false)
                        showMessage(if (ok) copiedText else copyFailedText)
                    },
                )

                Spacer(Modifier.height(18.dp))
                // This card holds a bold heading and two fixed text lines; none of them depend on
                // isReset or on the receipt's fields.
                AsterCard {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.pu_rcp_delivery_title),
                            color = Ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(R.string.pu_rcp_delivery_l1), color = InkSoft, fontSize = 12.sp, lineHeight = 18.sp)
                        Text(stringResource(R.string.pu_rcp_delivery_l2), color = InkSoft, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
            }

            // This spacer and the button sit outside the if/else, so they are laid out the same
            // way whether or not a receipt exists.
            Spacer(Modifier.height(28.dp))
            // 完成：重置回子空间详情，创建回列表。
            OutlineButton(
                text = stringResource(if (isReset) R.string.pu_rcp_done_detail else R.string.pu_rcp_done_list),
                onClick = onDone,
            )

            // The trailing 28dp leaves room below the button when the column is scrolled to its
            // end.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** 深色安全警告卡：标题 + 两行提示，[isReset] 切换提示文案。 */
@Composable
private fun DeepWarningCard(isReset: Boolean) {
    // The title row stays the same in both modes; only the two body lines below change with
    // isReset.
    DeepCard {
        Column(modifier = Modifier.padding(18.dp)) {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Arguments are positional: icon, a null content description (so the lock is
                // decorative and skipped by accessibility services), an 18dp size and the
                // BrandOnDark tint.
                androidx.compose.material3.Icon(
                    Icons.Filled.Lock, null, Modifier.size(18.dp), BrandOnDark,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.pu_rcp_warn_title),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Each line picks its reset or created text on its own, so both resource pairs must
            // exist for the card to read correctly in either mode.
            Text(
                text = stringResource(if (isReset) R.string.pu_rcp_reset_warn_l1 else R.string.pu_rcp_warn_l1),
                color = OnDeepMuted, fontSize = 12.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(if (isReset) R.string.pu_rcp_reset_warn_l2 else R.string.pu_rcp_warn_l2),
                color = OnDeepMuted, fontSize = 12.sp, lineHeight = 18.sp,
            )
        }
    }
}

/** 整宽青色复制按钮：复制图形 + 文案。 */
@Composable
private fun CopyKeyButton(text: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the teal fill and the press ripple
    // follow the 14dp rounded corners rather than a plain rectangle.
    Box(
        modifier = Modifier.fillMaxWidth().height(55.dp).clip(RoundedCornerShape(14.dp))
            .background(Teal).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fill is passed as Teal to match the button's background, so the front square
            // hides the back square's lines where they overlap without leaving a visible patch.
            CopyGlyph(Color.White, Teal)
            Spacer(Modifier.width(10.dp))
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** 复制图形：两个错位叠放的圆角方框，前一个以 [fill] 填底遮住后一个。 */
@Composable
private fun CopyGlyph(stroke: Color, fill: Color) {
    // Both squares use this 12dp size; with the 6dp offset below, the back square spans 6 to 18dp
    // and ends flush with the 18dp box.
    val square = 12.dp
    Box(modifier = Modifier.size(18.dp)) {
        // Drawn first, so it sits underneath. It has only a border, with no fill.
        Box(
            Modifier.offset(6.dp, 6.dp).size(square)
                .border(1.5.dp, stroke, RoundedCornerShape(3.dp)),
        )
        // Drawn second at the origin, covering 0 to 12dp. Its background is laid down before its
        // border, so the fill covers the back square's border inside the 6 to 12dp overlap while
        // its own border stays on top.
        Box(
            Modifier.size(square).background(fill)
                .border(1.5.dp, stroke, RoundedCornerShape(3.dp)),
        )
    }
}
