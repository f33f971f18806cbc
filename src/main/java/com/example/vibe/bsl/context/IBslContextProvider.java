package com.example.vibe.bsl.context;

import org.eclipse.ui.IEditorPart;

/**
 * Interface for extracting BSL context from the current editor state.
 * Provides information about code context, current module, and cursor position.
 */
public interface IBslContextProvider {

    /**
     * Gets the current BSL context from the active editor.
     *
     * @param editor the BSL editor part
     * @return BslContext object containing all relevant context information, or null if not available
     */
    BslContext getContext(IEditorPart editor);

    /**
     * Gets the BSL context from a specific editor at a given offset.
     *
     * @param editor the BSL editor part
     * @param offset the cursor offset in the document
     * @return BslContext object containing all relevant context information at the given offset
     */
    BslContext getContextAtOffset(IEditorPart editor, int offset);

    /**
     * Formats the BSL context as a string suitable for including in AI prompts.
     * 
     * @param context the BslContext to format
     * @return formatted string representation of the context
     */
    String formatForPrompt(BslContext context);
}
