/*
 * Draws each kind of Markdown block as Compose UI, taking text style, spacing and colours from
 * LocalMarkdownTheme. Render-model and layout-model variants of one kind share private generic
 * helpers. Each helper lays out the frame and calls a paint callback for the child blocks, so the
 * caller decides how children are drawn. Leaf kinds whose layout model only wraps a render block,
 * such as tables, figures and bibliography entries, unwrap it and reuse the render version. Math
 * and figures turn their source into a bitmap once per key, and fall back to text or a grey box
 * when that fails.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.model.*
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage
import java.io.File

// The block renderers that the painter dispatches to. RenderDiagramBlockWidgetModel is a stand-in.

private val monospace @Composable get() = LocalMarkdownTheme.current.bodyStyle.copy(fontFamily = FontFamily.Monospace)

/** Code on a tint, under its title or language; optional line numbers and highlighted lines. */
@Composable
internal fun FencedCodeBlockRenderer(
    code: String,
    language: String,
    title: String?,
    showLineNumbers: Boolean,
    startLine: Int,
    highlightedLines: Set<Int>,
    modifier: Modifier,
) {
    val theme = LocalMarkdownTheme.current
    // lines() splits on every line break, so a trailing newline yields a last, empty line that
    // still gets a number.
    val lines = code.lines()
    // The width of the largest line number, used to right-align all numbers: startLine 9 with two
    // lines ends at 10, width 2, so the first line reads " 9  a".
    val numberWidth = "${startLine + lines.size - 1}".length
    // The tint is the divider colour at quarter opacity, behind the whole block including its
    // header.
    Column(modifier.background(theme.dividerColor.copy(alpha = 0.25f)).padding(8.dp)) {
        // A null or empty title falls back to the language; when both are empty, no header row is
        // drawn.
        val header = if (title.isNullOrEmpty()) language else title
        if (header.isNotEmpty()) Text(header, style = monospace, fontWeight = FontWeight.Bold)
        // highlightedLines holds 1-based positions within the block and is compared without
        // startLine: with startLine 9, entry 1 tints the line numbered 9.
        lines.forEachIndexed { index, line ->
            val tint = if (index + 1 in highlightedLines) theme.linkColor.copy(alpha = 0.2f) else Color.Transparent
            // Numbers are padded on the left to numberWidth and followed by two spaces; without
            // line numbers, the line text stands alone.
            val number = if (showLineNumbers) "${startLine + index}".padStart(numberWidth) + "  " else ""
            // fillMaxWidth stretches the highlight tint across the block's full width, not just
            // across the text.
            Text(number + line, Modifier.fillMaxWidth().background(tint), style = monospace)
        }
    }
}

/** The formula typeset by jlatexmath; LaTeX it cannot parse shows as its source. */
@Composable
internal fun MathBlockRenderer(latex: String, modifier: Modifier) {
    // jlatexmath takes its size as a plain float, so the body font size is converted to pixels for
    // the current density.
    val size = with(LocalDensity.current) { LocalMarkdownTheme.current.bodyStyle.fontSize.toPx() }
    // Keyed on source and size, so typesetting reruns only when one of them changes, not on every
    // recomposition.
    val image = remember(latex, size) {
        // runCatching turns a parse failure, or an image that is not a BufferedImage, into null,
        // which selects the text fallback below.
        runCatching {
            (TeXFormula(latex).createBufferedImage(TeXConstants.STYLE_DISPLAY, size, java.awt.Color.BLACK, null) as BufferedImage)
                .toComposeImageBitmap()
        }.getOrNull()
    }
    // The LaTeX source doubles as the image's content description, which the tests look the image
    // up by.
    Box(modifier) { if (image != null) Image(image, latex) else Text(latex, style = monospace) }
}

/** Stand-in for a diagram engine, which is not part of this library: the source, framed, under its language. */
@Composable
internal fun RenderDiagramBlockWidgetModel(widget: DiagramBlockWidgetModel, modifier: Modifier) =
    TitledBox(widget.language, modifier) { Text(widget.source, style = monospace) }

/**
 * A 4 dp bar in the divider colour runs down the left edge at the block's full height, and the
 * content is inset 16 dp to clear it.
 */
