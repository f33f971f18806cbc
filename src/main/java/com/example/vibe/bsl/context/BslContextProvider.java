/*
 * Builds an immutable BslContext snapshot of an editor at a cursor offset and renders it as prompt
 * text. getContext reads the caret offset from the editor's text selection and passes it to
 * getContextAtOffset, which resolves the editor's IDocument through a chain of fallbacks (direct
 * text editor, adapters, then reflective no-argument methods) before calling buildContext.
 * buildContext derives prefix, suffix, line, column, selected text, a window of nearby lines,
 * module details parsed from the workspace file path, and the enclosing method found by scanning
 * the prefix backwards. A missing editor, document or selection yields null rather than an
 * exception, and formatForPrompt turns a finished context into labelled lines plus fenced code
 * blocks.
 */
package com.example.vibe.bsl.context;

import com.example.vibe.core.logging.VibeLogger;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Implementation of IBslContextProvider.
 * Extracts context information from BSL editors using reflection and common patterns.
 */
@SuppressWarnings("restriction")
public class BslContextProvider implements IBslContextProvider {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(BslContextProvider.class);
    /**
     * Halved when used, so the window spans up to 25 lines on each side of the cursor line.
     */
    private static final int MAX_CONTEXT_LINES = 50; // Lines before/after cursor
    /**
     * When the line window is longer than this, it is clipped to 1000 characters on each side of
     * the cursor offset.
     */
    private static final int MAX_SURROUNDING_CHARS = 2000; // Max chars for surrounding code

    /**
     * Uses only the selection's start offset, so with text selected the context is computed at the
     * start of the selection; every unavailable step returns null.
     */
    @Override
    public BslContext getContext(IEditorPart editor) {
        if (editor == null) {
            return null;
        }

        IDocument document = getDocument(editor);
        if (document == null) {
            return null;
        }

        // Get current selection
        ISelectionProvider selectionProvider = getSelectionProvider(editor);
        if (selectionProvider == null) {
            return null;
        }

        ISelection selection = selectionProvider.getSelection();
        // A non-text selection gives null instead of falling back to offset 0.
        if (!(selection instanceof ITextSelection)) {
            return null;
        }

        ITextSelection textSelection = (ITextSelection) selection;
        int offset = textSelection.getOffset();

        return getContextAtOffset(editor, offset);
    }

    @Override
    public BslContext getContextAtOffset(IEditorPart editor, int offset) {
        LOG.debug("getContextAtOffset: editor=%s, offset=%d", editor != null ? editor.getClass().getName() : "null", offset);
        
        // Only negative offsets are rejected here; offsets past the end of the document are
        // clamped later in buildContext.
        if (editor == null || offset < 0) {
            LOG.debug("getContextAtOffset: editor null or offset < 0");
            return null;
        }

        IDocument document = getDocument(editor);
        if (document == null) {
            LOG.debug("getContextAtOffset: document is null");
            return null;
        }
        
        LOG.debug("getContextAtOffset: got document, length=%d", document.getLength());

        // Line lookups inside buildContext can throw BadLocationException; it is logged and mapped
        // to null like the other failure cases.
        try {
            return buildContext(editor, document, offset);
        } catch (BadLocationException e) {
            LOG.error("getContextAtOffset: BadLocationException", e);
            return null;
        }
    }

