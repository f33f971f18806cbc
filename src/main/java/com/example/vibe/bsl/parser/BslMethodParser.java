package com.example.vibe.bsl.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Парсер для определения метода, в котором находится курсор пользователя.
 * Анализирует контекст выполнения: глобальный уровень, процедуры, функции,
 * переменную модуля, директивы компиляции.
 */
public class BslMethodParser {

    /**
     * Результат анализа контекста
     */
    public static class MethodContext {
        public final String name;           // Имя метода
        public final String type;           // Процедура / Функция
        public final String directive;      // Директива компиляции (&НаКлиенте и т.д.)
        /**
         * Text between the parentheses, trimmed, without the parentheses themselves. It is "" when
         * no closing parenthesis is found.
         */
        public final String params;         // Параметры
        public final boolean isExport;      // Экспортный
        /**
         * A 0-based index of the directive line when one is present, otherwise of the header line.
         */
        public final int startLine;         // Начальная строка
        public final int endLine;           // Конечная строка
        public final String fullText;       // Полный текст метода
        /**
         * Null when no enclosing #Область is found.
         */
        public final String region;         // Область #Region

        public MethodContext(String name, String type, String directive, 
                             String params, boolean isExport,
                             int startLine, int endLine, String fullText, String region) {
            this.name = name;
            this.type = type;
            this.directive = directive;
            this.params = params;
            this.isExport = isExport;
            this.startLine = startLine;
            this.endLine = endLine;
            this.fullText = fullText;
            this.region = region;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // directive holds the name without '&', so the sign is added back here.
            if (directive != null) {
                sb.append("&").append(directive).append(" ");
            }
            sb.append(type).append(" ").append(name);
            if (isExport) {
                sb.append(" Экспорт");
            }
            return sb.toString();
        }
    }

    /**
     * Контекст для глобального уровня модуля
     */
    public static class ModuleContext {
        public final List<String> moduleVariables;   // Переменные модуля
        public final String moduleHeader;            // Заголовок модуля (текст до первого метода)
        /**
         * Null at global level. In that case surroundingCode is set instead.
         */
        public final MethodContext enclosingMethod;  // Объемлющий метод (или null)
        public final String surroundingCode;         // Код вокруг курсора (если на глобальном уровне)

        public ModuleContext(List<String> moduleVariables, String moduleHeader,
                            MethodContext enclosingMethod, String surroundingCode) {
            this.moduleVariables = moduleVariables;
            this.moduleHeader = moduleHeader;
            this.enclosingMethod = enclosingMethod;
            this.surroundingCode = surroundingCode;
        }

        public boolean isInsideMethod() {
            return enclosingMethod != null;
        }
    }

