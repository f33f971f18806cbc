/*
 * Checks BslMethodParser on one module that mixes Russian and English keywords and holds a region,
 * a compilation directive and a signature split over two lines. Line arguments count from zero, as
 * MODULE's trailing comments number them.
 */
package com.example.vibe.bsl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BslMethodParserTest {

    private static final String MODULE = String.join("\n",
            "Перем Кэш;",                                       // 0
            "Var Counter;",                                     // 1
            "",                                                 // 2
            "#Область Основная",                                // 3
            "",                                                 // 4
            "&НаСервере",                                       // 5
            "Процедура ЗаполнитьДанные(Знач Отказ,",            // 6
            "    Режим = 1) Экспорт",                           // 7
            "    Итог = calc(Режим) + Посчитать();",            // 8
            "    Если (Итог > 0) Тогда",                        // 9
            "        Сообщить(\"ok\");",                        // 10
            "    КонецЕсли;",                                   // 11
            "КонецПроцедуры",                                   // 12
            "",                                                 // 13
            "function Calc(Value)",                             // 14
            "    Return Value * 2;",                            // 15
            "EndFunction",                                      // 16
            "",                                                 // 17
            "#КонецОбласти");                                   // 18

    private final BslMethodParser parser = new BslMethodParser();

    @Test
    void moduleContextInsideMethod() {
        BslMethodParser.ModuleContext context = parser.getModuleContext(MODULE, 9);

        assertEquals(List.of("Кэш", "Counter"), context.moduleVariables);
        assertTrue(context.isInsideMethod());
        // Inside a method the surrounding code stays null; at global level the next test expects
        // it to hold the module text.
        assertNull(context.surroundingCode);
        BslMethodParser.MethodContext method = context.enclosingMethod;
        assertEquals("ЗаполнитьДанные", method.name);
        assertEquals("Процедура", method.type);
        assertEquals("НаСервере", method.directive);
        // The two signature lines are joined by one space, and the continuation line keeps its
        // four-space indent: "Знач Отказ," + " " + "    Режим = 1" gives five spaces.
        assertEquals("Знач Отказ,     Режим = 1", method.params);
        assertTrue(method.isExport);
        assertEquals("Основная", method.region);
        assertEquals(5, method.startLine);
        assertEquals(12, method.endLine);
        assertTrue(method.fullText.startsWith("&НаСервере\nПроцедура ЗаполнитьДанные("));
        assertTrue(method.fullText.endsWith("КонецЕсли;\nКонецПроцедуры"));
        // toString gives the directive with its ampersand, then the type, the name and Экспорт
        // when the method is exported.
        assertEquals("&НаСервере Процедура ЗаполнитьДанные Экспорт", method.toString());

        BslMethodParser.MethodContext english = parser.findEnclosingMethod(MODULE, 15);
        assertEquals("Calc", english.name);
        // English function is reported with the Russian type name, and a method without a
        // directive has a null one.
        assertEquals("Функция", english.type);
        assertNull(english.directive);
        assertFalse(english.isExport);
        // Names and parameters that merely contain Экспорт do not mark the method exported.
        assertFalse(parser.findEnclosingMethod("Процедура ЭкспортДанных(ЭкспортВсех)\nКонецПроцедуры", 0).isExport);
    }

    @Test
    void moduleContextAtGlobalLevel() {
        BslMethodParser.ModuleContext onEnd = parser.getModuleContext(MODULE, 12);
        assertFalse(onEnd.isInsideMethod());
        assertEquals(MODULE, onEnd.surroundingCode);

        assertNull(parser.getModuleContext(MODULE, 13).enclosingMethod);
        assertNull(parser.findEnclosingMethod(MODULE, 17));
        assertNull(parser.findEnclosingMethod(MODULE, 40));
    }

    @Test
    void calledMethodsAndTheirDefinitions() {
        BslMethodParser.MethodContext method = parser.findEnclosingMethod(MODULE, 8);

        Set<String> called = parser.extractCalledMethods(method.fullText);
        // The set keeps each name as written at the call and includes the method's own name from
        // its signature and the undefined Сообщить. It has no Если, although a parenthesis follows
        // it.
        assertEquals(Set.of("ЗаполнитьДанные", "calc", "Посчитать", "Сообщить"), called);

        List<BslMethodParser.MethodContext> definitions = parser.findMethodDefinitions(MODULE, called);
        // Lowercase calc still finds Calc. Посчитать and Сообщить have no definition, which leaves
        // Calc and ЗаполнитьДанные.
        assertEquals(2, definitions.size());
        for (BslMethodParser.MethodContext definition : definitions) {
            if (definition.name.equals("Calc")) {
                assertEquals("Функция", definition.type);
                assertEquals("function Calc(Value)\n    Return Value * 2;\nEndFunction", definition.fullText);
            } else {
                assertEquals(method.toString(), definition.toString());
                assertEquals(method.fullText, definition.fullText);
            }
        }
    }
}
