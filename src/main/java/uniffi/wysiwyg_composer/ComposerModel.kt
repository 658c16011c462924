package uniffi.wysiwyg_composer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("NAME_SHADOWING")
open class ComposerModel: Disposable, AutoCloseable, ComposerModelInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action captures only the raw handle, not this wrapper. Calling clean() runs
        // it, which passes the handle to the native free function.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // A zero handle marks an object with no native counterpart. With no cleanable, destroy()
        // and the final decrement have nothing to free.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy() releases exactly once. Each call
    // in callWithHandle adds one while it runs, and the native object is freed only when the count
    // reaches 0. Example: two calls in flight make it 3, destroy() brings it to 2, and the finally
    // of whichever call ends last drops it to 0 and runs clean().
    private val callCounter = AtomicLong(1)

    // This is true as soon as destroy() has been called. The native object can outlive that until
    // in-flight calls finish.
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch frees the object only when no call is in flight. Otherwise the last
                // call's finally block in callWithHandle reaches 0 and does it.
                cleanable?.clean()
            }
        }
    }

    // destroy() is already guarded by compareAndSet, so repeated close() calls, for example from
    // nested use blocks, take at most one count off callCounter.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned handle while holding one count on callCounter, so a concurrent
    // destroy() cannot free the native object partway through a call. Throws IllegalStateException
    // once the count has reached 0.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // 0 means the final decrement has already happened and clean() has run or is running.
            // Incrementing from here would hand out a handle to a freed object.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // c + 1 would wrap to Long.MIN_VALUE, and later decrements could then reach 0 while
            // calls are still running.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is taken only after the increment, so the original handle is still live
            // while it is copied. If cloning throws, the finally block still undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't free anything.
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_free_composermodel(handle, status)
            }
        }
    }

    // Gives each call its own native handle instead of passing handle itself. A zero handle throws
    // InternalException, so every method on a NoHandle object fails before any native code runs.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_clone_composermodel(handle, status)
        }
    }

    /**
     * Returns the action states of the composer.
     */
    override fun actionStates(): Map<ComposerAction, ActionState> {
        // The native result is lifted only after callWithHandle has returned and released its
        // count. Lifting works on the returned value and needs no handle. Every returning method
        // below follows the same order.
        return FfiConverterMapTypeComposerActionTypeActionState.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_action_states(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Removes the character before the cursor if the selection is
     * collapsed, or removes the selected content otherwise.
     */
    override fun backspace(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_backspace(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles bold for the current selection.
     */
    override fun bold(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_bold(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Clears anything out of the model.
     */
    override fun clear(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_clear(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Applies or removes code block formatting to the selection, or to the
     * current block.
     */
    override fun codeBlock(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_code_block(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Triggers a panic in the native code.
     */
    override fun debugPanic() {
        // Returns nothing and lifts nothing. If the native call throws, the finally block in
        // callWithHandle still releases the count taken for this call.
        callWithHandle {
            uniffiRustCall() { status ->
                UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_debug_panic(it, status
                )
            }
        }
    }
    
    /**
     * Deletes the character after the cursor if the selection is
     * collapsed, or removes the selected content otherwise.
     */
    override fun delete(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_delete(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Deletes everything in the model between a pair of locations.
     */
    override fun deleteIn(start: kotlin.UInt, end: kotlin.UInt): ComposerUpdate {
        // Both positions are lowered as unsigned values. A Kotlin UInt cannot be negative, so no
        // sign check is needed on this side.
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_delete_in(it, FfiConverterUInt.lower(start), FfiConverterUInt.lower(end), status
                    )
                }
            }
        )
    }
    
    /**
     * Either:
     * - insert a line break (the BR variety)
     * - or end the current block, creating a new block below
     */
    override fun enter(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_enter(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get current content as an HTML string.
     */
    override fun getContentAsHtml(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_html(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get current content as a Markdown string.
     */
    override fun getContentAsMarkdown(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_markdown(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get current content as a message HTML string.
     */
    override fun getContentAsMessageHtml(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_message_html(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get current content as a message Markdown string.
     */
    override fun getContentAsMessageMarkdown(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_message_markdown(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get current content as a plain text string.
     */
    override fun getContentAsPlainText(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_plain_text(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Returns the current state of the composer.
     */
    override fun getCurrentDomState(): ComposerState {
        return FfiConverterTypeComposerState.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_current_dom_state(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Returns the action to take if a link is set on the current selection.
     */
    override fun getLinkAction(): LinkAction {
        return FfiConverterTypeLinkAction.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_link_action(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Get the state of mentions in the composer model.
     */
    override fun getMentionsState(): MentionsState {
        return FfiConverterTypeMentionsState.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_mentions_state(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Indents the selection.
     */
    override fun indent(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_indent(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles inline code for the current selection.
     */
    override fun inlineCode(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_inline_code(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Inserts an @room mention at the cursor's position.
     */
    override fun insertAtRoomMention(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_at_room_mention(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Inserts an @room mention at the suggested pattern position.
     */
    override fun insertAtRoomMentionAtSuggestion(suggestion: SuggestionPattern): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_at_room_mention_at_suggestion(it, FfiConverterTypeSuggestionPattern.lower(suggestion), status
                    )
                }
            }
        )
    }
    
    /**
     * Inserts a mention at the cursor's position.
     */
    override fun insertMention(url: String, text: String, attributes: List<Attribute>): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                // The attribute list is lowered as one sequence next to the two strings. An empty
                // list is passed as an empty sequence, not skipped.
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_mention(it, FfiConverterString.lower(url), FfiConverterString.lower(text), FfiConverterSequenceTypeAttribute.lower(attributes), status
                    )
                }
            }
        )
    }
    
    /**
     * Inserts a mention at the suggested pattern position.
     */
    override fun insertMentionAtSuggestion(url: String, text: String, suggestion: SuggestionPattern, attributes: List<Attribute>): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                // Takes the same arguments as insertMention plus the suggestion, which is lowered
                // in the position the native function expects, before the attributes.
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_mention_at_suggestion(it, FfiConverterString.lower(url), FfiConverterString.lower(text), FfiConverterTypeSuggestionPattern.lower(suggestion), FfiConverterSequenceTypeAttribute.lower(attributes), status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles italic for the current selection.
     */
    override fun italic(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_italic(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles an ordered list for the current selection.
     */
    override fun orderedList(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_ordered_list(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Adds a quote to the selection.
     */
    override fun quote(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_quote(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Redoes the last change.
     */
    override fun redo(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_redo(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Remove the link in the current selection.
     */
    override fun removeLinks(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_remove_links(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Replaces all the text content with new_text.
     */
    override fun replaceText(newText: String): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text(it, FfiConverterString.lower(newText), status
                    )
                }
            }
        )
    }
    
    /**
     * Replaces the text between the start and end UTF-16 code units with new_text.
     */
    override fun replaceTextIn(newText: String, start: kotlin.UInt, end: kotlin.UInt): ComposerUpdate {
        // Positions count UTF-16 code units, the same unit as Kotlin String indices and length, so
        // offsets taken from a String can be passed as they are. In "a😀b" the emoji takes two
        // units, so "b" spans 3 to 4.
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text_in(it, FfiConverterString.lower(newText), FfiConverterUInt.lower(start), FfiConverterUInt.lower(end), status
                    )
                }
            }
        )
    }
    
    /**
     * Replaces the text of the suggestion pattern with new_text,
     * optionally appending a space.
     */
    override fun replaceTextSuggestion(newText: String, suggestion: SuggestionPattern, appendSpace: kotlin.Boolean): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                // The suggestion and the flag are lowered together with the text in one native
                // call, so the replacement and the optional space arrive as a single update.
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text_suggestion(it, FfiConverterString.lower(newText), FfiConverterTypeSuggestionPattern.lower(suggestion), FfiConverterBoolean.lower(appendSpace), status
                    )
                }
            }
        )
    }
    
    /**
     * Select text in the given range of UTF-16 code units.
     */
    override fun select(startUtf16Codeunit: kotlin.UInt, endUtf16Codeunit: kotlin.UInt): ComposerUpdate {
        // Offsets are UTF-16 code units, as for replaceTextIn. In "a😀b", selecting the emoji alone
        // means 1 to 3.
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_select(it, FfiConverterUInt.lower(startUtf16Codeunit), FfiConverterUInt.lower(endUtf16Codeunit), status
                    )
                }
            }
        )
    }
    
    /**
     * Sets the current composer content to the HTML provided.
     */
    @Throws(DomCreationException::class)override fun setContentFromHtml(html: String): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                // Uses the error-aware call, so a native error status is raised as
                // DomCreationException. The methods using uniffiRustCall declare no checked
                // exception.
                uniffiRustCallWithError(DomCreationException.ErrorHandler) { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_content_from_html(it, FfiConverterString.lower(html), status
                    )
                }
            }
        )
    }
    
    /**
     * Sets the current composer content to the Markdown provided.
     */
    @Throws(DomCreationException::class)override fun setContentFromMarkdown(markdown: String): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                // Same error handling as setContentFromHtml: a native error status surfaces as
                // DomCreationException.
                uniffiRustCallWithError(DomCreationException.ErrorHandler) { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_content_from_markdown(it, FfiConverterString.lower(markdown), status
                    )
                }
            }
        )
    }
    
    /**
     * Sets the autocomplete custom_suggestion_patterns.
     */
    override fun setCustomSuggestionPatterns(customSuggestionPatterns: List<kotlin.String>)
        = callWithHandle {
    // Uses an expression body, so the return type is inferred from callWithHandle. Nothing is
    // lifted back because no converted value is returned.
    uniffiRustCall() { status ->
    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_custom_suggestion_patterns(it, FfiConverterSequenceString.lower(customSuggestionPatterns), status
    )
    }
}

    
    /**
     * Sets the link of the current selection.
     */
    override fun setLink(url: String, attributes: List<Attribute>): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_link(it, FfiConverterString.lower(url), FfiConverterSequenceTypeAttribute.lower(attributes), status
                    )
                }
            }
        )
    }
    
    /**
     * Sets a link with the given url and text.
     */
    override fun setLinkWithText(url: String, text: String, attributes: List<Attribute>): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_link_with_text(it, FfiConverterString.lower(url), FfiConverterString.lower(text), FfiConverterSequenceTypeAttribute.lower(attributes), status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles strikethrough for the current selection.
     */
    override fun strikeThrough(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_strike_through(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Returns the content in the example format.
     */
    override fun toExampleFormat(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_to_example_format(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Returns the content as a tree string.
     */
    override fun toTree(): String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_to_tree(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles underline for the current selection.
     */
    override fun underline(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_underline(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Undoes the last change.
     */
    override fun undo(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_undo(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Unindents the selection.
     */
    override fun unindent(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_unindent(it, status
                    )
                }
            }
        )
    }
    
    /**
     * Toggles an unordered list for the current selection.
     */
    override fun unorderedList(): ComposerUpdate {
        return FfiConverterTypeComposerUpdate.lift(
            callWithHandle {
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_unordered_list(it, status
                    )
                }
            }
        )
    }
    

    companion object
    

}
