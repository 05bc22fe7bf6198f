/*
 * Turns laid-out and compiled markdown block models into Compose UI by choosing a renderer for
 * each block type. PaintBlock handles layout blocks and PaintRenderBlock handles compiled render
 * blocks. Both hand container renderers a function reference back into this file (the Children or
 * Column helpers), so nested content goes through the same dispatch again. PaintCompiledBlock
 * wraps a bare render block in a LayoutRenderBlockModel so compiled children can reuse
 * PaintRenderBlock. Tables, widgets, inline blocks and HTML blocks are tied to the ambient
 * selection controller through selectableBlock. PrefetchNextMarkdownBlock runs beside this,
 * reporting scroll progress to the layout source.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.block.RenderBibliographyLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderColumnsLayoutGroupModel
import com.hrm.markdown.renderer.block.RenderFigureLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderListLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderTableLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderTabLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderDefinitionListLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderFootnoteLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderHtmlBlockModel
import com.hrm.markdown.renderer.block.RenderTocLayoutBlockModel
import com.hrm.markdown.renderer.internal.core.model.CodeBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.HeadingBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlParagraphBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.ParagraphBlockModel
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutWidgetBlockModel
import com.hrm.markdown.renderer.internal.selection.LocalMarkdownSelectionController
import com.hrm.markdown.renderer.internal.selection.selectableBlock
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reports scroll progress to the document so it can prepare upcoming blocks. documentStartIndex is
 * the list position of the document's first block, and it is subtracted from the list index. For
 * example, a last visible list index of 12 with documentStartIndex 2 reaches
 * prefetchNextMarkdownBlock as 10.
 */
@Composable
internal fun PrefetchNextMarkdownBlock(
    document: MarkdownLayoutSource,
    state: LazyListState,
    documentStartIndex: Int,
) {
    // Keyed on all three inputs, so a new document, list state or start offset cancels the running
    // collection and starts a fresh one.
    LaunchedEffect(document, state, documentStartIndex) {
        // Last visible list item, as an index relative to the start of the document.
        snapshotFlow {
            // Emits null when no items are visible. The result can be negative while only items
            // before the document are on screen: list index 1 with a start of 2 gives -1.
            // distinctUntilChanged drops repeats, so scrolling within the same last item calls the
            // document only once.
            state.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { listIndex ->
                listIndex - documentStartIndex
            }
        }
            .distinctUntilChanged()
            .collect(document::prefetchNextMarkdownBlock)
    }
}

/**
 * Every branch fills the width. List and definition-list renderers get PaintLayoutBlockChildren,
 * which emits children straight into the renderer's own layout. Columns, tabs and footnotes get
 * PaintLayoutBlockColumn, which wraps the children in a Column spaced by theme.blockSpacing.
 */
@Composable
internal fun PaintBlock(block: InternalLayoutBlockModel) {
    when (block) {
        is LayoutRenderBlockModel -> PaintRenderBlock(block)
        is LayoutListBlockModel -> RenderListLayoutBlockModel(block, ::PaintLayoutBlockChildren, Modifier.fillMaxWidth())
        is LayoutColumnsBlockModel -> RenderColumnsLayoutGroupModel(block, ::PaintLayoutBlockColumn, Modifier.fillMaxWidth())
        is LayoutTableBlockModel -> {
            // The controller comes from a composition local and may be null, as PaintInlineBlock
            // checks. It is passed to selectableBlock unchanged in either case.
            val selectionController = LocalMarkdownSelectionController.current
            RenderTableLayoutBlockModel(
                block,
                Modifier.fillMaxWidth().selectableBlock(block, selectionController),
            )
        }
        is LayoutDefinitionListBlockModel -> RenderDefinitionListLayoutBlockModel(block, ::PaintLayoutBlockChildren, Modifier.fillMaxWidth())
        is LayoutFigureBlockModel -> RenderFigureLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutTocBlockModel -> RenderTocLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutBibliographyBlockModel -> RenderBibliographyLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutTabBlockModel -> RenderTabLayoutBlockModel(block, ::PaintLayoutBlockColumn, Modifier.fillMaxWidth())
        is LayoutFootnoteBlockModel -> RenderFootnoteLayoutBlockModel(
            block,
            { label -> Text(text = label, style = LocalMarkdownTheme.current.bodyStyle) },
            { children -> PaintLayoutBlockColumn(children) },
            Modifier.fillMaxWidth(),
        )
        is LayoutWidgetBlockModel -> {
            // The selectable, full-width modifier is built here and handed to PaintWidgetBlock,
            // which passes it on to whichever widget renderer it picks.
            val selectionController = LocalMarkdownSelectionController.current
            PaintWidgetBlock(block, Modifier.fillMaxWidth().selectableBlock(block, selectionController))
        }
        is LayoutInlineBlockModel -> PaintInlineBlock(block)
    }
}

