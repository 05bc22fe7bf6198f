/*
 * Builds a small document by hand and shows it in a desktop window, and also supplies the helpers
 * that the painter tests reuse. Blocks are made directly as layout models with zero bounds, so no
 * layout engine is involved, and MarkdownLayoutSource hands them out by index. The window provides
 * a selection controller and a directive registry, paints each block in a LazyColumn and lists the
 * selected text below.
 */
package com.hrm.markdown.renderer.example

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.internal.compose.*
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.*
import com.hrm.markdown.renderer.internal.selection.*

private var lastId = 0
/**
 * Ids come from a process-wide counter, giving "b0", "b1" and so on, so every block made here gets
 * a distinct id, even across calls.
 */
internal fun id() = BlockIdentity("b${lastId++}")
internal fun text(text: String) = LayoutInlineBlockModel(id(), AnnotatedString(text))
private val zero = LayoutRect(0f, 0f, 0f, 0f)
/**
 * The wrapper reuses the render block's identity, and its bounds are zero because nothing here is
 * measured.
 */
internal fun wrap(block: InternalRenderBlockModel, vararg children: InternalLayoutBlockModel) =
    LayoutRenderBlockModel(block.identity, zero, zero, block, children.toList())

/**
 * jlatexmath typesets this formula, so the tests can find the image by this text as its content
 * description.
 */
internal const val SAMPLE_LATEX = "e^{i\\pi} + 1 = 0"

/** A short document, already laid out. */
internal fun sampleBlocks(): List<InternalLayoutBlockModel> {
    // Three lines; with highlightedLines {2} below, the println line is the one tinted.
    val code = "fun main() {\n    println(\"Hi\")\n}"
    // Order matters, because the tests take index 8 for the tab block. The first entry is a
    // heading written as a bold 26 sp span with a divider. The last two are a registered tag
    // without children and an unregistered tag with one child.
    return listOf(
        LayoutInlineBlockModel(id(), AnnotatedString("Sample", SpanStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold)), true),
        text("A paragraph: long-press it."),
        LayoutListBlockModel(id(), true, listOf(listOf(text("One")), listOf(text("Two")))),
        LayoutTableBlockModel(id(), TableBlockModel(id(), listOf("Kind", "Drawn as"), listOf(listOf("Math", "jlatexmath")))),
        LayoutWidgetBlockModel(id(), CodeBlockModel(id(), code, "kotlin", null, true, 1, setOf(2)), CodeBlockWidgetModel(code, "kotlin", null)),
        LayoutWidgetBlockModel(id(), MathBlockModel(id(), SAMPLE_LATEX), MathBlockWidgetModel(SAMPLE_LATEX)),
        wrap(BlockQuoteBlockModel(id()), text("A quote.")),
        wrap(AdmonitionBlockModel(id(), "note", null, listOf(ParagraphBlockModel(id()))), text("Admonition text.")),
        LayoutTabBlockModel(id(), listOf("Tab A" to listOf(text("Pane A")), "Tab B" to listOf(text("Pane B")))),
        LayoutTocBlockModel(id(), TocBlockModel(id(), listOf(TocEntry(1, "Sample"), TocEntry(2, "Tabs")))),
        wrap(DirectiveBlockModel(id(), "badge", mapOf("label" to "new"))),
        wrap(DirectiveBlockModel(id(), "video", mapOf("src" to "a.mp4")), text("Directive text.")),
    )
}

/**
 * Only "badge" is registered, so the "video" directive gets the fallback that prints its args.
 */
internal val sampleRegistry =
    MarkdownDirectiveRegistry(mapOf("badge" to @Composable { scope: DirectiveBlockRenderScope -> Text("Badge: ${scope.args["label"]}") }))

fun main() = application {
    Window(::exitApplication, title = "Markdown example") {
        val blocks = remember { sampleBlocks() }
        // blocks::get turns layout into a plain lookup, and remember keeps both the list and the
        // source across recompositions.
        val document = remember { MarkdownLayoutSource(blocks.size, blocks::get) }
        val selection = remember { MarkdownSelectionController() }
        val state = rememberLazyListState()
        // Start index 0, because the document's blocks are the only items in the list, so list and
        // block indices match.
        PrefetchNextMarkdownBlock(document, state, documentStartIndex = 0)
        // The providers wrap the painted blocks, so long-press selection and the badge renderer
        // apply to them.
        CompositionLocalProvider(LocalMarkdownSelectionController provides selection, LocalMarkdownDirectiveRegistry provides sampleRegistry) {
            Column(Modifier.padding(16.dp)) {
                LazyColumn(Modifier.weight(1f), state, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each block is fetched through the source when its item is composed.
                    items(document.blockCount) { PaintBlock(document.block(it)) }
                }
                // This line reads snapshot state, so it updates as blocks are selected or
                // deselected.
                Text("Selected: ${selection.selectedText}")
            }
        }
    }
}
