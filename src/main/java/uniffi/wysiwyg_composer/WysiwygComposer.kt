/*
 * Binds Kotlin to a native rich-text composer library through JNA: every native call takes a model
 * handle plus a status structure, and values cross as byte buffers. Arguments are lowered into
 * buffers allocated by the native side, which then owns and frees them, while results come back in
 * buffers that consume reads and then frees. uniffiRustCallWithError checks the status after each
 * call, turning code 1 into the call's own exception and any other nonzero code into
 * InternalException. The converter objects read and write the big-endian layout, so the enums'
 * declaration order must follow the native variant numbers.
 */
package uniffi.wysiwyg_composer

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// The rest of the bindings. Inside buffers values are big-endian, enum variants numbered from 1.

interface Disposable {
    /**
     * Releases the native counterpart; the tests show that after it, further calls throw
     * IllegalStateException.
     */
    fun destroy()
}

// Marks the ComposerModel constructor that wraps a handle from the native library.
object UniffiWithHandle

// Marks the ComposerModel constructor for an object with no native counterpart.
object NoHandle

/**
 * Offsets taken by these methods count UTF-16 code units, so a character outside the Basic
 * Multilingual Plane spans two of them.
 */
interface ComposerModelInterface {
    fun actionStates(): Map<ComposerAction, ActionState>
    fun backspace(): ComposerUpdate
    fun bold(): ComposerUpdate
    fun clear(): ComposerUpdate
    fun codeBlock(): ComposerUpdate
    /**
     * Makes the native side panic on purpose; the panic surfaces as InternalException carrying the
     * panic message, and the model stays usable afterwards.
     */
    fun debugPanic()
    fun delete(): ComposerUpdate
    fun deleteIn(start: UInt, end: UInt): ComposerUpdate
    fun enter(): ComposerUpdate
    fun getContentAsHtml(): String
    fun getContentAsMarkdown(): String
    fun getContentAsMessageHtml(): String
    fun getContentAsMessageMarkdown(): String
    fun getContentAsPlainText(): String
    fun getCurrentDomState(): ComposerState
    fun getLinkAction(): LinkAction
    fun getMentionsState(): MentionsState
    fun indent(): ComposerUpdate
    fun inlineCode(): ComposerUpdate
    fun insertAtRoomMention(): ComposerUpdate
    fun insertAtRoomMentionAtSuggestion(suggestion: SuggestionPattern): ComposerUpdate
    fun insertMention(url: String, text: String, attributes: List<Attribute>): ComposerUpdate
    fun insertMentionAtSuggestion(url: String, text: String, suggestion: SuggestionPattern, attributes: List<Attribute>): ComposerUpdate
    fun italic(): ComposerUpdate
    fun orderedList(): ComposerUpdate
    fun quote(): ComposerUpdate
    fun redo(): ComposerUpdate
    fun removeLinks(): ComposerUpdate
    fun replaceText(newText: String): ComposerUpdate
    fun replaceTextIn(newText: String, start: UInt, end: UInt): ComposerUpdate
    /**
     * Replaces the text covered by suggestion with newText; appendSpace adds a trailing space
     * after it.
     */
    fun replaceTextSuggestion(newText: String, suggestion: SuggestionPattern, appendSpace: Boolean): ComposerUpdate
    fun select(startUtf16Codeunit: UInt, endUtf16Codeunit: UInt): ComposerUpdate
    fun setContentFromHtml(html: String): ComposerUpdate
    fun setContentFromMarkdown(markdown: String): ComposerUpdate
    /**
     * Adds keys that produce a SuggestionPattern when typed, next to the built-in "@", "#" and
     * "/".
     */
    fun setCustomSuggestionPatterns(customSuggestionPatterns: List<String>)
    fun setLink(url: String, attributes: List<Attribute>): ComposerUpdate
    fun setLinkWithText(url: String, text: String, attributes: List<Attribute>): ComposerUpdate
    fun strikeThrough(): ComposerUpdate
    fun toExampleFormat(): String
    fun toTree(): String
    fun underline(): ComposerUpdate
    fun undo(): ComposerUpdate
    fun unindent(): ComposerUpdate
    fun unorderedList(): ComposerUpdate
}

/**
 * Creates a new, empty composer model.
 */
fun newComposerModel(): ComposerModel {
    // The native call returns an opaque Long handle, which the marker-selected constructor wraps;
    // a failing status throws before any model exists.
    return ComposerModel(UniffiWithHandle, uniffiRustCall() { status ->
        UniffiLib.uniffi_uniffi_wysiwyg_composer_fn_func_new_composer_model(status)
    })
}

