/*
 * Checks LocalScopeExtractor.extract, which takes a document and a caret offset. It returns the
 * enclosing method's signature, parameters, locals and body, plus the module's variables and the
 * other methods' signatures. Outside any method the body is a window around the caret, and a long
 * body is cut to whole lines with marker lines.
 */
package com.example.vibe.bsl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class LocalScopeExtractorTest {

    private static final String MODULE = String.join("\n",
            "Перем Кэш;",
            "",
            "Процедура ЗаполнитьДанные(Знач Отказ, Режим = 1) Экспорт",
            "    Перем Счётчик;",
            "    Итог = 0;",
            "    Итог = Итог + 1;",
            "    Объект.Поле = 1;",
            "КонецПроцедуры",
            "",
            "Функция Посчитать(Значение)",
            "    Возврат Значение;",
            "КонецФункции",
            "");

    private final LocalScopeExtractor extractor = new LocalScopeExtractor();

    @Test
    void scopeOfRussianNamedMethod() {
        LocalScopeExtractor.LocalContext local = extractor.extract(new Document(MODULE), MODULE.indexOf("Итог = 0"));

        assertEquals("Процедура ЗаполнитьДанные(Знач Отказ, Режим = 1) Экспорт", local.getCurrentMethodSignature());
        // Parameters lose the Знач modifier and the default value.
        assertEquals(List.of("Отказ", "Режим"), local.getParameters());
        // Итог is assigned twice but listed once, after the declared Счётчик. The field assignment
        // Объект.Поле adds no local.
        assertEquals(List.of("Счётчик", "Итог"), local.getLocalVariables());
        assertEquals(List.of("Кэш"), local.getModuleVariables());
        assertEquals(List.of("Функция Посчитать(Значение)"), local.getOtherMethodSignatures());
        assertTrue(local.getCurrentMethodBody().startsWith("Процедура ЗаполнитьДанные("));
        assertTrue(local.getCurrentMethodBody().endsWith("    Объект.Поле = 1;\nКонецПроцедуры"));
        assertTrue(local.estimateTokens() > 0);
        assertFalse(local.isEmpty());
    }

    @Test
    void caretInModuleHeaderGivesWindowAroundCaret() {
        String text = "Перем Настройки;\n" + "// комментарий к модулю\n".repeat(100) + MODULE;
        // The header is 17 + 100 × 24 = 2417 characters, so offset 1500 lies in the comments
        // before any method. The body is the 2000 characters from 500 to 2500, that is caret ±
        // 1000 and not cut at line ends, with the caret at 1000 inside it.
        LocalScopeExtractor.LocalContext local = extractor.extract(new Document(text), 1500);

        assertEquals("", local.getCurrentMethodSignature());
        assertEquals(text.substring(500, 2500), local.getCurrentMethodBody());
        assertEquals(1000, local.getCursorOffsetInMethod());
        // Module variables come from the whole text, in the order they appear.
        assertEquals(List.of("Настройки", "Кэш"), local.getModuleVariables());
        assertEquals(2, local.getOtherMethodSignatures().size());

        // This is the start of the empty line between the two methods. The whole module is shorter
        // than the caret window, so the body is all of it.
        int betweenMethods = MODULE.indexOf("\n\nФункция") + 1;
        LocalScopeExtractor.LocalContext between = extractor.extract(new Document(MODULE), betweenMethods);
        assertEquals("", between.getCurrentMethodSignature());
        assertEquals(MODULE, between.getCurrentMethodBody());
    }

    @Test
    void longMethodBodyIsCutAtWholeLinesAroundCaret() {
        StringBuilder text = new StringBuilder("Процедура Длинная()\n");
        for (int i = 0; i < 200; i++) {
            text.append("    Строка").append(i).append(" = ").append(i).append(";\n");
        }
        text.append("КонецПроцедуры\n");
        int caret = text.indexOf("Строка100 ");

        LocalScopeExtractor.LocalContext local = extractor.extract(new Document(text.toString()), caret);
        String body = local.getCurrentMethodBody();
        // The cursor offset in the method accounts for the marker line put before the window.
        assertTrue(body.startsWith("Строка100 ", local.getCursorOffsetInMethod()));

        String above = "// ... (код выше пропущен)\n";
        String below = "\n// ... (код ниже пропущен)";
        assertTrue(body.startsWith(above + "    Строка"));
        assertTrue(body.endsWith(";" + below));
        String window = body.substring(above.length(), body.length() - below.length());
        // Because the window appears framed by newlines in the source, it must be a run of whole
        // lines.
        assertTrue(text.indexOf("\n" + window + "\n") >= 0);
        assertTrue(window.contains("Строка100 = 100;"));
        // Cutting at whole lines can miss 1500 by part of a line of up to 21 characters, hence the
        // slack of 40.
        assertTrue(window.length() >= 1500 - 40 && window.length() <= 1500 + 40);
    }
}
