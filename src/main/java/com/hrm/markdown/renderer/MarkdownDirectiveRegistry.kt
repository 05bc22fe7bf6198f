package com.hrm.markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** What a block directive's renderer gets: its tag, its args and, when it has children, their content. */
class DirectiveBlockRenderScope internal constructor(
    val tagName: String,
    val args: Map<String, String>,
    val content: (@Composable () -> Unit)?,
)

/** Block directive renderers by tag name. */
class MarkdownDirectiveRegistry(
    private val blockRenderers: Map<String, @Composable (DirectiveBlockRenderScope) -> Unit> = emptyMap(),
) {
    fun findBlockDirectiveRenderer(tagName: String) = blockRenderers[tagName]
}

val LocalMarkdownDirectiveRegistry = staticCompositionLocalOf { MarkdownDirectiveRegistry() }
