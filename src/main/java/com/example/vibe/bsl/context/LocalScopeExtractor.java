package com.example.vibe.bsl.context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;

/**
 * Извлекает локальный scope (текущий метод BSL) для передачи модели:
 * границы текущего метода, его сигнатуру, тело, переменные и параметры.
 *
 * Работает со строковым представлением документа.
 */
public class LocalScopeExtractor {

    /** Позиции начала метода (включая заголовок) и конца метода */
    private record MethodBounds(int start, int end) {}

    /**
     * With MULTILINE, ^[ \\t]* keeps the match on the keyword's own line, so it never begins at a
     * blank line before the keyword. The parameter group stops at the first ')'.
     */
    private static final Pattern METHOD_START = Pattern.compile(
        "^[ \\t]*(Процедура|Функция|Procedure|Function)\\s+(\\w+)\\s*\\(([^)]*)\\)",
        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);

    private static final Pattern METHOD_END = Pattern.compile(
        "^\\s*(КонецПроцедуры|КонецФункции|EndProcedure|EndFunction)",
        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Pattern VAR_DECLARATION = Pattern.compile(
        "^\\s*(Перем|Var)\\s+(\\w+)",
        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);

    private static final Pattern ASSIGNMENT = Pattern.compile(
        "^\\s*(\\w+)\\s*=\\s*", Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Without MULTILINE, $ anchors at the end of the input, so this pattern is matched against a
     * single line. The trailing \\s* also takes a \r.
     */
    private static final Pattern EXPORT_MARKER = Pattern.compile(
        "\\s+Экспорт\\s*$|\\s+Export\\s*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Извлекает контекст текущего метода из документа.
     *
     * @param document IDocument Eclipse
     * @param offset   позиция курсора
     * @return LocalContext
     */
    public LocalContext extract(IDocument document, int offset) {
        // Any exception from reading or parsing yields an empty context instead of reaching the
        // caller.
        try {
            String content = document.get();
            return extractFromContent(content, offset);
        } catch (Exception e) {
            return LocalContext.empty();
        }
    }

    /**
     * Извлекает контекст из строки содержимого документа.
     *
     * @param content полное содержимое документа
     * @param offset  позиция курсора
     * @return LocalContext
     */
    public LocalContext extractFromContent(String content, int offset) {
        LocalContext.Builder builder = LocalContext.builder();

        // 1. Найти границы текущего метода
        MethodBounds bounds = findMethodBounds(content, offset);
        if (bounds != null) {
            String methodText = content.substring(bounds.start, bounds.end);
            String signature = extractMethodSignature(methodText);
            builder.currentMethodSignature(signature);

            // 2. Умное извлечение body текущего метода (с центрированием у курсора)
            int cursorInMethod = offset - bounds.start;
            String bodyAroundCursor = extractBodyAroundCursor(methodText, cursorInMethod, 1500);
            builder.currentMethodBody(bodyAroundCursor);
            // The offset indexes currentMethodBody. A cut body starts, after the marker of skipped
            // code, at the line start at or before cursor-750, as in extractBodyAroundCursor.
            int cursorInBody = cursorInMethod;
            if (methodText.length() > 1500 && cursorInMethod > 750) {
                int lineStart = methodText.lastIndexOf('\n', cursorInMethod - 750);
                int windowStart = lineStart > 0 ? lineStart + 1 : cursorInMethod - 750;
                cursorInBody = "// ... (код выше пропущен)\n".length() + cursorInMethod - windowStart;
            }
            builder.cursorOffsetInMethod(cursorInBody);

            // 3. Извлечь локальные переменные (Перем и присваивания)
            List<String> localVars = extractLocalVariables(methodText);
            builder.localVariables(localVars);

            // 4. Извлечь параметры из сигнатуры
            List<String> params = extractParameters(signature);
            builder.parameters(params);
        } else {
            // Если не нашли метод — берём код вокруг курсора
            String surroundingCode = extractSurroundingCode(content, offset, 2000);
            builder.currentMethodBody(surroundingCode);
            // The fallback window starts at offset-1000 unless clamped at 0, so the cursor sits at
            // index min(offset, 1000) of it. Offset 5000 gives window 4000..6000 and cursor 1000.
            builder.cursorOffsetInMethod(Math.min(offset, 1000));
        }

        // 5. Переменные уровня модуля (Перем до первой процедуры)
        List<String> moduleVars = extractModuleVariables(content);
        builder.moduleVariables(moduleVars);

        // 6. Сигнатуры других процедур/функций модуля
        List<String> otherMethods = extractMethodSignatures(content, offset);
        builder.otherMethodSignatures(otherMethods);

        return builder.build();
    }

    // ─── Поиск границ метода ─────────────────────────────────────────────────

    private MethodBounds findMethodBounds(String content, int offset) {
        Matcher startMatcher = METHOD_START.matcher(content);
        Matcher endMatcher = METHOD_END.matcher(content);

        int methodStart = -1;
        int methodEnd = -1;

        // Ищем ближайший METHOD_START до offset
        while (startMatcher.find()) {
            // Matches arrive in document order, so the loop keeps the last method start at or
            // before the cursor and stops at the first one after it.
            if (startMatcher.start() <= offset) {
                methodStart = startMatcher.start();
            } else {
                break;
            }
        }

        if (methodStart < 0) {
            return null; // Курсор не в методе
        }

        // Ищем первый METHOD_END после methodStart
        endMatcher.region(methodStart, content.length());
        // The first end marker after the method start closes the method. When it ends before the
        // cursor, the cursor sits between methods.
        if (endMatcher.find()) {
            methodEnd = endMatcher.end();
            if (methodEnd < offset) {
                return null; // Курсор между методами
            }
        }

        // Если нет конца метода — берём до конца документа
        if (methodEnd < 0) {
            methodEnd = content.length();
        }

        return new MethodBounds(methodStart, methodEnd);
    }

    // ─── Извлечение сигнатуры метода ─────────────────────────────────────────

    private String extractMethodSignature(String methodText) {
        Matcher matcher = METHOD_START.matcher(methodText);
        if (matcher.find()) {
            // Ищем также директиву Экспорт после закрывающей скобки
            String fullMatch = matcher.group(0);
            // Проверяем первую строку метода на наличие Экспорт
            int lineEnd = methodText.indexOf('\n');
            // Only a first line ending in Экспорт or Export replaces the regex match. Otherwise,
            // or when the text has no line break, the signature is the match text.
            if (lineEnd > 0) {
                String firstLine = methodText.substring(0, lineEnd);
                if (EXPORT_MARKER.matcher(firstLine).find()) {
                    fullMatch = firstLine.trim();
                }
            }
            return fullMatch;
        }
        return "";
    }

    // ─── Умное извлечение body текущего метода с центрированием у курсора ────

    /**
     * Извлекает тело BSL-метода в окне ~maxChars вокруг позиции курсора.
     * Если тело короче окна — возвращается целиком.
     * Если длиннее — берётся окно с центром у курсора, с границами на концах строк.
     *
     * @param methodText полный текст метода (сигнатура + тело)
     * @param cursorPos   позиция курсора относительно начала methodText
     * @param maxChars    максимальное кол-во символов окна
     * @return извлечённый фрагмент с пометками о пропуске
     */
    private String extractBodyAroundCursor(String methodText, int cursorPos, int maxChars) {
        if (methodText.length() <= maxChars) {
            return methodText;  // метод короток — берём целиком
        }

        int halfWindow = maxChars / 2;
        // Cursor 2000 in a 5000-char method gives the raw window 1250..2750, which is then widened
        // to whole lines.
        int start = Math.max(0, cursorPos - halfWindow);
        int end   = Math.min(methodText.length(), cursorPos + halfWindow);

        // Выравниваем начало окна на начало строки
        if (start > 0) {
            // The search runs backwards from start, so start moves to just after the line break at
            // or before it. A break at index 0, or none at all, leaves start as it is.
            int lineStart = methodText.lastIndexOf('\n', start);
            if (lineStart > 0) start = lineStart + 1;
        }

        // Выравниваем конец окна на конец строки
        if (end < methodText.length()) {
            int lineEnd = methodText.indexOf('\n', end);
            // Moving end forward to the next line break keeps the last line whole. With no break
            // after end, the raw end stays.
            if (lineEnd > 0) end = lineEnd;
        }

        String result = methodText.substring(start, end);

        // Маркеры пропусков по краям
        if (start > 0) {
            result = "// ... (код выше пропущен)\n" + result;
        }
        if (end < methodText.length()) {
            result = result + "\n// ... (код ниже пропущен)";
        }

        return result;
    }

    // ─── Извлечение локальных переменных ─────────────────────────────────────

    private List<String> extractLocalVariables(String methodText) {
        List<String> vars = new ArrayList<>();
        Matcher varMatcher = VAR_DECLARATION.matcher(methodText);
        while (varMatcher.find()) {
            vars.add(varMatcher.group(2));
        }

        // Также ищем простые присваивания (без Перем)
        Matcher assignMatcher = ASSIGNMENT.matcher(methodText);
        while (assignMatcher.find()) {
            String varName = assignMatcher.group(1);
            // A name already in the list is not added again, so Перем declarations come first and
            // assignments only add new names. The comparison is case-sensitive.
            if (!varName.contains(".") && !vars.contains(varName)) {
                vars.add(varName);
            }
        }

        return vars;
    }

    // ─── Извлечение параметров ───────────────────────────────────────────────

    private List<String> extractParameters(String signature) {
        List<String> params = new ArrayList<>();
        int parenStart = signature.indexOf('(');
        int parenEnd = signature.indexOf(')');

        // Parameters are cut from the first '(' to the first ')'. "Знач А, Б = 1" yields [А, Б],
        // and empty pieces are dropped.
        if (parenStart >= 0 && parenEnd > parenStart) {
            String paramsStr = signature.substring(parenStart + 1, parenEnd);
            if (!paramsStr.trim().isEmpty()) {
                String[] parts = paramsStr.split(",");
                for (String part : parts) {
                    // Убираем Знач/Val
                    String param = part.trim();
                    param = param.replaceFirst("(?iu)^(Знач|Val)\\s+", "");
                    // Убираем значение по умолчанию (= ...)
                    int eqIdx = param.indexOf('=');
                    if (eqIdx > 0) {
                        param = param.substring(0, eqIdx).trim();
                    }
                    if (!param.isEmpty()) {
                        params.add(param);
                    }
                }
            }
        }
        return params;
    }

    // ─── Переменные уровня модуля ────────────────────────────────────────────

    private List<String> extractModuleVariables(String content) {
        List<String> vars = new ArrayList<>();
        // Ищем Перем до первой процедуры/функции
        Matcher methodMatcher = METHOD_START.matcher(content);
        // Without any method, the whole document counts as the module header.
        int firstMethodStart = methodMatcher.find() ? methodMatcher.start() : content.length();

        String moduleHeader = content.substring(0, firstMethodStart);
        Matcher varMatcher = VAR_DECLARATION.matcher(moduleHeader);
        while (varMatcher.find()) {
            vars.add(varMatcher.group(2));
        }
        return vars;
    }

    // ─── Сигнатуры других методов ────────────────────────────────────────────

    private List<String> extractMethodSignatures(String content, int excludeOffset) {
        List<String> signatures = new ArrayList<>();
        Matcher matcher = METHOD_START.matcher(content);
        while (matcher.find()) {
            if (matcher.start() <= excludeOffset) {
                // Пропускаем текущий метод
                MethodBounds bounds = findMethodBounds(content, matcher.start() + 1);
                if (bounds != null && excludeOffset >= bounds.start && excludeOffset <= bounds.end) {
                    continue; // Это наш текущий метод — пропускаем
                }
            }
            String sig = matcher.group(0);
            // Добавляем Экспорт если есть
            int lineEnd = content.indexOf('\n', matcher.end());
            // Export is appended only when a line break follows the match, so a signature on the
            // last line of a document without a trailing break gets none.
            if (lineEnd > matcher.end()) {
                String restOfLine = content.substring(matcher.end(), lineEnd);
                if (EXPORT_MARKER.matcher(restOfLine).find()) {
                    sig += restOfLine.trim();
                }
            }
            signatures.add(sig);
            // At most 30 signatures are returned, in document order.
            if (signatures.size() >= 30) {
                break; // Ограничение
            }
        }
        return signatures;
    }

    // ─── Код вокруг курсора (fallback) ───────────────────────────────────────

    private String extractSurroundingCode(String content, int offset, int maxChars) {
        int halfWindow = maxChars / 2;
        int start = Math.max(0, offset - halfWindow);
        int end = Math.min(content.length(), offset + halfWindow);
        return content.substring(start, end);
    }

    // ─── LocalContext (результат) ────────────────────────────────────────────

    /**
     * Локальный контекст для промпта модели
     */
    public static class LocalContext {
        private final String currentMethodSignature;
        private final String currentMethodBody;
        private final List<String> localVariables;
        private final List<String> parameters;
        private final List<String> moduleVariables;
        private final List<String> otherMethodSignatures;
        private final int cursorOffsetInMethod;

        private LocalContext(Builder builder) {
            this.currentMethodSignature = builder.currentMethodSignature;
            this.currentMethodBody = builder.currentMethodBody;
            // The builder's lists are kept as passed, not copied, so later changes to them show
            // through the getters.
            this.localVariables = builder.localVariables;
            this.parameters = builder.parameters;
            this.moduleVariables = builder.moduleVariables;
            this.otherMethodSignatures = builder.otherMethodSignatures;
            this.cursorOffsetInMethod = builder.cursorOffsetInMethod;
        }

        public static LocalContext empty() {
            return builder().build();
        }

        public static Builder builder() {
            return new Builder();
        }

        // Геттеры
        public String getCurrentMethodSignature() { return currentMethodSignature; }
        public String getCurrentMethodBody() { return currentMethodBody; }
        public List<String> getLocalVariables() { return localVariables; }
        public List<String> getParameters() { return parameters; }
        public List<String> getModuleVariables() { return moduleVariables; }
        public List<String> getOtherMethodSignatures() { return otherMethodSignatures; }
        public int getCursorOffsetInMethod() { return cursorOffsetInMethod; }

        public boolean isEmpty() {
            return (currentMethodBody == null || currentMethodBody.isEmpty())
                && otherMethodSignatures.isEmpty();
        }

        /**
         * Оценка размера контекста в токенах (грубая: ~4 символа = 1 токен).
         */
        public int estimateTokens() {
            int chars = 0;
            if (currentMethodSignature != null) chars += currentMethodSignature.length();
            if (currentMethodBody != null) chars += currentMethodBody.length();
            for (String s : localVariables) chars += s.length() + 10;
            for (String s : parameters) chars += s.length() + 10;
            for (String s : moduleVariables) chars += s.length() + 10;
            for (String s : otherMethodSignatures) chars += s.length() + 5;
            // Each name counts 10 extra chars and each signature 5 before dividing by 4. A
            // 400-char body with two 5-char parameters gives (400 + 30) / 4 = 107.
            return chars / 4;
        }

        public static class Builder {
            /**
             * These defaults make every field non-null unless a setter passes null, so empty() has
             * empty strings and empty lists.
             */
            private String currentMethodSignature = "";
            private String currentMethodBody = "";
            private List<String> localVariables = new ArrayList<>();
            private List<String> parameters = new ArrayList<>();
            private List<String> moduleVariables = new ArrayList<>();
            private List<String> otherMethodSignatures = new ArrayList<>();
            private int cursorOffsetInMethod = 0;

            public Builder currentMethodSignature(String s) { this.currentMethodSignature = s; return this; }
            public Builder currentMethodBody(String s) { this.currentMethodBody = s; return this; }
            public Builder localVariables(List<String> l) { this.localVariables = l; return this; }
            public Builder parameters(List<String> l) { this.parameters = l; return this; }
            public Builder moduleVariables(List<String> l) { this.moduleVariables = l; return this; }
            public Builder otherMethodSignatures(List<String> l) { this.otherMethodSignatures = l; return this; }
            public Builder cursorOffsetInMethod(int i) { this.cursorOffsetInMethod = i; return this; }
            public LocalContext build() { return new LocalContext(this); }
        }
    }
}