    // Паттерны для распознавания
    /** Начало процедуры или функции: Процедура Имя(...) */
    private static final Pattern METHOD_START_PATTERN = Pattern.compile(
            "^\\s*(Процедура|Procedure|Функция|Function)\\s+([\\wА-Яа-яЁё]+)\\s*\\(",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /** Конец процедуры или функции: КонецПроцедуры / КонецФункции */
    private static final Pattern METHOD_END_PATTERN = Pattern.compile(
            "^\\s*(КонецПроцедуры|EndProcedure|КонецФункции|EndFunction)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /** Директивы компиляции: &НаКлиенте, &НаСервере и т.д. (длинные варианты раньше коротких) */
    private static final Pattern DIRECTIVE_PATTERN = Pattern.compile(
            "^\\s*&(НаКлиентеНаСервереБезКонтекста|НаКлиентеНаСервере|НаСервереБезКонтекста|НаКлиенте|НаСервере|Вместо|Перед|После|AtClientAtServerNoContext|AtClientAtServer|AtServerNoContext|AtClient|AtServer|Instead|Before|After)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /** Переменные модуля: Перем Имя или Var Имя */
    private static final Pattern MODULE_VAR_PATTERN = Pattern.compile(
            "^\\s*Перем\\s+([\\wА-Яа-яЁё]+)|^\\s*Var\\s+([\\wА-Яа-яЁё]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /** Слово Экспорт/Export целиком, в строке в нижнем регистре */
    private static final Pattern EXPORT_WORD_PATTERN = Pattern.compile(
            "(?<![\\wа-яё])(экспорт|export)(?![\\wа-яё])"
    );
    /** Области #Region */
    private static final Pattern REGION_PATTERN = Pattern.compile(
            "^\\s*#(Область|Region)\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    /**
     * Извлекает контекст модуля: переменные, заголовок.
     *
     * @param content полный текст документа
     * @param cursorLine номер строки курсора
     * @return контекст модуля
     */
    public ModuleContext getModuleContext(String content, int cursorLine) {
        // A limit of -1 keeps trailing empty strings, so array indices match editor line numbers
        // even when the text ends in blank lines. Only "\n" splits, so CRLF lines keep a trailing
        // '\r'.
        String[] lines = content.split("\n", -1);
        List<String> moduleVars = new ArrayList<>();
        StringBuilder headerBuilder = new StringBuilder();

        // Находим первый метод
        int firstMethodLine = findFirstMethodLine(lines);

        // Извлекаем переменные модуля (до первого метода)
        for (int i = 0; i < Math.min(firstMethodLine, lines.length); i++) {
            String line = lines[i];
            headerBuilder.append(line).append("\n");

            Matcher varMatcher = MODULE_VAR_PATTERN.matcher(line);
            // Without MULTILINE, ^ anchors at the start of this single line. Only the first name
            // after Перем/Var is taken, so "Перем А, Б" yields only А.
            if (varMatcher.find()) {
                // Group 1 holds the Russian form and group 2 the English form. Exactly one of them
                // is non-null after a match.
                String varName = varMatcher.group(1) != null
                        ? varMatcher.group(1)
                        : varMatcher.group(2);
                moduleVars.add(varName);
            }
        }

        // Находим объемлющий метод
        MethodContext enclosingMethod = findEnclosingMethod(lines, cursorLine);

        // Если курсор на глобальном уровне, берём окружающий код
        String surroundingCode = null;
        // surroundingCode is filled only at global level, so it is non-null exactly when
        // enclosingMethod is null.
        if (enclosingMethod == null) {
            surroundingCode = extractSurroundingCode(lines, cursorLine, 30);
        }

        // Trimming removes the "\n" appended after the last header line.
        return new ModuleContext(moduleVars, headerBuilder.toString().trim(),
                enclosingMethod, surroundingCode);
    }

    /**
     * Находит метод, в котором находится курсор
     * @param content полный текст документа
     * @param cursorLine номер строки курсора (0-based)
     * @return контекст метода или null, если курсор на глобальном уровне
     */
    public MethodContext findEnclosingMethod(String content, int cursorLine) {
        String[] lines = content.split("\n", -1);
        return findEnclosingMethod(lines, cursorLine);
    }

    private MethodContext findEnclosingMethod(String[] lines, int cursorLine) {
        // A cursor outside the file is reported the same way as global level: null.
        if (cursorLine < 0 || cursorLine >= lines.length) {
            return null;
        }

        // Идём вверх от курсора, ищем начало метода
        int methodStartLine = -1;
        String methodName = null;
        String methodType = null;
        String directive = null;
        int directiveLine = -1;

        // The scan includes the cursor line itself. The end test runs before the start test, so a
        // cursor on a КонецПроцедуры line counts as global level, while a cursor on the header
        // line counts as inside the method.
        for (int i = cursorLine; i >= 0; i--) {
            String line = lines[i];

            // Проверяем конец метода — если встретили раньше начала, курсор вне метода
            if (METHOD_END_PATTERN.matcher(line).find()) {
                // Any method end met before a method start means the cursor sits between methods,
                // so the lines further up are never examined.
                return null;
            }

            // Проверяем начало метода
            Matcher startMatcher = METHOD_START_PATTERN.matcher(line);
            if (startMatcher.find()) {
                methodStartLine = i;
                methodType = startMatcher.group(1);
                methodName = startMatcher.group(2);

                // Ищем директиву выше (в пределах 3 строк перед началом)
                for (int j = i - 1; j >= Math.max(0, i - 3); j--) {
                    Matcher dirMatcher = DIRECTIVE_PATTERN.matcher(lines[j]);
                    if (dirMatcher.find()) {
                        directive = dirMatcher.group(1);
                        directiveLine = j;
                        break;
                    }
                    // Если встретили код — прекращаем поиск директивы
                    if (!lines[j].trim().isEmpty() && !lines[j].trim().startsWith("//")) {
                        break;
                    }
                }
                break;
            }
        }

        if (methodStartLine == -1) {
            return null;
        }

        // Ищем конец метода
        int methodEndLine = findMethodEndLine(lines, methodStartLine);

        // Проверяем, что курсор внутри метода
        if (cursorLine > methodEndLine) {
            return null;
        }

        // Извлекаем параметры
        String params = extractParams(lines, methodStartLine);

        // Проверяем экспорт
        boolean isExport = checkIsExport(lines, methodStartLine);

        // Ищем область
        String region = findRegionForLine(lines, methodStartLine);

        // Формируем полный текст метода
        int textStartLine = directiveLine >= 0 ? directiveLine : methodStartLine;
        StringBuilder fullText = new StringBuilder();
        for (int i = textStartLine; i <= methodEndLine && i < lines.length; i++) {
            fullText.append(lines[i]);
            if (i < methodEndLine) {
                fullText.append("\n");
            }
        }

        return new MethodContext(
                methodName,
                normalizeType(methodType),
                directive,
                params,
                isExport,
                textStartLine,
                methodEndLine,
                fullText.toString(),
                region
        );
    }

    /**
     * Находит номер строки конца метода
     */
    private int findMethodEndLine(String[] lines, int startLine) {
        // Depth starts at 1 for the header line. A trimmed, lowercased line that begins with a
        // method keyword plus a space raises it, and one that begins with an end keyword lowers
        // it. Matching is by prefix, so "КонецПроцедуры;" also counts.
        int depth = 1; // Считаем, что уже вошли в метод
        for (int i = startLine + 1; i < lines.length; i++) {
            String line = lines[i].trim().toLowerCase();
            // Распознаём начало вложенной процедуры/функции
            if (line.startsWith("процедура ") || line.startsWith("procedure ") ||
                line.startsWith("функция ") || line.startsWith("function ")) {
                depth++;
            } else if (line.startsWith("конецпроцедуры") || line.startsWith("endprocedure") ||
                       line.startsWith("конецфункции") || line.startsWith("endfunction")) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        // With no matching end, the method is taken to run to the last line of the file.
        return lines.length - 1;
    }

    /**
     * Находит номер строки первого метода в модуле
     */
    private int findFirstMethodLine(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (METHOD_START_PATTERN.matcher(lines[i]).find()) {
                return i;
            }
        }
        return lines.length; // Нет методов — весь модуль это заголовок
    }

    /**
     * Извлекает параметры метода из строки
     */
    private String extractParams(String[] lines, int methodLine) {
        // Собираем всю строку сигнатуры (может быть многострочной)
        StringBuilder signature = new StringBuilder();
        // The signature may span up to 20 lines. Collection stops at the first line containing
        // ')', and lines are joined with a space.
        for (int i = methodLine; i < Math.min(methodLine + 20, lines.length); i++) {
            signature.append(lines[i]);
            if (lines[i].contains(")")) {
                break;
            }
            signature.append(" ");
        }

        String sig = signature.toString();
        int start = sig.indexOf('(');
        int end = sig.indexOf(')');
        // Returns the text between the first '(' and the first ')' after joining. If no ')'
        // appears within 20 lines, the result is "".
        if (start >= 0 && end > start) {
            return sig.substring(start + 1, end).trim();
        }
        return "";
    }

    /**
     * Проверяет, является ли метод экспортным
     */
    private boolean checkIsExport(String[] lines, int methodLine) {
        // Ищем Экспорт в сигнатуре метода
        for (int i = methodLine; i < Math.min(methodLine + 20, lines.length); i++) {
            String lower = lines[i].toLowerCase();
            // This is a case-insensitive test for Экспорт or Export as a whole word on each
            // signature line, so names such as ЭкспортДанных do not count. It runs before the ')'
            // check, so Экспорт on the same line as the closing parenthesis is still seen, but one
            // on a later line is not.
            if (EXPORT_WORD_PATTERN.matcher(lower).find()) {
                return true;
            }
            // Сигнатура закончилась
            if (lines[i].contains(")")) {
                break;
            }
        }
        return false;
    }

    /**
     * Находит область #Region для заданной строки
     */
    private String findRegionForLine(String[] lines, int line) {
        // Идём вверх от метода, ищем ближайшую #Region
        int depth = 0; // Закрытые до метода области, начало которых ещё не встретилось
        for (int i = line - 1; i >= 0; i--) {
            // The nearest #Область above the header that is not closed before it wins, and group 2
            // is the rest of that line. A method after all regions are closed gets null.
            Matcher regionMatcher = REGION_PATTERN.matcher(lines[i]);
            if (regionMatcher.find()) {
                if (depth == 0) {
                    return regionMatcher.group(2).trim();
                }
                depth--;
            }
            // Если встретили #КонецОбласти — пропускаем закрытую область
            if (lines[i].trim().toLowerCase().startsWith("#конецобласти") ||
                lines[i].trim().toLowerCase().startsWith("#endregion")) {
                depth++;
            }
        }
        return null;
    }

    /**
     * Извлекает код вокруг заданной строки (для глобального уровня)
     */
    private String extractSurroundingCode(String[] lines, int cursorLine, int contextLines) {
        // The window is clamped to the file. With 30 context lines and the cursor at line 10,
        // lines 0..40 are taken.
        int start = Math.max(0, cursorLine - contextLines);
        int end = Math.min(lines.length - 1, cursorLine + contextLines);

        StringBuilder sb = new StringBuilder();
        for (int i = start; i <= end; i++) {
            sb.append(lines[i]);
            if (i < end) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Нормализует тип метода (русский/английский)
     */
    private String normalizeType(String type) {
        // Both languages map to the Russian word. Null becomes "", and any other value is returned
        // unchanged.
        if (type == null) return "";
        String lower = type.toLowerCase();
        if (lower.equals("procedure") || lower.equals("процедура")) {
            return "Процедура";
        }
        if (lower.equals("function") || lower.equals("функция")) {
            return "Функция";
        }
        return type;
    }

    // Паттерн для извлечения вызовов методов (имя_метода(...))
    // Используем оба языка для поддержки bilingual кода
    private static final Pattern METHOD_CALL_PATTERN = Pattern.compile(
            "([\\wА-Яа-яЁё]+)\\s*\\(",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Извлекает вызываемые методы из тела метода
     * @param code тело метода
     * @return множество имён методов
     */
    public Set<String> extractCalledMethods(String code) {
        // This is a case-sensitive HashSet, so repeated calls collapse but "Foo" and "foo" are
        // both kept, and iteration order is unspecified.
        Set<String> methods = new HashSet<>();
        if (code == null || code.isEmpty()) {
            return methods;
        }

        Matcher matcher = METHOD_CALL_PATTERN.matcher(code);
        while (matcher.find()) {
            String name = matcher.group(1);
            // Исключаем ключевые слова
            if (!isKeyword(name)) {
                methods.add(name);
            }
        }

        return methods;
    }

    /**
     * Находит определения методов по их именам в документе
     * @param content текст документа
     * @param methodNames множество имён методов для поиска
     * @return список найденных методов с их телами
     */
    public List<MethodContext> findMethodDefinitions(String content, Set<String> methodNames) {
        List<MethodContext> definitions = new ArrayList<>();
        if (content == null || methodNames == null || methodNames.isEmpty()) {
            return definitions;
        }

        String[] lines = content.split("\n", -1);

        // Each name is resolved independently, so the result order follows the set's iteration
        // order. Names with no definition are simply skipped.
        for (String methodName : methodNames) {
            MethodContext def = findMethodByName(lines, methodName);
            if (def != null) {
                definitions.add(def);
            }
        }

        return definitions;
    }

    /**
     * Ищет метод по имени в строках модуля
     */
    private MethodContext findMethodByName(String[] lines, String methodName) {
        String lowerName = methodName.toLowerCase();

        // Names are compared case-insensitively, and the first header in the file with that name
        // wins.
        for (int i = 0; i < lines.length; i++) {
            Matcher startMatcher = METHOD_START_PATTERN.matcher(lines[i]);
            if (startMatcher.find()) {
                String foundName = startMatcher.group(2);
                if (foundName.toLowerCase().equals(lowerName)) {
                    String methodType = startMatcher.group(1);

                    // Ищем конец метода
                    int endLine = findMethodEndLine(lines, i);

                    // Ищем директиву выше
                    String directive = null;
                    int directiveLine = -1;
                    // This uses the same 3-line directive search as findEnclosingMethod, so both
                    // paths report the same startLine for a method.
                    for (int j = i - 1; j >= Math.max(0, i - 3); j--) {
                        Matcher dirMatcher = DIRECTIVE_PATTERN.matcher(lines[j]);
                        if (dirMatcher.find()) {
                            directive = dirMatcher.group(1);
                            directiveLine = j;
                            break;
                        }
                        if (!lines[j].trim().isEmpty() && !lines[j].trim().startsWith("//")) {
                            break;
                        }
                    }

                    String params = extractParams(lines, i);
                    boolean isExport = checkIsExport(lines, i);
                    String region = findRegionForLine(lines, i);

                    // Формируем полный текст метода
                    int textStartLine = directiveLine >= 0 ? directiveLine : i;
                    StringBuilder fullText = new StringBuilder();
                    for (int k = textStartLine; k <= endLine && k < lines.length; k++) {
                        fullText.append(lines[k]);
                        if (k < endLine) {
                            fullText.append("\n");
                        }
                    }

                    return new MethodContext(
                            foundName,
                            normalizeType(methodType),
                            directive,
                            params,
                            isExport,
                            textStartLine,
                            endLine,
                            fullText.toString(),
                            region
                    );
                }
            }
        }

        return null;
    }

    /**
     * Проверяет, является ли слово ключевым
     */
    private boolean isKeyword(String word) {
        // Null counts as a keyword, so it never enters the set of called methods.
        if (word == null) return true;
        String lower = word.toLowerCase();
        return lower.equals("если") || lower.equals("if") ||
               lower.equals("тогда") || lower.equals("then") ||
               lower.equals("иначе") || lower.equals("else") ||
               lower.equals("иначеесли") || lower.equals("elsif") ||
               lower.equals("конецесли") || lower.equals("endif") ||
               lower.equals("для") || lower.equals("for") ||
               lower.equals("каждого") || lower.equals("each") ||
               lower.equals("из") || lower.equals("in") ||
               lower.equals("по") || lower.equals("to") ||
               lower.equals("цикл") || lower.equals("do") ||
               lower.equals("конеццикла") || lower.equals("enddo") ||
               lower.equals("пока") || lower.equals("while") ||
               lower.equals("попытка") || lower.equals("try") ||
               lower.equals("исключение") || lower.equals("except") ||
               lower.equals("конецпопытки") || lower.equals("endtry") ||
               lower.equals("возврат") || lower.equals("return") ||
               lower.equals("новый") || lower.equals("new") ||
               lower.equals("перем") || lower.equals("var") ||
               lower.equals("не") || lower.equals("not") ||
               lower.equals("и") || lower.equals("and") ||
               lower.equals("или") || lower.equals("or") ||
               lower.equals("истина") || lower.equals("true") ||
               lower.equals("ложь") || lower.equals("false") ||
               lower.equals("неопределено") || lower.equals("undefined") ||
               lower.equals("null") ||
               lower.equals("процедура") || lower.equals("procedure") ||
               lower.equals("функция") || lower.equals("function") ||
               lower.equals("конецпроцедуры") || lower.equals("endprocedure") ||
               lower.equals("конецфункции") || lower.equals("endfunction");
    }

}