@Composable
internal fun RenderBlockQuoteBlockModel(block: BlockQuoteBlockModel, modifier: Modifier, content: @Composable () -> Unit) {
    // The draw lambda is not composable, so the colour is read here, during composition.
    val color = LocalMarkdownTheme.current.dividerColor
    Box(modifier.drawBehind { drawRect(color, size = Size(4.dp.toPx(), size.height)) }.padding(start = 16.dp)) { content() }
}

/**
 * An admonition without its own title is headed by its kind.
 */
@Composable
internal fun RenderAdmonitionBlockModel(block: AdmonitionBlockModel, modifier: Modifier, contentSlot: @Composable () -> Unit) =
    TitledBox(block.title ?: block.kind, modifier, contentSlot)

/**
 * A custom container without a title is headed by its name, for example "details".
 */
@Composable
internal fun RenderCustomContainerBlockModel(block: CustomContainerBlockModel, modifier: Modifier, contentSlot: @Composable () -> Unit) =
    TitledBox(block.title ?: block.name, modifier, contentSlot)

/** A directive that no renderer is registered for: its tag, its args as key=value, then its content. */
@Composable
internal fun RenderDirectiveFallbackBlockModel(
    tagName: String,
    args: Map<String, String>,
    modifier: Modifier,
    contentSlot: (@Composable () -> Unit)?,
) = TitledBox(tagName, modifier) {
    // Each entry prints as key=value, with a space between entries, so {src=a.mp4} shows as
    // src=a.mp4; with no args this line is left out.
    if (args.isNotEmpty()) Text(args.entries.joinToString(" "), style = monospace)
    // Null when the directive has no children, and then only the header and args appear.
    contentSlot?.invoke()
}

/** A bordered, tinted box under a bold header. */
@Composable
private fun TitledBox(header: String, modifier: Modifier, content: @Composable () -> Unit) {
    val theme = LocalMarkdownTheme.current
    // Padding comes last, so the border and the tint both span the full box while the content sits
    // 8 dp in.
    Column(
        modifier.border(theme.dividerThickness, theme.dividerColor).background(theme.linkColor.copy(alpha = 0.06f)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
    ) {
        // The header counts as the first item, so blockSpacing separates it from the content as
        // well as the content's blocks from each other.
        Text(header, style = theme.bodyStyle, fontWeight = FontWeight.Bold)
        content()
    }
}

/** The HTML's text with its tags taken out. */
@Composable
internal fun RenderHtmlBlockModel(block: HtmlBlockModel, modifier: Modifier) =
    Text(block.html.replace(Regex("<[^>]*>"), ""), modifier, style = LocalMarkdownTheme.current.bodyStyle)

/**
 * The list's items go to paint one at a time; the generic helper draws both list models the same
 * way.
 */
@Composable
internal fun RenderListBlockModel(block: ListBlockModel, paint: @Composable (List<InternalRenderBlockModel>) -> Unit, modifier: Modifier) =
    ListItems(block.ordered, block.items, paint, modifier)

@Composable
internal fun RenderListLayoutBlockModel(block: LayoutListBlockModel, paint: @Composable (List<InternalLayoutBlockModel>) -> Unit, modifier: Modifier) =
    ListItems(block.ordered, block.items, paint, modifier)

@Composable
private fun <T> ListItems(ordered: Boolean, items: List<List<T>>, paint: @Composable (List<T>) -> Unit, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    // Items sit half a block spacing apart, 4 dp with the default theme.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
        // Numbers come from position alone, starting at 1: the second item reads "2.".
        items.forEachIndexed { index, item ->
            Row {
                // The marker takes a fixed 28 dp column, so item bodies line up whatever the
                // marker's width.
                Text(if (ordered) "${index + 1}." else "•", Modifier.width(28.dp), style = theme.bodyStyle)
                // weight(1f) gives the body all the remaining row width, so long text wraps
                // instead of running past the edge.
                Column(Modifier.weight(1f)) { paint(item) }
            }
        }
    }
}