    /**
     * Tries each source in turn and returns the first non-null document, so the order decides
     * which document wins when several are available; null only when every route fails.
     */
    private IDocument getDocument(IEditorPart editor) {
        LOG.debug("getDocument: trying to get document from %s", editor.getClass().getName());
        
        // Handle ITextEditor directly first
        if (editor instanceof ITextEditor) {
            LOG.debug("getDocument: editor is ITextEditor directly");
            ITextEditor textEditor = (ITextEditor) editor;
            IDocumentProvider docProvider = textEditor.getDocumentProvider();
            IEditorInput input = textEditor.getEditorInput();
            if (docProvider != null && input != null) {
                IDocument doc = docProvider.getDocument(input);
                if (doc != null) {
                    LOG.debug("getDocument: got via ITextEditor.getDocumentProvider()");
                    return doc;
                }
            }
        }
        
        // Try to get ITextEditor via adapter
        if (editor instanceof IAdaptable) {
            ITextEditor textEditor = editor.getAdapter(ITextEditor.class);
            if (textEditor != null) {
                LOG.debug("getDocument: got ITextEditor via adapter");
                IDocumentProvider docProvider = textEditor.getDocumentProvider();
                IEditorInput input = textEditor.getEditorInput();
                if (docProvider != null && input != null) {
                    IDocument doc = docProvider.getDocument(input);
                    if (doc != null) {
                        LOG.debug("getDocument: got via adapted ITextEditor.getDocumentProvider()");
                        return doc;
                    }
                }
            }
        }
        
        // Try IDocument adapter
        IDocument doc = editor.getAdapter(IDocument.class);
        if (doc != null) {
            LOG.debug("getDocument: got via IDocument adapter");
            return doc;
        }
        
        // Try getDocument() via reflection
        doc = invokeMethod(editor, "getDocument", IDocument.class);
        if (doc != null) {
            LOG.debug("getDocument: got via getDocument() reflection");
            return doc;
        }
        
        // Try getDocumentProvider() via reflection
        IDocumentProvider docProvider = invokeMethod(editor, "getDocumentProvider", IDocumentProvider.class);
        if (docProvider != null) {
            LOG.debug("getDocument: got DocumentProvider via reflection");
            IEditorInput input = editor.getEditorInput();
            if (input != null) {
                doc = docProvider.getDocument(input);
                if (doc != null) {
                    LOG.debug("getDocument: got via getDocumentProvider().getDocument()");
                    return doc;
                }
            }
        }
        
        LOG.debug("getDocument: could not get document");
        return null;
    }

    /**
     * The site's provider is preferred; for an ITextEditor its own provider is returned even when
     * null, so the adapter and reflection fallbacks run only for other editors.
     */
    private ISelectionProvider getSelectionProvider(IEditorPart editor) {
        ISelectionProvider provider = editor.getSite().getSelectionProvider();
        if (provider != null) {
            return provider;
        }

        if (editor instanceof ITextEditor) {
            return ((ITextEditor) editor).getSelectionProvider();
        }

        provider = editor.getAdapter(ISelectionProvider.class);
        if (provider != null) {
            return provider;
        }

        return invokeMethod(editor, "getSelectionProvider", ISelectionProvider.class);
    }

