package com.example.vibe.bsl.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable context object representing the current BSL code context.
 * Contains information about the module, cursor position, selection, and surrounding code.
 */
public class BslContext {

    /**
     * Fields are final and the lists read-only, but nothing checks that the cursor fields agree
     * with the prefix, the suffix or each other.
     */
    private final String moduleType;
    private final String moduleName;
    private final String currentMethod;
    private final String selectedCode;
    private final String surroundingCode;
    private final int cursorOffset;
    private final int cursorLine;
    private final int cursorColumn;
    private final String prefix;
    private final String suffix;
    private final List<String> imports;
    private final List<String> availableVariables;
    private final List<String> availableMethods;
    private final String metadataObjectPath;

    /**
     * Only the builder can create an instance. Strings are stored as given, so a null passed to a
     * setter stays null; only the three lists are copied.
     */
    private BslContext(Builder builder) {
        this.moduleType = builder.moduleType;
        this.moduleName = builder.moduleName;
        this.currentMethod = builder.currentMethod;
        this.selectedCode = builder.selectedCode;
        this.surroundingCode = builder.surroundingCode;
        this.cursorOffset = builder.cursorOffset;
        this.cursorLine = builder.cursorLine;
        this.cursorColumn = builder.cursorColumn;
        this.prefix = builder.prefix;
        this.suffix = builder.suffix;
        // Copies each builder list and wraps it read-only, so later changes to the caller's list
        // or to the builder do not reach this object. A null list set on the builder makes this
        // copy throw NullPointerException.
        this.imports = Collections.unmodifiableList(new ArrayList<>(builder.imports));
        this.availableVariables = Collections.unmodifiableList(new ArrayList<>(builder.availableVariables));
        this.availableMethods = Collections.unmodifiableList(new ArrayList<>(builder.availableMethods));
        this.metadataObjectPath = builder.metadataObjectPath;
    }

    /**
     * Returns the type of the current module (Module, ObjectModule, FormModule, etc.)
     */
    public String getModuleType() {
        return moduleType;
    }

    /**
     * Returns the name of the current module
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Returns the name of the current method/procedure where cursor is located
     */
    public String getCurrentMethod() {
        return currentMethod;
    }

    /**
     * Returns the currently selected code, or empty string if nothing is selected
     */
    public String getSelectedCode() {
        return selectedCode;
    }

    /**
     * Returns surrounding code context (lines around cursor)
     */
    public String getSurroundingCode() {
        return surroundingCode;
    }

    /**
     * Returns cursor offset from the beginning of the file
     */
    public int getCursorOffset() {
        return cursorOffset;
    }

    /**
     * Returns cursor line number (0-based)
     */
    public int getCursorLine() {
        return cursorLine;
    }

    /**
     * Returns cursor column number (0-based)
     */
    public int getCursorColumn() {
        return cursorColumn;
    }

    /**
     * Returns code before cursor position
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns code after cursor position
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Returns list of import statements
     */
    public List<String> getImports() {
        return imports;
    }

    /**
     * Returns list of available variables in scope
     */
    public List<String> getAvailableVariables() {
        return availableVariables;
    }

    /**
     * Returns list of available methods in scope
     */
    public List<String> getAvailableMethods() {
        return availableMethods;
    }

    /**
     * Returns the metadata object path (e.g., "Catalogs.Products")
     */
    public String getMetadataObjectPath() {
        return metadataObjectPath;
    }

    /**
     * Returns true if there is a non-empty selection
     */
    public boolean hasSelection() {
        // The null check matters because selectedCode() accepts null, which replaces the empty
        // default.
        return selectedCode != null && !selectedCode.isEmpty();
    }

    /**
     * Creates a new builder for constructing a BslContext
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for BslContext
     */
    public static class Builder {
        /**
         * Every string defaults to empty and every list to a fresh empty list, so a context built
         * without setters returns "" and empty lists rather than null. The cursor fields default
         * to 0.
         */
        private String moduleType = "";
        private String moduleName = "";
        private String currentMethod = "";
        private String selectedCode = "";
        private String surroundingCode = "";
        private int cursorOffset = 0;
        private int cursorLine = 0;
        private int cursorColumn = 0;
        private String prefix = "";
        private String suffix = "";
        private List<String> imports = new ArrayList<>();
        private List<String> availableVariables = new ArrayList<>();
        private List<String> availableMethods = new ArrayList<>();
        private String metadataObjectPath = "";

        public Builder moduleType(String moduleType) {
            this.moduleType = moduleType;
            return this;
        }

        public Builder moduleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder currentMethod(String currentMethod) {
            this.currentMethod = currentMethod;
            return this;
        }

        public Builder selectedCode(String selectedCode) {
            this.selectedCode = selectedCode;
            return this;
        }

        public Builder surroundingCode(String surroundingCode) {
            this.surroundingCode = surroundingCode;
            return this;
        }

        public Builder cursorOffset(int cursorOffset) {
            this.cursorOffset = cursorOffset;
            return this;
        }

        public Builder cursorLine(int cursorLine) {
            this.cursorLine = cursorLine;
            return this;
        }

        public Builder cursorColumn(int cursorColumn) {
            this.cursorColumn = cursorColumn;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        /**
         * Keeps the caller's list reference; the copy is taken only in build(), so items added to
         * that list before build() are included.
         */
        public Builder imports(List<String> imports) {
            this.imports = imports;
            return this;
        }

        public Builder availableVariables(List<String> availableVariables) {
            this.availableVariables = availableVariables;
            return this;
        }

        public Builder availableMethods(List<String> availableMethods) {
            this.availableMethods = availableMethods;
            return this;
        }

        public Builder metadataObjectPath(String metadataObjectPath) {
            this.metadataObjectPath = metadataObjectPath;
            return this;
        }

        /**
         * Each call makes a new instance with its own list copies, so one builder can produce
         * several independent contexts.
         */
        public BslContext build() {
            return new BslContext(this);
        }
    }
}