/**
 * Dispatches on the compiled model in block.block. Block quotes, admonitions, custom containers,
 * directives and fallback or HTML containers take their content from the layout children in
 * block.children. Lists, columns, definition lists, footnote definitions and tabs take it from the
 * compiled model, through the PaintRenderBlock helpers. Paragraphs, headings, HTML paragraphs and
 * fallback leaves paint nothing in this function.
 */
@Composable
private fun PaintRenderBlock(block: LayoutRenderBlockModel) {
    when (val renderBlock = block.block) {
        is com.hrm.markdown.renderer.internal.core.model.CodeBlockModel -> com.hrm.markdown.renderer.block.FencedCodeBlockRenderer(
            renderBlock.code,
            renderBlock.language,
            renderBlock.title,
            renderBlock.showLineNumbers,
            renderBlock.startLine,
            renderBlock.highlightedLines,
            Modifier.fillMaxWidth(),
        )
        is MathBlockModel -> com.hrm.markdown.renderer.block.MathBlockRenderer(renderBlock.latex, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.BlockQuoteBlockModel -> com.hrm.markdown.renderer.block.RenderBlockQuoteBlockModel(renderBlock, Modifier.fillMaxWidth()) {
            // The quote body comes from the layout children, not from renderBlock, so it goes back
            // through PaintBlock.
            PaintLayoutBlockColumn(block.children)
        }
        is com.hrm.markdown.renderer.internal.core.model.ListBlockModel -> com.hrm.markdown.renderer.block.RenderListBlockModel(renderBlock, ::PaintRenderBlockChildren, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.TableBlockModel -> com.hrm.markdown.renderer.block.RenderTableBlockModel(renderBlock, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.AdmonitionBlockModel -> com.hrm.markdown.renderer.block.RenderAdmonitionBlockModel(renderBlock, Modifier.fillMaxWidth(), contentSlot = {
            if (block.children.isNotEmpty()) {
                // The spaced Column is emitted only when there are children. An admonition without
                // a body still draws its frame, but its content slot stays empty.
                val theme = LocalMarkdownTheme.current
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        })
        is com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel -> {
            // selectableBlock receives the layout wrapper block, not renderBlock, in the same way
            // as the table branch in PaintBlock.
            val selectionController = LocalMarkdownSelectionController.current
            RenderHtmlBlockModel(
                renderBlock,
                Modifier.fillMaxWidth().selectableBlock(block, selectionController),
            )
        }
        is com.hrm.markdown.renderer.internal.core.model.CustomContainerBlockModel -> com.hrm.markdown.renderer.block.RenderCustomContainerBlockModel(renderBlock, Modifier.fillMaxWidth(), contentSlot = {
            if (block.children.isNotEmpty()) {
                // Same shape as the admonition slot: children are spaced by theme.blockSpacing,
                // and nothing is emitted when the container is empty.
                val theme = LocalMarkdownTheme.current
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        })
        is com.hrm.markdown.renderer.internal.core.model.ColumnsLayoutBlockModel -> com.hrm.markdown.renderer.block.RenderColumnsLayoutBlockModel(renderBlock, ::PaintRenderBlockColumn, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.DefinitionListBlockModel -> com.hrm.markdown.renderer.block.RenderDefinitionListBlockModel(renderBlock, ::PaintRenderBlockChildren, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel -> com.hrm.markdown.renderer.block.RenderFootnoteDefinitionBlockModel(
            renderBlock,
            Modifier.fillMaxWidth(),
            labelSlot = { label -> Text(text = label, style = LocalMarkdownTheme.current.bodyStyle) },
            contentSlot = { children -> PaintRenderBlockColumn(children) },
        )
        is com.hrm.markdown.renderer.internal.core.model.TocBlockModel -> {
            // An empty entry list paints nothing at all, not even an empty Column.
            val entries = renderBlock.entries
            if (entries.isNotEmpty()) {
                val theme = LocalMarkdownTheme.current
                // Entries sit closer together than ordinary blocks, at half of theme.blockSpacing.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
                    entries.forEach { entry ->
                        // Two spaces of indentation per level below the top one.
                        val indent = "  ".repeat((entry.level - 1).coerceAtLeast(0))
                        // For a level 3 entry the text is four spaces, a bullet, a space and then
                        // the entry text. Levels of 1 or below get no indent because of the
                        // coerceAtLeast. Every line uses the theme's link colour.
                        Text(text = "$indent• ${entry.text}", color = theme.linkColor, style = theme.bodyStyle)
                    }
                }
            }
        }
        is com.hrm.markdown.renderer.internal.core.model.PageBreakBlockModel -> com.hrm.markdown.renderer.block.PageBreakRenderer(Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.DirectiveBlockModel -> {
            // Looks up a renderer registered for this directive's tag name. A null result means
            // none is registered, and the built-in fallback is drawn instead.
            val directiveRenderer = com.hrm.markdown.renderer.LocalMarkdownDirectiveRegistry.current
                .findBlockDirectiveRenderer(renderBlock.tagName)
            if (directiveRenderer != null) {
                // The content lambda is null when there are no children, so a registered renderer
                // can tell an empty directive apart from one with a body. When present, the lambda
                // paints the children in a spaced Column.
                val scope = com.hrm.markdown.renderer.internal.adapter.createDirectiveBlockRenderScope(
                    tagName = renderBlock.tagName,
                    args = renderBlock.args,
                    content = if (block.children.isNotEmpty()) {
                        { PaintLayoutBlockColumn(block.children) }
                    } else {
                        null
                    },
                )
                // The registered renderer is called with only the scope and no modifier, so its
                // size and width are its own choice.
                directiveRenderer(scope)
            } else {
                // Unlike the registered path, the fallback receives PaintLayoutBlockChildren
                // without a wrapping Column, and it is given a full-width modifier.
                com.hrm.markdown.renderer.block.RenderDirectiveFallbackBlockModel(
                    tagName = renderBlock.tagName,
                    args = renderBlock.args,
                    modifier = Modifier.fillMaxWidth(),
                    contentSlot = if (block.children.isNotEmpty()) {
                        { PaintLayoutBlockChildren(block.children) }
                    } else {
                        null
                    },
                )
            }
        }
        is com.hrm.markdown.renderer.internal.core.model.TabBlockModel -> com.hrm.markdown.renderer.block.RenderTabBlockModel(renderBlock, ::PaintRenderBlockColumn, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel -> com.hrm.markdown.renderer.block.RenderBibliographyBlockModel(renderBlock, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.FigureBlockModel -> com.hrm.markdown.renderer.block.RenderFigureBlockModel(renderBlock, Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.DiagramBlockModel -> com.hrm.markdown.renderer.block.RenderDiagramBlockWidgetModel(
            widget = renderBlock.widget as DiagramBlockWidgetModel,
            modifier = Modifier.fillMaxWidth(),
        )
        is com.hrm.markdown.renderer.internal.core.model.ThematicBreakBlockModel -> com.hrm.markdown.renderer.block.ThematicBreakRenderer(Modifier.fillMaxWidth())
        is com.hrm.markdown.renderer.internal.core.model.FallbackContainerBlockModel -> {
            // Draws no frame of its own: only the children are painted, in a spaced Column, and
            // nothing is drawn when there are none.
            if (block.children.isNotEmpty()) {
                val theme = LocalMarkdownTheme.current
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        }
        is com.hrm.markdown.renderer.internal.core.model.HtmlContainerBlockModel -> {
            // Same behaviour as the fallback container: the children are painted in a spaced
            // Column, with no surrounding decoration.
            if (block.children.isNotEmpty()) {
                val theme = LocalMarkdownTheme.current
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        }
        is HtmlParagraphBlockModel,
        is ParagraphBlockModel,
        is HeadingBlockModel -> Unit
        is com.hrm.markdown.renderer.internal.core.model.FallbackLeafBlockModel -> Unit
    }
}

/**
 * Paints a block of laid-out inline text. The whole Column carries selectableBlock, and text
 * layouts are handed to the selection controller under the block's stableId.
 */
@Composable
private fun PaintInlineBlock(block: LayoutInlineBlockModel) {
    // The controller read here decides two things: the modifier built below, and whether a
    // text-layout callback is passed down.
    val selectionController = LocalMarkdownSelectionController.current
    val inlineModifier = Modifier
        .fillMaxWidth()
        .selectableBlock(block, selectionController)
    Column(
        modifier = inlineModifier,
        verticalArrangement = Arrangement.Top,
    ) {
        PaintInlineLayoutContent(
            block = block,
            modifier = Modifier.fillMaxWidth(),
            onInlineLayout = null,
            // Text layouts are only reported while a selection is active.
            onTextItemLayout = if (selectionController == null || !selectionController.hasSelection) {
                null
            } else {
                // The remember is keyed on the stableId and the controller, so recompositions
                // reuse the same callback. Because it sits inside the branch, clearing the
                // selection drops the remembered lambda, and a new one is built when a selection
                // next appears.
                remember(block.identity.stableId, selectionController) {
                    { placements, result ->
                        selectionController.registerTextLayout(block.identity.stableId, placements, result)
                    }
                }
            },
        )
        // The divider sits 4dp under the text and takes its thickness and colour from the theme.
        if (block.showDivider) {
            val theme = LocalMarkdownTheme.current
            HorizontalDivider(
                modifier = Modifier.padding(top = 4.dp),
                thickness = theme.dividerThickness,
                color = theme.dividerColor,
            )
        }
    }
}

/**
 * Paints compiled blocks with theme.blockSpacing between them. PaintRenderBlockChildren is the
 * variant without the wrapping Column.
 */
@Composable
internal fun PaintRenderBlockColumn(blocks: List<InternalRenderBlockModel>) {
    val theme = LocalMarkdownTheme.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
        PaintRenderBlockChildren(blocks)
    }
}

/**
 * Emits the blocks directly into the caller's layout. Each block is keyed by its stableId, so
 * inserting or reordering siblings keeps composition state with the block rather than with its
 * position.
 */
@Composable
internal fun PaintRenderBlockChildren(blocks: List<InternalRenderBlockModel>) {
    blocks.forEach { block ->
        key(block.identity.stableId) {
            PaintCompiledBlock(block)
        }
    }
}

/**
 * Layout counterpart of PaintRenderBlockColumn: a full-width Column with theme.blockSpacing
 * between children.
 */
@Composable
internal fun PaintLayoutBlockColumn(blocks: List<InternalLayoutBlockModel>) {
    val theme = LocalMarkdownTheme.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
        PaintLayoutBlockChildren(blocks)
    }
}

/**
 * Each layout block is keyed by its stableId and painted through PaintBlock, so nested containers
 * recurse back into the main dispatch.
 */
@Composable
internal fun PaintLayoutBlockChildren(blocks: List<InternalLayoutBlockModel>) {
    blocks.forEach { block ->
        key(block.identity.stableId) {
            PaintBlock(block)
        }
    }
}

/**
 * Lets a compiled block be painted through PaintRenderBlock by giving it a layout wrapper with the
 * same identity. The bounds are zero rectangles, and PaintRenderBlock itself never reads them. The
 * children argument is not passed, so branches that read block.children get whatever the
 * constructor defaults to.
 */
@Composable
private fun PaintCompiledBlock(block: InternalRenderBlockModel) {
    PaintRenderBlock(
        LayoutRenderBlockModel(
            identity = block.identity,
            bounds = com.hrm.markdown.renderer.internal.layout.model.LayoutRect(0f, 0f, 0f, 0f),
            contentBounds = com.hrm.markdown.renderer.internal.layout.model.LayoutRect(0f, 0f, 0f, 0f),
            block = block,
        )
    )
}

/**
 * The modifier usually arrives from PaintBlock, already selectable. The code text, language and
 * title come from the widget itself.
 */
@Composable
private fun PaintWidgetBlock(block: LayoutWidgetBlockModel, modifier: Modifier = Modifier.fillMaxWidth()) {
    when (val widget = block.widget) {
        is CodeBlockWidgetModel -> {
            val codeBlock = block.block as? com.hrm.markdown.renderer.internal.core.model.CodeBlockModel
            com.hrm.markdown.renderer.block.FencedCodeBlockRenderer(
                code = widget.code,
                language = widget.language,
                title = widget.title,
                showLineNumbers = codeBlock?.showLineNumbers ?: true,
                startLine = codeBlock?.startLine ?: 1,
                highlightedLines = codeBlock?.highlightedLines ?: emptySet(),
                modifier = modifier,
            )
        }
        is MathBlockWidgetModel -> com.hrm.markdown.renderer.block.MathBlockRenderer(widget.latex, modifier)
        is DiagramBlockWidgetModel -> com.hrm.markdown.renderer.block.RenderDiagramBlockWidgetModel(widget, modifier)
    }
}