    /**
     * Walks from the runtime class up through each superclass with getDeclaredMethod, so
     * non-public no-argument methods are found too. A class that does not declare the method moves
     * the search upward, while any other reflection failure ends the search and yields null.
     */
    @SuppressWarnings("unchecked")
    private <T> T invokeMethod(Object target, String methodName, Class<T> returnType) {
        try {
            Class<?> clazz = target.getClass();
            while (clazz != null) {
                try {
                    Method method = clazz.getDeclaredMethod(methodName);
                    method.setAccessible(true);
                    Object result = method.invoke(target);
                    // isInstance is false for null, so a null or wrongly typed result keeps the
                    // search going in the superclass.
                    if (returnType.isInstance(result)) {
                        return (T) result;
                    }
                } catch (NoSuchMethodException e) {
                    // Continue to superclass
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Exception e) {
            // Ignore reflection errors
        }
        return null;
    }

    private BslContext buildContext(IEditorPart editor, IDocument document, int offset) throws BadLocationException {
        String text = document.get();
        int docLength = document.getLength();
        
        // Clamp offset
        offset = Math.min(offset, docLength);
        offset = Math.max(offset, 0);

        // Prefix and suffix
        String prefix = text.substring(0, offset);
        String suffix = text.substring(offset);

        // Line and column
        int lineOfOffset = document.getLineOfOffset(offset);
        int lineOffset = document.getLineOffset(lineOfOffset);
        int column = offset - lineOffset;

        // Selection
        String selectedCode = "";
        // The selection is read again from the editor, so selectedCode reflects the editor's
        // current selection even when a different offset was passed to getContextAtOffset.
        ISelectionProvider selectionProvider = getSelectionProvider(editor);
        if (selectionProvider != null) {
            ISelection selection = selectionProvider.getSelection();
            if (selection instanceof ITextSelection) {
                ITextSelection textSelection = (ITextSelection) selection;
                // A zero-length selection (a plain caret) leaves selectedCode as the empty string.
                if (textSelection.getLength() > 0) {
                    selectedCode = textSelection.getText();
                }
            }
        }

        // Get surrounding code
        String surroundingCode = getSurroundingCode(document, offset, lineOfOffset);

        // Get module info from editor input
        String moduleName = "";
        String moduleType = "";
        String metadataObjectPath = "";

        // Only file-backed inputs supply a path; for any other input the module name, type and
        // metadata path stay empty.
        IEditorInput input = editor.getEditorInput();
        if (input instanceof IFileEditorInput) {
            IFileEditorInput fileInput = (IFileEditorInput) input;
            String path = fileInput.getFile().getFullPath().toString();
            moduleName = extractModuleName(path);
            moduleType = extractModuleType(path);
            metadataObjectPath = extractMetadataPath(path);
        }

        // Find current method by scanning backwards
        String currentMethod = findCurrentMethod(prefix);

        // Imports, variables and methods are not set, so they remain the builder's empty lists and
        // formatForPrompt skips those sections.
        return BslContext.builder()
                .prefix(prefix)
                .suffix(suffix)
                .cursorOffset(offset)
                .cursorLine(lineOfOffset)
                .cursorColumn(column)
                .selectedCode(selectedCode)
                .surroundingCode(surroundingCode)
                .moduleName(moduleName)
                .moduleType(moduleType)
                .currentMethod(currentMethod)
                .metadataObjectPath(metadataObjectPath)
                .build();
    }

    private String getSurroundingCode(IDocument document, int offset, int currentLine) throws BadLocationException {
        int totalLines = document.getNumberOfLines();
        int startLine = Math.max(0, currentLine - MAX_CONTEXT_LINES / 2);
        int endLine = Math.min(totalLines - 1, currentLine + MAX_CONTEXT_LINES / 2);

        int startOffset = document.getLineOffset(startLine);
        int endOffset = document.getLineOffset(endLine) + document.getLineLength(endLine);

        // Limit total characters, centered on the cursor and kept inside the line range
        if (endOffset - startOffset > MAX_SURROUNDING_CHARS) {
            int halfRange = MAX_SURROUNDING_CHARS / 2;
            startOffset = Math.max(startOffset, offset - halfRange);
            endOffset = Math.min(endOffset, offset + halfRange);
        }

        return document.get(startOffset, endOffset - startOffset);
    }

    /**
     * Returns the name of the file's immediate parent directory, or "" when the path has fewer
     * than two slashes before the file name.
     */
    private String extractModuleName(String path) {
        // Extract object name from path like:
        // /Project/src/Catalogs/Products/ObjectModule.bsl -> Products
        if (path == null) {
            return "";
        }

        // Find the last directory before the file
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash > 0) {
            int prevSlash = path.lastIndexOf('/', lastSlash - 1);
            if (prevSlash >= 0) {
                return path.substring(prevSlash + 1, lastSlash);
            }
        }

        return "";
    }

    private String extractModuleType(String path) {
        if (path == null) {
            return "";
        }

        // Lowercasing makes matching case-insensitive; the checks run in order, so a path
        // containing "/forms/" is a FormModule whatever its file name, and an unmatched path
        // becomes "Module".
        path = path.toLowerCase();

        if (path.contains("/forms/")) {
            return "FormModule";
        } else if (path.contains("/commands/")) {
            return "CommandModule";
        } else if (path.contains("/commonmodules/")) {
            return "CommonModule";
        } else if (path.contains("/objectmodule.bsl")) {
            return "ObjectModule";
        } else if (path.contains("/managermodule.bsl")) {
            return "ManagerModule";
        } else if (path.contains("/recordsetmodule.bsl")) {
            return "RecordSetModule";
        } else if (path.contains("/sessionmodule.bsl")) {
            return "SessionModule";
        } else if (path.contains("/externalconnectionmodule.bsl")) {
            return "ExternalConnectionModule";
        } else if (path.contains("/applicationmodule.bsl") || path.contains("/managedapplicationmodule.bsl")) {
            return "ApplicationModule";
        }

        return "Module";
    }

    /**
     * Example: "/Project/src/Catalogs/Products/ObjectModule.bsl" gives "Catalogs.Products"; only
     * the first "/src/" is used, and no "/src/" gives "".
     */
    private String extractMetadataPath(String path) {
        if (path == null) {
            return "";
        }

        // Take the path after /src/ without the file name, e.g. "Catalogs/Products"
        int srcIndex = path.indexOf("/src/");
        if (srcIndex < 0) {
            return "";
        }

        // 5 is the length of "/src/".
        String afterSrc = path.substring(srcIndex + 5);
        int lastSlash = afterSrc.lastIndexOf('/');
        // A file directly under src has no further slash, so its file name is kept as the path.
        if (lastSlash > 0) {
            afterSrc = afterSrc.substring(0, lastSlash);
        }

        return afterSrc.replace("/", ".");
    }

    /**
     * Walks lines backwards from the cursor: the first declaration met names the method, while an
     * end keyword met first means the cursor lies between methods and "" is returned. Russian and
     * English keywords are both accepted, compared in lowercase; trim also removes a trailing
     * carriage return left by splitting on "\n". Example: lines "Procedure Foo(A)" and "  X = 1;"
     * give "Foo".
     */
    private String findCurrentMethod(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return "";
        }

        // Find last procedure/function declaration
        String[] lines = prefix.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim().toLowerCase();
            
            // Check for procedure
            if (line.startsWith("процедура ") || line.startsWith("procedure ")) {
                return extractMethodName(lines[i], "процедура", "procedure");
            }
            
            // Check for function
            if (line.startsWith("функция ") || line.startsWith("function ")) {
                return extractMethodName(lines[i], "функция", "function");
            }

            // If we find End keywords, we're outside a method
            if (line.startsWith("конецпроцедуры") || line.startsWith("endprocedure") ||
                line.startsWith("конецфункции") || line.startsWith("endfunction")) {
                return "";
            }
        }

