package com.hrm.markdown.renderer.internal.layout.engine

import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel

/** A document of [blockCount] blocks, each laid out on first use and kept. */
internal class MarkdownLayoutSource(
    val blockCount: Int,
    private val layoutBlock: (Int) -> InternalLayoutBlockModel,
) {
    private val blocks = HashMap<Int, InternalLayoutBlockModel>()

    fun block(index: Int) = blocks.getOrPut(index) { layoutBlock(index) }

    /** Lays out the block after [lastVisibleIndex] ahead of time, when the document has one. */
    fun prefetchNextMarkdownBlock(lastVisibleIndex: Int?) {
        val next = (lastVisibleIndex ?: return) + 1
        if (next in 0 until blockCount) block(next)
    }
}
