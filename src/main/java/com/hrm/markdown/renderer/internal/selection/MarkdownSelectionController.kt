/*
 * Tracks which blocks have been selected by long press and recovers their text. Inline blocks
 * register their measured text layout under their stable id, and selectedText joins the text of
 * the selected ids that have one. Both collections are snapshot state, so composables and draw
 * code that read them update when the selection or the layouts change.
 */
package com.hrm.markdown.renderer.internal.selection

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect

/** The selected blocks, in selection order, and the text layouts that inline blocks hand in. */
internal class MarkdownSelectionController {
    /**
     * Stable ids in the order they were selected; toggle keeps each id at most once.
     */
    private val selected = mutableStateListOf<String>()
    /**
     * The latest layout for each id; a later registration replaces the earlier one.
     */
    private val textLayouts = mutableStateMapOf<String, Pair<List<LayoutRect>, TextLayoutResult>>()

    val hasSelection get() = selected.isNotEmpty()

    /** The text of the selected blocks, one per line. */
    val selectedText get() = selected.mapNotNull { textLayouts[it]?.second?.layoutInput?.text }.joinToString("\n")

    fun isSelected(stableId: String) = stableId in selected

    fun toggle(stableId: String) {
        // remove returns false when the id was absent, and only then is the id appended, so a
        // second toggle deselects.
        if (!selected.remove(stableId)) selected += stableId
    }

    fun registerTextLayout(stableId: String, placements: List<LayoutRect>, result: TextLayoutResult) {
        textLayouts[stableId] = placements to result
    }
}

/**
 * Null by default, so blocks outside a provider get neither selection gestures nor a highlight.
 */
internal val LocalMarkdownSelectionController = staticCompositionLocalOf<MarkdownSelectionController?> { null }

/** A long press toggles the block's selection; a selected block is drawn highlighted. */
internal fun Modifier.selectableBlock(block: InternalLayoutBlockModel, controller: MarkdownSelectionController?): Modifier {
    if (controller == null) return this
    val id = block.identity.stableId
    // Keyed on id and controller, so the gesture handler restarts if either changes; drawBehind
    // reads the selection state and redraws when it toggles.
    return pointerInput(id, controller) { detectTapGestures(onLongPress = { controller.toggle(id) }) }
        .drawBehind { if (controller.isSelected(id)) drawRect(Color(0x553D8BFD)) }
}
