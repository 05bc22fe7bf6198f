/*
 * Builds the scope handed to a registered directive renderer from the directive's tag, its args
 * and its optional content.
 */
package com.hrm.markdown.renderer.internal.adapter

import androidx.compose.runtime.Composable
import com.hrm.markdown.renderer.DirectiveBlockRenderScope

internal fun createDirectiveBlockRenderScope(
    tagName: String,
    args: Map<String, String>,
    content: (@Composable () -> Unit)?,
) = DirectiveBlockRenderScope(tagName, args, content)
