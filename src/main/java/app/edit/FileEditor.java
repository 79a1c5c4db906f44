/*
 * Declares a file editing service whose suspending calls read, save, search-and-replace, create
 * and delete files, apply lists of FileChange or named change sets with FileMove entries, and
 * fetch edit history. Each suspending call takes a Continuation and returns Object, following the
 * Kotlin coroutine convention of returning either the result or the suspension marker. The static
 * $default helpers fill in omitted arguments and then dispatch to the abstract method on the
 * editor passed in. writePicture and getLocalHistory have default bodies that throw, so they work
 * only where an implementation overrides them.
 */
package app.edit;

import com.c0x12c.client.response.EditDetailResponse;
import com.c0x12c.client.response.EditResponse;
import com.c0x12c.client.response.FileTextResponse;
import com.c0x12c.codewriter.Author;
import com.c0x12c.codewriter.ChangeSet;
import com.c0x12c.codewriter.ChangeSetResult;
import com.c0x12c.codewriter.FileChange;
import com.c0x12c.codewriter.FileMove;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * Methods that write to and read from files.
 */
public interface FileEditor {
    /**
     * The result arrives through the continuation, typed as FileTextResponse.
     */
    Object readFile(String path, Continuation<? super FileTextResponse> $completion);

    // Fills in the Kotlin default arguments selected by the mask bits.
    static Object save$default(FileEditor fileEditor, String path, String content, String expectedVersion, Author author, String agent, Continuation continuation, int mask, Object marker) {
        // A non-null marker is rejected before any default is filled in, whatever the mask holds.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: save");
        }
        // Each mask bit is 1 shifted by the parameter's index from zero: 8 selects author (index
        // 3) and 16 selects agent. The path, content and expectedVersion parameters have no defaults.
        if ((mask & 8) != 0) {
            author = Author.USER;
        }
        if ((mask & 16) != 0) {
            agent = null;
        }
        return fileEditor.save(path, content, expectedVersion, author, agent, continuation);
    }

    Object save(String path, String content, String expectedVersion, Author author, String agent, Continuation<? super EditResponse> $completion);

    /**
     * Bits follow parameter index: 8 is replaceAll, 16 is author and 32 is agent. For example,
     * mask 48 sets author to ASSISTANT and agent to null, and keeps the replaceAll value given.
     * The path, search and replacement parameters have no defaults.
     */
    static Object replace$default(FileEditor fileEditor, String path, String search, String replacement, boolean replaceAll, Author author, String agent, Continuation continuation, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: replace");
        }
        if ((mask & 8) != 0) {
            replaceAll = false;
        }
        if ((mask & 16) != 0) {
            // The default author is ASSISTANT here and for create, but USER for save, delete,
            // apply and applySet.
            author = Author.ASSISTANT;
        }
        if ((mask & 32) != 0) {
            agent = null;
        }
        return fileEditor.replace(path, search, replacement, replaceAll, author, agent, continuation);
    }

    Object replace(String path, String search, String replacement, boolean replaceAll, Author author, String agent, Continuation<? super EditResponse> $completion);

    /**
     * With content at index 1, 4 selects author and 8 selects agent, so mask 12 fills in both.
     */
    static Object create$default(FileEditor fileEditor, String path, String content, Author author, String agent, Continuation continuation, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: create");
        }
        if ((mask & 4) != 0) {
            author = Author.ASSISTANT;
        }
        if ((mask & 8) != 0) {
            agent = null;
        }
        return fileEditor.create(path, content, author, agent, continuation);
    }

    Object create(String path, String content, Author author, String agent, Continuation<? super EditResponse> $completion);

    /**
     * Every call that reaches this default body fails, because it delegates to the static helper
     * below.
     */
    default Object writePicture(String path, byte[] bytes, Continuation<? super String> $completion) {
        return writePicture$suspendImpl(this, path, bytes, $completion);
    }

    static Object writePicture$suspendImpl(FileEditor fileEditor, String path, byte[] bytes, Continuation<? super String> $completion) {
        // The exception is thrown directly rather than passed to the continuation, so it reaches
        // the caller at once.
        throw new ApiException(501, "Pictures cannot be written here.", null);
    }

    /**
     * Bit 4 selects author, which defaults to USER, and bit 8 selects agent. The expectedVersion
     * parameter is never filled in.
     */
    static Object delete$default(FileEditor fileEditor, String path, String expectedVersion, Author author, String agent, Continuation continuation, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: delete");
        }
        if ((mask & 4) != 0) {
            author = Author.USER;
        }
        if ((mask & 8) != 0) {
            agent = null;
        }
        return fileEditor.delete(path, expectedVersion, author, agent, continuation);
    }

    Object delete(String path, String expectedVersion, Author author, String agent, Continuation<? super EditResponse> $completion);

    Object getHistory(String id, Continuation<? super EditResponse> $completion);

    default Object getLocalHistory(String id, Continuation<? super EditResponse> $completion) {
        return getLocalHistory$suspendImpl(this, id, $completion);
    }

    /**
     * Like writePicture, this throws ApiException with 501 unless an implementation overrides
     * getLocalHistory.
     */
    static Object getLocalHistory$suspendImpl(FileEditor fileEditor, String id, Continuation<? super EditResponse> $completion) {
        throw new ApiException(501, "Local History is not kept here.", null);
    }

    Object apply(List<FileChange> changes, Author author, String agent, Continuation<? super ChangeSetResult> $completion);

    /**
     * Only author (bit 2) and agent (bit 4) have defaults. The changes list is always taken as
     * given.
     */
    static Object apply$default(FileEditor fileEditor, List changes, Author author, String agent, Continuation continuation, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: apply");
        }
        if ((mask & 2) != 0) {
            author = Author.USER;
        }
        if ((mask & 4) != 0) {
            agent = null;
        }
        return fileEditor.apply(changes, author, agent, continuation);
    }

    Object applySet(String name, List<FileChange> changes, List<FileMove> moves, Author author, String agent, Continuation<? super ChangeSet> $completion);

    /**
     * Bit 4 replaces moves with an empty list, bit 8 sets author to USER and bit 16 clears agent.
     * For example, mask 28 keeps only name and changes from the caller.
     */
    static Object applySet$default(FileEditor fileEditor, String name, List changes, List moves, Author author, String agent, Continuation continuation, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: applySet");
        }
        if ((mask & 4) != 0) {
            moves = CollectionsKt.emptyList();
        }
        if ((mask & 8) != 0) {
            author = Author.USER;
        }
        if ((mask & 16) != 0) {
            agent = null;
        }
        return fileEditor.applySet(name, changes, moves, author, agent, continuation);
    }

    /**
     * The ChangeSet looked up by id is delivered through the continuation.
     */
    Object getChangeSet(String id, Continuation<? super ChangeSet> $completion);

    /**
     * Unlike the suspending calls, this returns its list directly and blocks the caller until it
     * is ready.
     */
    List<EditResponse> listEdits(int limit);

    /**
     * This is also a plain call, returning the detail for one edit id without a continuation.
     */
    EditDetailResponse getEditDetail(String id);
}