/** A bordered grid of equal-width columns with a bold header row. */
@Composable
internal fun RenderTableBlockModel(block: TableBlockModel, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    // The header is treated as row 0 and set in bold; an empty rows list draws the header alone.
    Column(modifier) {
        (listOf(block.header) + block.rows).forEachIndexed { index, row ->
            Row(Modifier.height(IntrinsicSize.Min)) {
                // Each cell has weight 1, so the cells of a row share its width equally, and a row
                // with fewer cells gets wider ones. IntrinsicSize.Min on the row lets
                // fillMaxHeight stretch every cell, border included, to the height of the tallest.
                row.forEach { cell ->
                    Text(
                        cell,
                        Modifier.weight(1f).fillMaxHeight().border(theme.dividerThickness, theme.dividerColor).padding(6.dp),
                        style = theme.bodyStyle,
                        fontWeight = if (index == 0) FontWeight.Bold else null,
                    )
                }
            }
        }
    }
}

/**
 * The layout model carries the render table unchanged, so both draw identically.
 */
@Composable
internal fun RenderTableLayoutBlockModel(block: LayoutTableBlockModel, modifier: Modifier) = RenderTableBlockModel(block.block, modifier)

@Composable
internal fun RenderColumnsLayoutBlockModel(block: ColumnsLayoutBlockModel, paint: @Composable (List<InternalRenderBlockModel>) -> Unit, modifier: Modifier) =
    Columns(block.columns, paint, modifier)

@Composable
internal fun RenderColumnsLayoutGroupModel(block: LayoutColumnsBlockModel, paint: @Composable (List<InternalLayoutBlockModel>) -> Unit, modifier: Modifier) =
    Columns(block.columns, paint, modifier)

/**
 * Columns get equal shares of the width, spaced by blockSpacing; a single column fills the row.
 */
@Composable
private fun <T> Columns(columns: List<List<T>>, paint: @Composable (List<T>) -> Unit, modifier: Modifier) =
    Row(modifier, Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) {
        columns.forEach { Box(Modifier.weight(1f)) { paint(it) } }
    }

@Composable
internal fun RenderDefinitionListBlockModel(block: DefinitionListBlockModel, paint: @Composable (List<InternalRenderBlockModel>) -> Unit, modifier: Modifier) =
    Definitions(block.items, paint, modifier)

@Composable
internal fun RenderDefinitionListLayoutBlockModel(block: LayoutDefinitionListBlockModel, paint: @Composable (List<InternalLayoutBlockModel>) -> Unit, modifier: Modifier) =
    Definitions(block.items, paint, modifier)

/** Each term in bold, its definitions indented below it. */
@Composable
private fun <T> Definitions(items: List<Pair<String, List<T>>>, paint: @Composable (List<T>) -> Unit, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
        // Terms are bold and definitions sit 24 dp in; a term with no definitions is still shown
        // on its own.
        items.forEach { (term, definitions) ->
            Text(term, style = theme.bodyStyle, fontWeight = FontWeight.Bold)
            Column(Modifier.padding(start = 24.dp)) { paint(definitions) }
        }
    }
}

/**
 * The label goes to labelSlot and the children to contentSlot, so the caller controls how both are
 * drawn.
 */
@Composable
internal fun RenderFootnoteDefinitionBlockModel(
    block: FootnoteDefinitionBlockModel,
    modifier: Modifier,
    labelSlot: @Composable (String) -> Unit,
    contentSlot: @Composable (List<InternalRenderBlockModel>) -> Unit,
) = Footnote(block.label, block.children, labelSlot, contentSlot, modifier)

@Composable
internal fun RenderFootnoteLayoutBlockModel(
    block: LayoutFootnoteBlockModel,
    labelSlot: @Composable (String) -> Unit,
    contentSlot: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    modifier: Modifier,
) = Footnote(block.label, block.children, labelSlot, contentSlot, modifier)

@Composable
private fun <T> Footnote(
    label: String,
    children: List<T>,
    labelSlot: @Composable (String) -> Unit,
    contentSlot: @Composable (List<T>) -> Unit,
    modifier: Modifier,
) = Row(modifier, Arrangement.spacedBy(6.dp)) {
    // The brackets are added here, so label "1" reaches labelSlot as "[1]".
    labelSlot("[$label]")
    contentSlot(children)
}

