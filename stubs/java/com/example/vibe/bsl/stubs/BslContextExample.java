/*
 * Drives the bundle outside the IDE: it starts the activator named in the manifest, opens the
 * given file in an editor with the caret at the given offset, prints the prompt, local-scope and
 * module contexts found there, then stops the activator and framework.
 */
package com.example.vibe.bsl.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.eclipse.jface.text.Document;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.example.vibe.bsl.context.BslContextProvider;
import com.example.vibe.bsl.context.LocalScopeExtractor;
import com.example.vibe.bsl.internal.VibeBslPlugin;
import com.example.vibe.bsl.parser.BslMethodParser;

/**
 * Example that does the host's part: it starts the bundle as the IDE would, opens a BSL file in
 * the stand-in editor and asks the bundle for the context that the assistant puts in a prompt.
 *
 * Usage: BslContextExample FILE.bsl OFFSET [SELECTION_LENGTH]
 */
public final class BslContextExample {

    private BslContextExample() {
    }

    public static void main(String[] args) throws Exception {
        int offset;
        int length;
        try {
            offset = Integer.parseInt(args[1]);
            length = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        } catch (RuntimeException e) {
            System.err.println("usage: BslContextExample FILE.bsl OFFSET [SELECTION_LENGTH]");
            System.exit(2);
            return;
        }

        // The host starts the bundle: a framework, and the activator that the manifest names
        Manifest manifest;
        try (InputStream in = Files.newInputStream(Path.of("META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        String activatorName = manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Framework framework = factory.newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("vibe-bsl-osgi").toString()));
        framework.init();
        BundleContext bundleContext = framework.getBundleContext();
        BundleActivator activator = (BundleActivator) Class.forName(activatorName)
                .getDeclaredConstructor().newInstance();
        // Unlike an OSGi framework, which installs the bundle and calls its activator with that
        // bundle's own context, this builds the activator by reflection and passes the framework's
        // system-bundle context.
        activator.start(bundleContext);
        System.out.println("Started " + VibeBslPlugin.PLUGIN_ID + ", getInstance() set: "
                + (VibeBslPlugin.getInstance() != null));

        // The IDE opens the file in an editor
        String content = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        Document document = new Document(content);
        ITextEditor editor = StubBslEditor.open(document, offset, length, "/" + args[0]);

        BslContextProvider provider = new BslContextProvider();
        System.out.println("\n=== Prompt context ===");
        System.out.println(provider.formatForPrompt(provider.getContext(editor)));

        LocalScopeExtractor.LocalContext local = new LocalScopeExtractor().extract(document, offset);
        System.out.println("=== Local scope ===");
        System.out.println("Signature: " + local.getCurrentMethodSignature());
        System.out.println("Parameters: " + local.getParameters());
        System.out.println("Local variables: " + local.getLocalVariables());
        System.out.println("Module variables: " + local.getModuleVariables());
        System.out.println("Other methods: " + local.getOtherMethodSignatures());
        System.out.println("Estimated tokens: " + local.estimateTokens());
        System.out.println("Body:\n" + local.getCurrentMethodBody());

        BslMethodParser parser = new BslMethodParser();
        BslMethodParser.ModuleContext module = parser.getModuleContext(content, document.getLineOfOffset(offset));
        System.out.println("\n=== Module context ===");
        System.out.println("Module variables: " + module.moduleVariables);
        if (module.isInsideMethod()) {
            BslMethodParser.MethodContext method = module.enclosingMethod;
            System.out.println("Enclosing method: " + method);
            System.out.println("Region: " + method.region);
            System.out.println("Parameters: " + method.params);
            System.out.println("\n=== Called methods defined in the module ===");
            for (BslMethodParser.MethodContext definition
                    : parser.findMethodDefinitions(content, parser.extractCalledMethods(method.fullText))) {
                System.out.println(definition);
            }
        } else {
            System.out.println("Global level, surrounding code:\n" + module.surroundingCode);
        }

        // The host stops the bundle
        activator.stop(bundleContext);
        framework.stop();
        framework.waitForStop(10_000);
        System.out.println("\nStopped, getInstance() is null: " + (VibeBslPlugin.getInstance() == null));
    }
}
