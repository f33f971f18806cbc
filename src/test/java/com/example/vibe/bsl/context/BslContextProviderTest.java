/*
 * Checks BslContextProvider on StubBslEditor, which serves a jface Document, a caret offset with a
 * selection length, and a workspace path. The tests cover how the text splits at the caret, the
 * module name, type and metadata path read from the path, and the enclosing method. They also
 * cover offset clamping, null input and the text that formatForPrompt builds.
 */
package com.example.vibe.bsl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.example.vibe.bsl.stubs.StubBslEditor;

class BslContextProviderTest {

    private static final String PATH = "/Project/src/Catalogs/Products/ObjectModule.bsl";
    private static final String MODULE = String.join("\n",
            "Перем А;",
            "",
            "Процедура Заполнить(Параметр)",
            "    Итог = Параметр + 1;",
            "КонецПроцедуры",
            "");
    private static final int CARET = MODULE.indexOf("Параметр + 1");

    private final BslContextProvider provider = new BslContextProvider();

    private static ITextEditor editor(String path, int offset, int length) {
        return StubBslEditor.open(new Document(MODULE), offset, length, path);
    }

    @Test
    void editorContextInsideProcedure() {
        BslContext context = provider.getContext(editor(PATH, CARET, "Параметр".length()));

        assertEquals(MODULE.substring(0, CARET), context.getPrefix());
        assertEquals(MODULE.substring(CARET), context.getSuffix());
        assertEquals(CARET, context.getCursorOffset());
        assertEquals(3, context.getCursorLine());
        // Column 11 counts the four spaces of indent, the four letters of Итог and the three
        // characters " = " before the caret.
        assertEquals(11, context.getCursorColumn());
        assertEquals("Параметр", context.getSelectedCode());
        // From .../Catalogs/Products/ObjectModule.bsl, the name is the parent folder and the type
        // is the file name without .bsl. The metadata path joins the two folders above the file
        // with a dot.
        assertEquals("Products", context.getModuleName());
        assertEquals("ObjectModule", context.getModuleType());
        assertEquals("Catalogs.Products", context.getMetadataObjectPath());
        assertEquals("Заполнить", context.getCurrentMethod());
        assertEquals(MODULE, context.getSurroundingCode());

        // The caret after the last newline lies outside every method, so the method is the empty
        // string, not null, and length 0 means no selection.
        BslContext afterEnd = provider.getContext(editor(PATH, MODULE.length(), 0));
        assertEquals("", afterEnd.getCurrentMethod());
        assertFalse(afterEnd.hasSelection());
    }

    @Test
    void moduleTypeFromPath() {
        // A Forms folder above the file makes it a form module even though the file is named
        // ObjectModule.
        assertEquals("FormModule", provider.getContext(
                editor("/Project/src/Catalogs/Products/Forms/ObjectModule.bsl", 0, 0)).getModuleType());
        BslContext common = provider.getContext(editor("/Project/src/CommonModules/Prices/Module.bsl", 0, 0));
        assertEquals("CommonModule", common.getModuleType());
        assertEquals("Prices", common.getModuleName());
        assertEquals("CommonModules.Prices", common.getMetadataObjectPath());
        assertEquals("Module", provider.getContext(editor("/Project/Other/Prices.bsl", 0, 0)).getModuleType());
    }

    @Test
    void contextAtOffsetClampsAndRejects() {
        // An offset past the end is clamped to the text length, so the prefix is the whole text
        // and the suffix is empty.
        BslContext clamped = provider.getContextAtOffset(editor(PATH, 0, 0), MODULE.length() + 100);
        assertEquals(MODULE.length(), clamped.getCursorOffset());
        assertEquals(MODULE, clamped.getPrefix());
        assertEquals("", clamped.getSuffix());

        // A negative offset is not clamped to zero but gives null, as does a null editor.
        assertNull(provider.getContextAtOffset(editor(PATH, 0, 0), -1));
        assertNull(provider.getContextAtOffset(null, 0));
        assertNull(provider.getContext(null));
    }

    @Test
    void surroundingCodeOfLongLinesKeepsCursorLine() {
        String line = "// " + "д".repeat(97) + "\n";
        // Each comment line holds 101 characters, so the text is 9 + 40 × 101 = 4049 characters.
        // With the caret in the first line, the surrounding code must keep that line and stop at
        // 1003 characters.
        String text = "Перем А;\n" + line.repeat(40);
        BslContext context = provider.getContext(StubBslEditor.open(new Document(text), 3, 0, PATH));
        assertTrue(context.getSurroundingCode().startsWith("Перем А;\n"));
        assertEquals(1003, context.getSurroundingCode().length());
    }

    @Test
    void promptTextOfEditorContext() {
        String withSelection = provider.formatForPrompt(provider.getContext(editor(PATH, CARET, "Параметр".length())));
        assertEquals("Module Type: ObjectModule\n"
                + "Module Name: Products\n"
                + "Metadata Path: Catalogs.Products\n"
                + "Current Method: Заполнить\n"
                + "Cursor Position: Line 4, Column 12\n"
                + "\n"
                + "Selected Code:\n```bsl\nПараметр\n```\n\n"
                + "Surrounding Code:\n```bsl\n" + MODULE + "\n```\n", withSelection);

        String caretOnly = provider.formatForPrompt(provider.getContext(editor(PATH, CARET, 0)));
        assertFalse(caretOnly.contains("Selected Code:"));
        assertTrue(caretOnly.contains("Surrounding Code:\n```bsl\n" + MODULE));
    }

    @Test
    void promptTextOfContextBuiltElsewhere() {
        BslContext context = BslContext.builder()
                .availableVariables(List.of("Итог", "Параметр"))
                .availableMethods(List.of("Заполнить(Параметр)"))
                .surroundingCode("Итог = 1;")
                .build();
        assertEquals("Cursor Position: Line 1, Column 1\n"
                + "Available Variables: Итог, Параметр\n"
                + "Available Methods: Заполнить(Параметр)\n"
                + "\n"
                + "Surrounding Code:\n```bsl\nИтог = 1;\n```\n", provider.formatForPrompt(context));
        assertEquals("", provider.formatForPrompt(null));
    }
}
