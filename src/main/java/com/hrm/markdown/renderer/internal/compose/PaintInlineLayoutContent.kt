/*
 * Draws an inline block as themed text and, once Compose has measured it, reports the measured
 * layout to whichever callbacks are set.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect

/** Paints inline text and hands its layout to the callbacks, also to one that arrives after the layout. */
@Composable
internal fun PaintInlineLayoutContent(
    block: LayoutInlineBlockModel,
    modifier: Modifier,
    onInlineLayout: ((TextLayoutResult) -> Unit)?,
    onTextItemLayout: ((List<LayoutRect>, TextLayoutResult) -> Unit)?,
) {
    // Keyed on block, so a new block starts with no layout instead of reporting the previous
    // block's.
    var layout by remember(block) { mutableStateOf<TextLayoutResult?>(null) }
    Text(block.text, modifier, style = LocalMarkdownTheme.current.bodyStyle, onTextLayout = { layout = it })
    // Keyed on the layout and on both callbacks, so a callback supplied after the text was
    // measured still receives the current layout.
    LaunchedEffect(layout, onInlineLayout, onTextItemLayout) {
        // Nothing is reported before the first measurement.
        val result = layout ?: return@LaunchedEffect
        onInlineLayout?.invoke(result)
        val size = result.size
        // One rectangle covering the whole text, from the origin to its measured width and height
        // in pixels.
        onTextItemLayout?.invoke(listOf(LayoutRect(0f, 0f, size.width.toFloat(), size.height.toFloat())), result)
    }
}