        return "";
    }

    /**
     * Takes the first keyword found in the lowercased line and collects characters after it up to
     * "(" or whitespace; example "Функция Сумма(А, Б) Экспорт" gives "Сумма". Returns "" when no
     * keyword occurs.
     */
    private String extractMethodName(String line, String... keywords) {
        String trimmed = line.trim();
        
        for (String keyword : keywords) {
            int idx = trimmed.toLowerCase().indexOf(keyword);
            if (idx >= 0) {
                String afterKeyword = trimmed.substring(idx + keyword.length()).trim();
                StringBuilder name = new StringBuilder();
                for (char c : afterKeyword.toCharArray()) {
                    if (c == '(' || Character.isWhitespace(c)) {
                        break;
                    }
                    name.append(c);
                }
                return name.toString();
            }
        }

        return "";
    }

    @Override
    public String formatForPrompt(BslContext context) {
        if (context == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (!context.getModuleType().isEmpty()) {
            sb.append("Module Type: ").append(context.getModuleType()).append("\n");
        }

        if (!context.getModuleName().isEmpty()) {
            sb.append("Module Name: ").append(context.getModuleName()).append("\n");
        }

        if (!context.getMetadataObjectPath().isEmpty()) {
            sb.append("Metadata Path: ").append(context.getMetadataObjectPath()).append("\n");
        }

        if (!context.getCurrentMethod().isEmpty()) {
            sb.append("Current Method: ").append(context.getCurrentMethod()).append("\n");
        }

        sb.append("Cursor Position: Line ").append(context.getCursorLine() + 1)
          .append(", Column ").append(context.getCursorColumn() + 1).append("\n");

        if (!context.getAvailableVariables().isEmpty()) {
            sb.append("Available Variables: ").append(String.join(", ", context.getAvailableVariables())).append("\n");
        }

        if (!context.getAvailableMethods().isEmpty()) {
            sb.append("Available Methods: ").append(String.join(", ", context.getAvailableMethods())).append("\n");
        }

        // The blank line separates the header lines from the fenced code blocks.
        sb.append("\n");

        if (context.hasSelection()) {
            sb.append("Selected Code:\n```bsl\n")
              .append(context.getSelectedCode())
              .append("\n```\n\n");
        }

        sb.append("Surrounding Code:\n```bsl\n")
          .append(context.getSurroundingCode())
          .append("\n```\n");

        return sb.toString();
    }
}