@Composable
internal fun RenderTabBlockModel(block: TabBlockModel, paint: @Composable (List<InternalRenderBlockModel>) -> Unit, modifier: Modifier) =
    Tabs(block.tabs, paint, modifier)

@Composable
internal fun RenderTabLayoutBlockModel(block: LayoutTabBlockModel, paint: @Composable (List<InternalLayoutBlockModel>) -> Unit, modifier: Modifier) =
    Tabs(block.tabs, paint, modifier)

/** A row of tab titles, the first selected at start, and the selected tab's content below. */
@Composable
private fun <T> Tabs(tabs: List<Pair<String, List<T>>>, paint: @Composable (List<T>) -> Unit, modifier: Modifier) {
    // The selected index starts at 0 and is kept across recompositions of this block.
    var selected by remember { mutableIntStateOf(0) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) {
        PrimaryTabRow(selected) {
            // Clicking a tab writes its index, and the column recomposes with that tab's content.
            tabs.forEachIndexed { index, (title) -> Tab(index == selected, { selected = index }, text = { Text(title) }) }
        }
        // Only the selected tab's blocks are painted; the other tabs leave no nodes behind.
        paint(tabs[selected].second)
    }
}

/** Like the table of contents that PaintRenderBlock draws: two spaces of indentation per level below the top. */
@Composable
internal fun RenderTocLayoutBlockModel(block: LayoutTocBlockModel, modifier: Modifier) {
    val entries = block.block.entries
    // An empty table of contents emits nothing at all, so it takes no height.
    if (entries.isNotEmpty()) {
        val theme = LocalMarkdownTheme.current
        Column(modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
            entries.forEach {
                // The indent is two spaces for each level above 1, and levels at or below 1 get
                // none: level 3 gives four spaces, level 0 gives none.
                Text("  ".repeat((it.level - 1).coerceAtLeast(0)) + "• ${it.text}", color = theme.linkColor, style = theme.bodyStyle)
            }
        }
    }
}

/**
 * The key is shown in brackets before the text: key "k" with text "Book" gives "[k] Book".
 */
@Composable
internal fun RenderBibliographyBlockModel(block: BibliographyDefinitionBlockModel, modifier: Modifier) =
    Text("[${block.key}] ${block.text}", modifier, style = LocalMarkdownTheme.current.bodyStyle)

@Composable
internal fun RenderBibliographyLayoutBlockModel(block: LayoutBibliographyBlockModel, modifier: Modifier) =
    RenderBibliographyBlockModel(block.block, modifier)

/** The image file at the source, or a grey box when it cannot be read, with the caption below. */
@Composable
internal fun RenderFigureBlockModel(block: FigureBlockModel, modifier: Modifier) {
    // Keyed on the path, so the file is read and decoded again only when the source changes.
    val image = remember(block.source) {
        // A missing file, an empty path or bytes that Skia cannot decode all end up as null.
        runCatching { org.jetbrains.skia.Image.makeFromEncoded(File(block.source).readBytes()).toComposeImageBitmap() }.getOrNull()
    }
    // The image or its placeholder is centred horizontally above the caption.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The caption doubles as the content description; the grey 160 by 90 dp box holds the
        // place of an image that could not be read.
        if (image != null) Image(image, block.caption) else Box(Modifier.size(160.dp, 90.dp).background(Color.Gray))
        Text(block.caption, style = LocalMarkdownTheme.current.bodyStyle)
    }
}

@Composable
internal fun RenderFigureLayoutBlockModel(block: LayoutFigureBlockModel, modifier: Modifier) = RenderFigureBlockModel(block.block, modifier)

@Composable
internal fun ThematicBreakRenderer(modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    // A thematic break is a single divider line at the theme's thickness.
    HorizontalDivider(modifier, theme.dividerThickness, theme.dividerColor)
}

@Composable
internal fun PageBreakRenderer(modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    // A page break has blockSpacing above and below it and twice the divider thickness, so it
    // reads heavier than a thematic break.
    HorizontalDivider(modifier.padding(vertical = theme.blockSpacing), theme.dividerThickness * 2, theme.dividerColor)
}