/**
 * The order must not change: the map converter picks entries[n - 1] for wire value n, so BOLD is 1
 * and QUOTE is 14.
 */
enum class ComposerAction {
    BOLD, ITALIC, STRIKE_THROUGH, UNDERLINE, INLINE_CODE, LINK, UNDO, REDO, ORDERED_LIST,
    UNORDERED_LIST, INDENT, UNINDENT, CODE_BLOCK, QUOTE
}

/**
 * Decoded as entries[n - 1] like ComposerAction, so ENABLED is 1, REVERSED 2 and DISABLED 3; the
 * tests show REVERSED for a format or list that is already applied.
 */
enum class ActionState { ENABLED, REVERSED, DISABLED }

// The content as HTML, and the selection in UTF-16 code units.
data class ComposerState(val html: String, val start: UInt, val end: UInt)

// key is "@", "#", "/" or the custom pattern matched; text is the word after the key.
data class SuggestionPattern(val key: String, val text: String, val start: UInt, val end: UInt)

/**
 * suggestion is null unless the text at the cursor matches a suggestion key.
 */
data class ComposerUpdate(val state: ComposerState, val suggestion: SuggestionPattern?)

/**
 * Wire tags 1 to 4 follow the declaration order here, and only Edit carries a payload: the link's
 * URL.
 */
sealed class LinkAction {
    data object CreateWithText : LinkAction()
    data object Create : LinkAction()
    data class Edit(val url: String) : LinkAction()
    data object Disabled : LinkAction()
}

/**
 * Field order matches the order FfiConverterTypeMentionsState reads: three string lists, then one
 * flag byte.
 */
data class MentionsState(
    val userIds: List<String>,
    val roomIds: List<String>,
    val roomAliases: List<String>,
    val hasAtRoomMention: Boolean,
)

data class Attribute(val key: String, val value: String)

/**
 * Thrown for status codes other than 0 and 1, for a code 1 on calls that declare no error type,
 * and for an unknown LinkAction tag.
 */
class InternalException(message: String) : kotlin.Exception(message)

class DomCreationException(message: String) : kotlin.Exception(message) {
    /**
     * The error buffer holds one length-prefixed string; consume frees the buffer once it has been
     * read.
     */
    object ErrorHandler : UniffiRustCallStatusErrorHandler<DomCreationException> {
        override fun lift(errorBuf: RustBuffer.ByValue) = DomCreationException(errorBuf.consume(FfiConverterString::read))
    }
}

/**
 * FieldOrder has to match the native struct layout, because JNA lays out the memory in exactly
 * this order.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    /**
     * Number of bytes in use, which is all that consume reads; capacity is only carried back to
     * the native side for freeing.
     */
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue {
        // Reads the contents, then frees the buffer: a buffer the native side returns is ours to free.
        fun <T> consume(read: (ByteBuffer) -> T): T {
            try {
                // A null data pointer reads as an empty buffer, so an empty result decodes without
                // touching native memory.
                return read(data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN) ?: ByteBuffer.allocate(0))
            } finally {
                uniffiRustCall() { status ->
                    UniffiLib.ffi_uniffi_wysiwyg_composer_rustbuffer_free(this, status)
                }
            }
        }
    }

    companion object {
        // A buffer handed to the native side is the native side's to free.
        fun of(bytes: ByteArray): ByValue {
            // Allocated through the native library so that the native side can take ownership of
            // the buffer and free it.
            val buf = uniffiRustCall() { status ->
                UniffiLib.ffi_uniffi_wysiwyg_composer_rustbuffer_alloc(bytes.size.toLong(), status)
            }
            buf.data?.write(0, bytes, 0, bytes.size)
            return buf
        }

        /**
         * DataOutputStream writes ints big-endian, which matches the order consume sets for
         * reading, so write and read stay symmetric.
         */
        fun write(block: (DataOutputStream) -> Unit): ByValue {
            val bytes = ByteArrayOutputStream()
            block(DataOutputStream(bytes))
            return of(bytes.toByteArray())
        }
    }
}

// code: 0 success, 1 an error of the call's own type in error_buf, 2 a panic or unexpected error
// with its message in error_buf as UTF-8 bytes.
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    /**
     * Left at 0 by calls that succeed; only the native side sets it.
     */
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
}

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(errorBuf: RustBuffer.ByValue): E
}

