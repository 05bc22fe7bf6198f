/*
 * Defines blocks after layout, the form the painter walks. Kinds with children mirror their render
 * counterparts but hold laid-out children, so one generic renderer helper serves both forms. Leaf
 * kinds such as tables, figures, tables of contents and bibliography entries just wrap their
 * render model. LayoutRenderBlockModel wraps any other render block together with its laid-out
 * children.
 */
package com.hrm.markdown.renderer.internal.layout.model

import androidx.compose.ui.text.AnnotatedString
import com.hrm.markdown.renderer.internal.core.model.*

internal data class LayoutRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

/** A block after layout, as the painter draws it. */
internal sealed interface InternalLayoutBlockModel {
    // The example's wrap helper reuses the render block's id here, so a wrapper and its block can
    // share one identity.
    val identity: BlockIdentity
}

/** A render block with its laid-out children. */
internal data class LayoutRenderBlockModel(
    override val identity: BlockIdentity,
    val bounds: LayoutRect,
    val contentBounds: LayoutRect,
    val block: InternalRenderBlockModel,
    val children: List<InternalLayoutBlockModel> = emptyList(),
) : InternalLayoutBlockModel
/** Inline text: heading size, emphasis and links are spans of [text]. */
internal data class LayoutInlineBlockModel(override val identity: BlockIdentity, val text: AnnotatedString, val showDivider: Boolean = false) :
    InternalLayoutBlockModel
/**
 * Pairs a block with the widget it draws; the tests expect the widget's content to show even when
 * the block is of an unrelated kind.
 */
internal data class LayoutWidgetBlockModel(override val identity: BlockIdentity, val block: InternalRenderBlockModel, val widget: BlockWidgetModel) :
    InternalLayoutBlockModel
/**
 * One list of laid-out children per item, matching ListBlockModel.
 */
internal data class LayoutListBlockModel(override val identity: BlockIdentity, val ordered: Boolean, val items: List<List<InternalLayoutBlockModel>>) :
    InternalLayoutBlockModel
internal data class LayoutColumnsBlockModel(override val identity: BlockIdentity, val columns: List<List<InternalLayoutBlockModel>>) :
    InternalLayoutBlockModel
internal data class LayoutDefinitionListBlockModel(override val identity: BlockIdentity, val items: List<Pair<String, List<InternalLayoutBlockModel>>>) :
    InternalLayoutBlockModel
internal data class LayoutTabBlockModel(override val identity: BlockIdentity, val tabs: List<Pair<String, List<InternalLayoutBlockModel>>>) :
    InternalLayoutBlockModel
internal data class LayoutFootnoteBlockModel(override val identity: BlockIdentity, val label: String, val children: List<InternalLayoutBlockModel>) :
    InternalLayoutBlockModel
/**
 * Carries the render table itself, and its renderer draws it exactly as the render table.
 */
internal data class LayoutTableBlockModel(override val identity: BlockIdentity, val block: TableBlockModel) : InternalLayoutBlockModel
internal data class LayoutFigureBlockModel(override val identity: BlockIdentity, val block: FigureBlockModel) : InternalLayoutBlockModel
/**
 * The entries come from the wrapped TocBlockModel; an empty list draws nothing.
 */
internal data class LayoutTocBlockModel(override val identity: BlockIdentity, val block: TocBlockModel) : InternalLayoutBlockModel
internal data class LayoutBibliographyBlockModel(override val identity: BlockIdentity, val block: BibliographyDefinitionBlockModel) :
    InternalLayoutBlockModel
