package com.example.vibe.bsl.stubs;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Stand-in for the IDE's BSL text editor, which the Eclipse workbench would hand to
 * BslContextProvider. It is not the workbench: only the members that BslContextProvider calls
 * answer, from a real document, caret, selection and workspace path; every other member answers null.
 */
public final class StubBslEditor {

    private StubBslEditor() {
    }

    /**
     * Opens a document in the stand-in editor.
     *
     * @param document the editor's document
     * @param offset   caret offset, where the selection starts
     * @param length   selection length, 0 for none
     * @param path     workspace path of the file, e.g. /Project/src/Catalogs/Products/ObjectModule.bsl
     * @return the editor
     */
    public static ITextEditor open(IDocument document, int offset, int length, String path) {
        ISelectionProvider selectionProvider = proxy(ISelectionProvider.class,
                Map.of("getSelection", new TextSelection(document, offset, length)));
        IFile file = proxy(IFile.class, Map.of("getFullPath", IPath.fromPortableString(path)));
        return proxy(ITextEditor.class, Map.of(
                "getDocumentProvider", proxy(IDocumentProvider.class, Map.of("getDocument", document)),
                "getEditorInput", proxy(IFileEditorInput.class, Map.of("getFile", file)),
                "getSite", proxy(IEditorSite.class, Map.of("getSelectionProvider", selectionProvider)),
                "getSelectionProvider", selectionProvider));
    }

    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(StubBslEditor.class.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answers.get(method.getName())));
    }
}