// For calls that declare no error type, an error status is itself unexpected.
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBuffer.ByValue): InternalException {
        errorBuf.consume { }
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * A fresh status goes to every call, and the result counts only when code is 0; for any other code
 * it is discarded and an exception is thrown.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    when (status.code.toInt()) {
        0 -> return result
        // lift also frees the error buffer, through consume.
        1 -> throw errorHandler.lift(status.error_buf)
        else -> throw InternalException(FfiConverterString.lift(status.error_buf))
    }
}

/**
 * For calls that declare no error type, so a code 1 is treated as unexpected.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// Runs each registered action once: at clean(), or when its object has become unreachable.
class UniffiCleaner {
    fun interface Cleanable {
        fun clean()
    }

    /**
     * java.lang.ref.Cleaner.create starts its own cleaner thread, so each UniffiCleaner costs one
     * thread.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    /**
     * Adapts Cleaner.Cleanable to the local interface through a bound method reference.
     */
    fun register(value: Any, cleanUpTask: Runnable): Cleanable = Cleanable(cleaner.register(value, cleanUpTask)::clean)
}

internal object UniffiLib {
    /**
     * One cleaner shared across the library, so registrations all use its single thread.
     */
    val CLEANER = UniffiCleaner()

    init {
        // Binds every external fun below by name on the first use of UniffiLib, so a library that
        // cannot be loaded fails on the first native call.
        Native.register(UniffiLib::class.java, "uniffi_wysiwyg_composer")
    }

