/*
 * Paints hand-built render and layout models and checks what appears on screen. Two tests check
 * that every block kind shows its text. The others each target one rule: directive dispatch,
 * long-press selection, prefetch indices, tab switching, table-of-contents indentation and empty
 * blocks. The last covers code numbering and the fallbacks for bad LaTeX and unreadable figures.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.example.*
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.*
import com.hrm.markdown.renderer.internal.selection.*
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class DefaultMarkdownComposePainterTest {
    /**
     * Matches text exactly, so leading spaces are part of what is checked, and it fails on the
     * first text that has no node.
     */
    private fun ComposeUiTest.assertShown(vararg texts: String) = texts.forEach { onNodeWithText(it).assertExists() }
    /**
     * The key is always "k", so an entry shows as "[k] " followed by its text, which makes it a
     * simple child block to look for.
     */
    private fun bib(text: String) = BibliographyDefinitionBlockModel(id(), "k", text)

    @Test
    fun paintsEveryLayoutKind() = runComposeUiTest {
        // Kinds that sampleBlocks lacks: columns, a definition list, an unreadable figure, a
        // bibliography entry, a footnote, a widget pairing a bibliography block with a diagram,
        // and an untitled admonition.
        val more = listOf(
            LayoutColumnsBlockModel(id(), listOf(listOf(text("Left")))), LayoutDefinitionListBlockModel(id(), listOf("Term" to listOf(text("Sense")))),
            LayoutFigureBlockModel(id(), FigureBlockModel(id(), "", "Caption")), LayoutBibliographyBlockModel(id(), bib("Book")),
            LayoutFootnoteBlockModel(id(), "1", listOf(text("Foot"))), LayoutWidgetBlockModel(id(), bib(""), DiagramBlockWidgetModel("dot", "a->b")),
            wrap(AdmonitionBlockModel(id(), "tip", null, emptyList()), text("Tip text.")),
        )
        setContent { CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleRegistry) { PaintLayoutBlockColumn(sampleBlocks() + more) } }
        // Derived values: "2." is the second ordered item, "kotlin" heads the untitled code block,
        // "  • Tabs" is a level 2 entry, "src=a.mp4" holds the unregistered directive's args, and
        // "[1]" is the bracketed footnote label.
        assertShown("Sample", "2.", "jlatexmath", "kotlin", "A quote.", "Admonition text.", "Pane A", "  • Tabs", "Badge: new", "src=a.mp4",
            "Directive text.", "Left", "Sense", "Caption", "[k] Book", "[1]", "Foot", "a->b", "Tip text.")
        // The math image exists only when typesetting succeeded, and its description is the LaTeX
        // source.
        onNodeWithContentDescription(SAMPLE_LATEX).assertExists()
    }

    @Test
    fun paintsRenderBlocks() = runComposeUiTest {
        setContent {
            PaintRenderBlockColumn(listOf(
                ListBlockModel(id(), false, listOf(listOf(bib("Item")))), TableBlockModel(id(), listOf("Head"), emptyList()), HtmlBlockModel(id(), "<b>Html</b>"),
                CustomContainerBlockModel(id(), "details", null), ColumnsLayoutBlockModel(id(), listOf(listOf(bib("Column")))),
                DefinitionListBlockModel(id(), listOf("Word" to emptyList())), FootnoteDefinitionBlockModel(id(), "2", listOf(bib("Note"))),
                TabBlockModel(id(), listOf("Tab" to listOf(bib("Pane")))), DiagramBlockModel(id(), DiagramBlockWidgetModel("mermaid", "")), bib("Cited"),
            ))
        }
        // Tags are stripped to leave "Html", the untitled container shows its name, and children
        // built from bibliography blocks show their "[k]" prefix.
        assertShown("[k] Item", "Head", "Html", "details", "[k] Column", "Word", "[2]", "[k] Note", "[k] Pane", "mermaid", "[k] Cited")
    }

    @Test
    fun directiveGoesToItsRendererWithContentOnlyForChildren() = runComposeUiTest {
        // The renderer prints its scope, so the test can see the tag, the args as a map string and
        // whether content was supplied.
        val registry = MarkdownDirectiveRegistry(mapOf("box" to @Composable { scope: DirectiveBlockRenderScope ->
            Text("${scope.tagName} ${scope.args} ${scope.content != null}")
            scope.content?.invoke()
        }))
        setContent {
            CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides registry) {
                // The first directive has a child and so gets content; the second has none and
                // gets null.
                PaintLayoutBlockColumn(listOf(wrap(DirectiveBlockModel(id(), "box", mapOf("a" to "1")), text("Boxed")), wrap(DirectiveBlockModel(id(), "box", emptyMap()))))
            }
        }
        // "{a=1}" and "{}" are the string forms of the two args maps.
        assertShown("box {a=1} true", "Boxed", "box {} false")
    }

    @Test
    fun longPressSelectsAndHighlightsAndAgainDeselects() = runComposeUiTest {
        val selection = MarkdownSelectionController()
        // Only a provided controller turns on long-press selection.
        setContent { CompositionLocalProvider(LocalMarkdownSelectionController provides selection) { PaintBlock(text("Pick")) } }
        val node = onNodeWithText("Pick")
        node.performTouchInput { longClick() }
        // Lets the text layout and the selection state settle before they are read.
        waitForIdle()
        // The text comes from the layout that the inline block registered, so this also checks the
        // registration.
        assertEquals("Pick", selection.selectedText)
        // The top-left pixel shows the highlight over a transparent background; its alpha byte
        // 0x55 comes to about 0.33.
        assertEquals(0.33f, node.captureToImage().toPixelMap()[0, 0].alpha, 0.01f)
        node.performTouchInput { longClick() }
        // A second long press on the same block removes it again.
        assertEquals(false, selection.hasSelection)
    }

    @Test
    fun prefetchLaysOutTheBlockAfterTheLastVisibleOne() = runComposeUiTest {
        val laidOut = mutableListOf<Int>()
        // Records every index that is laid out; each block is empty text because only the indices
        // matter.
        val document = MarkdownLayoutSource(20) { laidOut += it; text("") }
        val state = LazyListState()
        setContent {
            // Thirty 40 dp items in a 100 dp list show items 0 to 2; the document begins at list
            // item 1.
            LazyColumn(Modifier.height(100.dp), state) { items(30) { Box(Modifier.height(40.dp)) } }
            PrefetchNextMarkdownBlock(document, state, documentStartIndex = 1)
        }
        state.requestScrollToItem(10)
        waitForIdle()
        // The last visible item is 2, and 2 − 1 is block 1, so block 2 is prefetched. After
        // scrolling to 10, items 10 to 12 show, 12 − 1 = 11, so block 12 follows.
        assertEquals(listOf(2, 12), laidOut)
        // Any layout here would throw: null returns early, and 2 is the last of three blocks, so
        // nothing comes after it.
        MarkdownLayoutSource(3) { error("laid out $it") }.run { prefetchNextMarkdownBlock(null); prefetchNextMarkdownBlock(2) }
    }

    @Test
    fun clickingATabShowsItsContent() = runComposeUiTest {
        // Index 8 of sampleBlocks is the tab block with panes A and B.
        setContent { PaintBlock(sampleBlocks()[8]) }
        onNodeWithText("Tab B").performClick()
        onNodeWithText("Pane B").assertExists()
        // An unselected pane leaves no nodes at all.
        onNodeWithText("Pane A").assertDoesNotExist()
    }

    @Test
    fun tocIndentsByLevelAndEmptyBlocksEmitNothing() = runComposeUiTest {
        // Levels 0 and 3 test both ends of the indent rule: no indent, and two spaces per level
        // above 1.
        val toc = TocBlockModel(id(), listOf(TocEntry(0, "Top"), TocEntry(3, "Deep")))
        val empty = TocBlockModel(id(), emptyList())
        setContent {
            PaintRenderBlockColumn(listOf(toc))
            PaintBlock(LayoutTocBlockModel(id(), toc))
            Column(Modifier.testTag("empty")) {
                PaintRenderBlockColumn(listOf(empty, FallbackContainerBlockModel(id()), HtmlContainerBlockModel(id())))
                PaintBlock(LayoutTocBlockModel(id(), empty))
            }
        }
        // Two matches each: one from the render block and one from its layout form.
        onAllNodesWithText("• Top").assertCountEquals(2)
        onAllNodesWithText("    • Deep").assertCountEquals(2)
        // The empty tables of contents and the bare fallback and HTML containers together take no
        // height.
        onNodeWithTag("empty").assertHeightIsEqualTo(0.dp)
    }

    @Test
    fun codeNumbersLinesFromStartLineBadMathShowsItsSourceAndAnUnreadableFigureIsGrey() = runComposeUiTest {
        setContent {
            // The figure comes first, so its grey box sits at the top of the root; the code that
            // starts at 9 with two lines pads its numbers to width 2.
            PaintRenderBlockColumn(listOf(
                FigureBlockModel(id(), "", ""), CodeBlockModel(id(), "a\nb", "", null, true, 9, emptySet()),
                CodeBlockModel(id(), "c", "", null, false, 1, emptySet()), MathBlockModel(id(), "\\left("),
            ))
        }
        // " 9  a" has one space of padding and two spaces before the text; "c" has no number
        // because line numbers are off; the unparsable LaTeX shows as its source.
        assertShown(" 9  a", "10  b", "c", "\\left(")
        // The middle of the top row falls inside the centred grey box of the unreadable figure.
        assertEquals(Color.Gray, onRoot().captureToImage().toPixelMap().let { it[it.width / 2, 0] })
    }
}
