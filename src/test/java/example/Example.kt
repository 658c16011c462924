/*
 * Drives the composer end to end as a plain program and prints its HTML, Markdown and mentions
 * state.
 */
package example

import uniffi.wysiwyg_composer.Attribute
import uniffi.wysiwyg_composer.newComposerModel

// Types a few words, makes one bold, adds a link, and prints what the composer holds.
fun main() {
    // use closes the model when the block ends, even on an exception.
    newComposerModel().use { composer ->
        composer.replaceText("Hello brave world")
        composer.select(6u, 11u)
        composer.bold()
        // 17 is the text's length, so the cursor lands at its end.
        composer.select(17u, 17u)
        composer.replaceText(", see ")
        composer.setLinkWithText("https://example.org", "the docs", listOf(Attribute("rel", "noopener")))
        println("HTML:     " + composer.getContentAsHtml())
        println("Markdown: " + composer.getContentAsMarkdown())
        println("Mentions: " + composer.getMentionsState())
    }
}