    external fun ffi_uniffi_wysiwyg_composer_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_uniffi_wysiwyg_composer_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus)
    /**
     * Returns the new model's handle, which later calls pass back as handle.
     */
    external fun uniffi_uniffi_wysiwyg_composer_fn_func_new_composer_model(status: UniffiRustCallStatus): Long
    /**
     * Returns a further handle to the same native model.
     */
    external fun uniffi_uniffi_wysiwyg_composer_fn_clone_composermodel(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_uniffi_wysiwyg_composer_fn_free_composermodel(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_action_states(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_backspace(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_bold(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_clear(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_code_block(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_debug_panic(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_delete(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * UInt offsets cross as Int with the same 32 bits; see FfiConverterUInt.
     */
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_delete_in(handle: Long, start: Int, end: Int, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_enter(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_html(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_markdown(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_message_html(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_message_markdown(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_content_as_plain_text(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_current_dom_state(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_link_action(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_get_mentions_state(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_indent(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_inline_code(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_at_room_mention(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_at_room_mention_at_suggestion(handle: Long, suggestion: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_mention(handle: Long, url: RustBuffer.ByValue, text: RustBuffer.ByValue, attributes: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_insert_mention_at_suggestion(handle: Long, url: RustBuffer.ByValue, text: RustBuffer.ByValue, suggestion: RustBuffer.ByValue, attributes: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_italic(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_ordered_list(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_quote(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_redo(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_remove_links(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text(handle: Long, newText: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text_in(handle: Long, newText: RustBuffer.ByValue, start: Int, end: Int, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * appendSpace arrives as one byte, 1 for true and 0 for false, from FfiConverterBoolean.lower.
     */
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_replace_text_suggestion(handle: Long, newText: RustBuffer.ByValue, suggestion: RustBuffer.ByValue, appendSpace: Byte, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_select(handle: Long, start: Int, end: Int, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_content_from_html(handle: Long, html: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_content_from_markdown(handle: Long, markdown: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * No result buffer: the call only changes the model's state.
     */
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_custom_suggestion_patterns(handle: Long, patterns: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_link(handle: Long, url: RustBuffer.ByValue, attributes: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_set_link_with_text(handle: Long, url: RustBuffer.ByValue, text: RustBuffer.ByValue, attributes: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_strike_through(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_to_example_format(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_to_tree(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_underline(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_undo(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_unindent(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_unordered_list(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
}

/**
 * toInt keeps the 32 bits unchanged, so 4000000000u crosses as -294967296 and toUInt restores it
 * exactly.
 */
object FfiConverterUInt {
    fun lower(value: UInt): Int = value.toInt()
    fun read(buf: ByteBuffer): UInt = buf.getInt().toUInt()
}

object FfiConverterBoolean {
    /**
     * Any nonzero byte reads back as true.
     */
    fun lower(value: Boolean): Byte = if (value) 1 else 0
    fun read(buf: ByteBuffer): Boolean = buf.get() != 0.toByte()
}

// A string alone travels as its UTF-8 bytes; inside a buffer, after its byte count.
object FfiConverterString {
    /**
     * The whole buffer is the string, and the buffer is freed once it has been decoded.
     */
    fun lift(value: RustBuffer.ByValue): String = value.consume { Charsets.UTF_8.decode(it).toString() }
    /**
     * toByteArray encodes as UTF-8, which lift also decodes.
     */
    fun lower(value: String): RustBuffer.ByValue = RustBuffer.of(value.toByteArray())

    /**
     * The length is a 4-byte big-endian count of bytes, not characters: "é" is written as length 2
     * followed by its two bytes.
     */
    fun read(buf: ByteBuffer): String = ByteArray(buf.getInt()).also { buf.get(it) }.toString(Charsets.UTF_8)

    fun write(value: String, out: DataOutputStream) {
        val bytes = value.toByteArray()
        out.writeInt(bytes.size)
        out.write(bytes)
    }
}

/**
 * A count of items, then each string with its own length; an empty list is four zero bytes.
 */
object FfiConverterSequenceString {
    fun lower(value: List<String>) = RustBuffer.write { out ->
        out.writeInt(value.size)
        value.forEach { FfiConverterString.write(it, out) }
    }

    fun read(buf: ByteBuffer): List<String> = List(buf.getInt()) { FfiConverterString.read(buf) }
}

object FfiConverterSequenceTypeAttribute {
    /**
     * Each attribute is its key followed by its value, with no separator beyond the length
     * prefixes.
     */
    fun lower(value: List<Attribute>) = RustBuffer.write { out ->
        out.writeInt(value.size)
        value.forEach {
            FfiConverterString.write(it.key, out)
            FfiConverterString.write(it.value, out)
        }
    }
}

object FfiConverterMapTypeComposerActionTypeActionState {
    /**
     * A count, then pairs of Int variant numbers; a pair 1, 2 becomes BOLD to REVERSED, and toMap
     * keeps the last value if a key repeats.
     */
    fun lift(value: RustBuffer.ByValue): Map<ComposerAction, ActionState> = value.consume { buf ->
        List(buf.getInt()) {
            ComposerAction.entries[buf.getInt() - 1] to ActionState.entries[buf.getInt() - 1]
        }.toMap()
    }
}

object FfiConverterTypeComposerState {
    fun lift(value: RustBuffer.ByValue) = value.consume(::read)

    /**
     * Reads the html first and then the start and end offsets; the argument order follows the wire
     * order.
     */
    fun read(buf: ByteBuffer) =
        ComposerState(FfiConverterString.read(buf), FfiConverterUInt.read(buf), FfiConverterUInt.read(buf))
}

object FfiConverterTypeSuggestionPattern {
    /**
     * Writes the same layout that read below expects, so a pattern returned by one call can be
     * passed back unchanged into another.
     */
    fun lower(value: SuggestionPattern) = RustBuffer.write { out ->
        FfiConverterString.write(value.key, out)
        FfiConverterString.write(value.text, out)
        out.writeInt(value.start.toInt())
        out.writeInt(value.end.toInt())
    }

    fun read(buf: ByteBuffer) = SuggestionPattern(
        FfiConverterString.read(buf), FfiConverterString.read(buf), FfiConverterUInt.read(buf), FfiConverterUInt.read(buf),
    )
}

object FfiConverterTypeComposerUpdate {
    fun lift(value: RustBuffer.ByValue) = value.consume { buf ->
        val state = FfiConverterTypeComposerState.read(buf)
        // After the state comes one tag byte: 0 means no suggestion, and any other value means a
        // SuggestionPattern follows.
        ComposerUpdate(state, if (buf.get() == 0.toByte()) null else FfiConverterTypeSuggestionPattern.read(buf))
    }
}

object FfiConverterTypeLinkAction {
    fun lift(value: RustBuffer.ByValue): LinkAction = value.consume { buf ->
        when (buf.getInt()) {
            1 -> LinkAction.CreateWithText
            2 -> LinkAction.Create
            3 -> LinkAction.Edit(FfiConverterString.read(buf))
            4 -> LinkAction.Disabled
            else -> throw InternalException("Unknown LinkAction variant")
        }
    }
}

object FfiConverterTypeMentionsState {
    fun lift(value: RustBuffer.ByValue) = value.consume { buf ->
        MentionsState(
            FfiConverterSequenceString.read(buf), FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf), FfiConverterBoolean.read(buf),
        )
    }
}
