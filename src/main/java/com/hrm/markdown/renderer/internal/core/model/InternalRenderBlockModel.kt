/*
 * Defines the compiled, pre-layout form of every Markdown block as immutable data classes under
 * one sealed interface, so a when over them must cover every kind. Each model carries a
 * BlockIdentity. The layout models wrap or mirror these, and the block renderers read their fields
 * directly. Container kinds hold child models in nested lists: one list per item, column, tab or
 * definition. Widget blocks describe what they draw through the separate sealed BlockWidgetModel.
 */
package com.hrm.markdown.renderer.internal.core.model

/** Identifies a block across compositions: its key and its selection id. */
internal data class BlockIdentity(val stableId: String)

/** A compiled Markdown block, before layout. */
internal sealed interface InternalRenderBlockModel {
    /**
     * The identity is part of data-class equality, so two otherwise equal blocks with different
     * ids are unequal, which matters wherever a block serves as a remember key.
     */
    val identity: BlockIdentity
}

internal data class ParagraphBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class HeadingBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class HtmlParagraphBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class FallbackLeafBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class BlockQuoteBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class PageBreakBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class ThematicBreakBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
/**
 * The tests expect this kind and HtmlContainerBlockModel to take no height when painted in a
 * render-block column.
 */
internal data class FallbackContainerBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel
internal data class HtmlContainerBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel

/**
 * startLine is the number printed on the first line; highlightedLines are 1-based positions inside
 * the block, compared without startLine.
 */
internal data class CodeBlockModel(
    override val identity: BlockIdentity,
    val code: String,
    val language: String,
    val title: String?,
    val showLineNumbers: Boolean,
    val startLine: Int,
    val highlightedLines: Set<Int>,
) : InternalRenderBlockModel

internal data class MathBlockModel(override val identity: BlockIdentity, val latex: String) : InternalRenderBlockModel
internal data class HtmlBlockModel(override val identity: BlockIdentity, val html: String) : InternalRenderBlockModel
/**
 * One inner list per item, so an item can hold several blocks; ordered items are numbered by
 * position, starting at 1.
 */
internal data class ListBlockModel(override val identity: BlockIdentity, val ordered: Boolean, val items: List<List<InternalRenderBlockModel>>) :
    InternalRenderBlockModel
/**
 * Cells are plain strings; a row may have a different number of cells from the header, and each
 * row still splits its width evenly.
 */
internal data class TableBlockModel(override val identity: BlockIdentity, val header: List<String>, val rows: List<List<String>>) :
    InternalRenderBlockModel
/**
 * A null title makes the kind the header of the box.
 */
internal data class AdmonitionBlockModel(
    override val identity: BlockIdentity,
    val kind: String,
    val title: String?,
    val children: List<InternalRenderBlockModel>,
) : InternalRenderBlockModel
/**
 * A null title makes the name the header.
 */
internal data class CustomContainerBlockModel(override val identity: BlockIdentity, val name: String, val title: String?) : InternalRenderBlockModel
internal data class ColumnsLayoutBlockModel(override val identity: BlockIdentity, val columns: List<List<InternalRenderBlockModel>>) :
    InternalRenderBlockModel
/** Each term with its definitions. */
internal data class DefinitionListBlockModel(override val identity: BlockIdentity, val items: List<Pair<String, List<InternalRenderBlockModel>>>) :
    InternalRenderBlockModel
/**
 * The label is stored bare; brackets are added only when it is drawn.
 */
internal data class FootnoteDefinitionBlockModel(override val identity: BlockIdentity, val label: String, val children: List<InternalRenderBlockModel>) :
    InternalRenderBlockModel
/**
 * Level 1 is the top level; levels below 1 are indented like level 1.
 */
internal data class TocEntry(val level: Int, val text: String)
internal data class TocBlockModel(override val identity: BlockIdentity, val entries: List<TocEntry>) : InternalRenderBlockModel
/**
 * The tests expect a registered tag to reach its renderer with these args, and an unregistered tag
 * to show them as key=value.
 */
internal data class DirectiveBlockModel(override val identity: BlockIdentity, val tagName: String, val args: Map<String, String>) :
    InternalRenderBlockModel
/** Each tab's title with its content. */
internal data class TabBlockModel(override val identity: BlockIdentity, val tabs: List<Pair<String, List<InternalRenderBlockModel>>>) :
    InternalRenderBlockModel
/**
 * The key is printed in brackets before the text.
 */
internal data class BibliographyDefinitionBlockModel(override val identity: BlockIdentity, val key: String, val text: String) : InternalRenderBlockModel
/** The image file at [source] with its caption. */
internal data class FigureBlockModel(override val identity: BlockIdentity, val source: String, val caption: String) : InternalRenderBlockModel
/**
 * The widget decides what is drawn: the tests expect a DiagramBlockWidgetModel's language to
 * appear as the header.
 */
internal data class DiagramBlockModel(override val identity: BlockIdentity, val widget: BlockWidgetModel) : InternalRenderBlockModel

/** What a widget block draws. */
internal sealed interface BlockWidgetModel
/**
 * The widget forms of code, math and diagram blocks carry only what their renderers need.
 */
internal data class CodeBlockWidgetModel(val code: String, val language: String, val title: String?) : BlockWidgetModel
internal data class MathBlockWidgetModel(val latex: String) : BlockWidgetModel
internal data class DiagramBlockWidgetModel(val language: String, val source: String) : BlockWidgetModel
