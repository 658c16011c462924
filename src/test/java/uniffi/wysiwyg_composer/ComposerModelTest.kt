/*
 * Exercises the composer through its public methods and checks the HTML, plain-text and state
 * results that each call returns. Every test starts from model and depends on getting it fresh and
 * empty, because offsets and undo history assume nothing came earlier. Most edits are asserted
 * through the ComposerUpdate they return, and the rest through getters. Selections and offsets
 * count UTF-16 code units throughout.
 */
package uniffi.wysiwyg_composer

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ComposerModelTest {
    private val model = newComposerModel()
    private val url = "https://matrix.to/#/@alice:x.org"

    /**
     * Most assertions only need the HTML from an update, not its selection or suggestion.
     */
    private fun html(update: ComposerUpdate) = update.state.html

    @Test
    fun createAndDispose() {
        val other = newComposerModel()
        other.replaceText("a")
        // The second close must be harmless, and a call after close throws IllegalStateException
        // instead of reaching the native side.
        other.close()
        other.close()
        assertTrue(other.uniffiIsDestroyed)
        assertFailsWith<IllegalStateException> { other.getContentAsHtml() }
        model.destroy()
        assertFailsWith<IllegalStateException> { model.bold() }
        // A model with no handle has nothing native to call, and fails with InternalException.
        assertFailsWith<InternalException> { ComposerModel(NoHandle).bold() }
    }

    @Test
    fun editText() {
        model.replaceText("hello world")
        model.select(0u, 5u)
        assertEquals("hi world", html(model.replaceText("hi")))
        // Offsets 3 to 8 cover "world" in "hi world", and backspace then removes the character
        // before the cursor at 8.
        assertEquals("hi there", html(model.replaceTextIn("there", 3u, 8u)))
        assertEquals("hi ther", html(model.backspace()))
        model.select(0u, 0u)
        // With the cursor at 0, delete removes forward: "h"; deleteIn(1u, 2u) then drops the
        // space.
        assertEquals("i ther", html(model.delete()))
        assertEquals("ither", html(model.deleteIn(1u, 2u)))
        assertEquals("<p>i</p><p>ther</p>", html(model.enter()))
        assertEquals("", html(model.clear()))
    }

    @Test
    fun offsetsAreUtf16Units() {
        model.replaceText("a\uD83D\uDE00b")
        // The emoji takes units 1 and 2, so "b" sits at 3 and 3 to 4 replaces only it; selecting 1
        // to 3 then removes the whole pair.
        assertEquals("a\uD83D\uDE00c", html(model.replaceTextIn("c", 3u, 4u)))
        model.select(1u, 3u)
        assertEquals("ac", html(model.backspace()))
    }

    @Test
    fun inlineFormatting() {
        model.replaceText("abcde")
        listOf(model::bold, model::italic, model::underline, model::strikeThrough, model::inlineCode)
            .forEachIndexed { i, format -> model.select(i.toUInt(), i.toUInt() + 1u); format() }
        assertEquals("<strong>a</strong><em>b</em><u>c</u><del>d</del><code>e</code>", model.getContentAsHtml())
        model.select(0u, 1u)
        // Applying bold again to an already bold selection removes it.
        assertEquals("a<em>b</em>", html(model.bold()).take(11))
        model.select(0u, 0u)
        // With a collapsed cursor, italic only takes effect on the text typed next.
        model.italic()
        assertEquals("<em>x</em>a", html(model.replaceText("x")).take(11))
    }

    @Test
    fun blocks() {
        model.replaceText("a")
        assertEquals("<ol><li>a</li></ol>", html(model.orderedList()))
        model.enter()
        model.replaceText("b")
        // enter inside a list item starts a new item, and indent nests it in the previous one.
        assertEquals("<ol><li>a<ol><li>b</li></ol></li></ol>", html(model.indent()))
        assertEquals("<ol><li>a</li><li>b</li></ol>", html(model.unindent()))
        assertEquals("<ol><li>a</li></ol><ul><li>b</li></ul>", html(model.unorderedList()))
        // The list boundary counts as one unit, so 0 to 3 spans both "a" and "b".
        model.select(0u, 3u)
        assertEquals("<blockquote><p>a</p><p>b</p></blockquote>", html(model.quote()))
        assertEquals("<pre><code>a\nb</code></pre>", html(model.codeBlock()))
    }

    @Test
    fun undoRedo() {
        model.replaceText("a")
        model.replaceText("b")
        assertEquals("a", html(model.undo()))
        assertEquals("", html(model.undo()))
        assertEquals("a", html(model.redo()))
        model.replaceText("c")
        // Typing "c" discards the redo history, so redo returns the content unchanged.
        assertEquals("ac", html(model.redo()))
    }

    @Test
    fun links() {
        model.replaceText("go here")
        model.select(3u, 7u)
        assertEquals(LinkAction.Create, model.getLinkAction())
        assertEquals("go <a href=\"https://x\">here</a>", html(model.setLink("https://x", listOf())))
        model.select(5u, 5u)
        // A collapsed cursor inside a link offers Edit with that link's URL.
        assertEquals(LinkAction.Edit("https://x"), model.getLinkAction())
        assertEquals("go here", html(model.removeLinks()))
        model.select(7u, 7u)
        // At the end with nothing selected, a link needs its own text, hence CreateWithText.
        assertEquals(LinkAction.CreateWithText, model.getLinkAction())
        assertEquals("go here<a href=\"https://y\">!</a>", html(model.setLinkWithText("https://y", "!", listOf())))
        model.inlineCode()
        assertEquals(LinkAction.Disabled, model.getLinkAction())
    }

    @Test
    fun mentions() {
        model.insertMention(url, "Alice", listOf())
        model.insertMention("https://matrix.to/#/!room:x.org", "Room", listOf())
        model.insertMention("https://matrix.to/#/#alias:x.org", "Alias", listOf())
        model.insertMention(url, "Alice", listOf())
        // Inserting the same user twice yields one entry; ids come from the end of each mention's
        // URL and are sorted by their leading sigil.
        assertEquals(MentionsState(listOf("@alice:x.org"), listOf("!room:x.org"), listOf("#alias:x.org"), false), model.getMentionsState())
        model.insertAtRoomMention()
        assertTrue(model.getMentionsState().hasAtRoomMention)
    }

    @Test
    fun suggestions() {
        val at = model.replaceText("hi @al").suggestion!!
        assertEquals(SuggestionPattern("@", "al", 3u, 6u), at)
        val mention = model.insertMentionAtSuggestion(url, "Alice", at, listOf())
        assertEquals("hi <a href=\"$url\">Alice</a>", html(mention))
        // Consuming the suggestion clears it from the returned update.
        assertNull(mention.suggestion)
        model.replaceTextSuggestion("#room", model.replaceText(" #ro").suggestion!!, true)
        model.setCustomSuggestionPatterns(listOf(":)"))
        val custom = model.replaceText(":)").suggestion!!
        // "hi Alice #room " is 15 units, with the mention counted by its text, so the custom key
        // ":)" spans 15 to 17 with empty text.
        assertEquals(SuggestionPattern(":)", "", 15u, 17u), custom)
        model.insertAtRoomMentionAtSuggestion(custom)
        assertEquals("hi Alice #room @room", model.getContentAsPlainText())
        assertTrue(model.getMentionsState().hasAtRoomMention)
    }

    @Test
    fun export() {
        model.replaceText("Hi bob ")
        model.select(3u, 6u)
        model.bold()
        model.select(7u, 7u)
        model.insertMention(url, "Alice", listOf(Attribute("data-x", "1")))
        model.insertAtRoomMention()
        val content = "<a href=\"$url\" data-x=\"1\">Alice</a>@room"
        // Plain HTML and Markdown keep the extra data-x attribute, while the message forms below
        // drop it, and message Markdown writes the mention as a Markdown link.
        assertEquals("Hi <strong>bob</strong> $content", model.getContentAsHtml())
        assertEquals("Hi **bob** $content", model.getContentAsMarkdown())
        assertEquals("Hi <strong>bob</strong> <a href=\"$url\">Alice</a>@room", model.getContentAsMessageHtml())
        assertEquals("Hi **bob** [Alice]($url)@room", model.getContentAsMessageMarkdown())
        assertEquals("Hi bob Alice@room", model.getContentAsPlainText())
    }

    @Test
    fun inspect() {
        model.replaceText("ab")
        model.select(0u, 1u)
        model.bold()
        assertEquals(ComposerState("<strong>a</strong>b", 0u, 1u), model.getCurrentDomState())
        // Braces mark the selection and the bar the cursor; toTree indents each nested node by two
        // spaces.
        assertEquals("{<strong>a}|</strong>b", model.toExampleFormat())
        assertEquals("root\n  p\n    strong\n      \"a\"\n    \"b\"\n", model.toTree())
    }

    @Test
    fun import() {
        val html = "<ol><li><em>x</em></li></ol><p>y &amp; <a href=\"u\">z</a></p>"
        assertEquals(html, html(model.setContentFromHtml(html)))
        // Plain text puts a newline between blocks and decodes the &amp; entity.
        assertEquals("x\ny & z", model.getContentAsPlainText())
        val markdown = model.setContentFromMarkdown("**b** [l](u)\n- i\n```\nc\n```")
        assertEquals("<p><strong>b</strong> <a href=\"u\">l</a></p><ul><li>i</li></ul><pre><code>c</code></pre>", html(markdown))
    }

    @Test
    fun badHtmlLeavesContent() {
        model.replaceText("kept")
        // Mismatched and unclosed tags are both rejected, and the earlier content survives the
        // failed call.
        assertFailsWith<DomCreationException> { model.setContentFromHtml("<strong>a</em>") }
        assertFailsWith<DomCreationException> { model.setContentFromHtml("<em>a") }
        assertEquals("kept", model.getContentAsHtml())
    }

    @Test
    fun actionStates() {
        // An empty model has no list item, so indenting is disabled.
        assertEquals(ActionState.DISABLED, model.actionStates()[ComposerAction.INDENT])
        model.replaceText("a")
        model.select(0u, 1u)
        model.bold()
        model.orderedList()
        val states = model.actionStates()
        // The map has an entry for every action, not just for the applicable ones.
        assertEquals(ComposerAction.entries.toSet(), states.keys)
        assertEquals(ActionState.REVERSED, states[ComposerAction.BOLD])
        assertEquals(ActionState.REVERSED, states[ComposerAction.ORDERED_LIST])
        assertEquals(ActionState.ENABLED, states[ComposerAction.INDENT])
        // The item already sits at the top level, so unindent is disabled.
        assertEquals(ActionState.DISABLED, states[ComposerAction.UNINDENT])
        assertEquals(ActionState.DISABLED, states[ComposerAction.REDO])
    }

    @Test
    fun debugPanic() {
        val error = assertFailsWith<InternalException> { model.debugPanic() }
        assertEquals("debug panic", error.message)
        // The model keeps working after the panic.
        assertEquals("ok", html(model.replaceText("ok")))
    }
}
