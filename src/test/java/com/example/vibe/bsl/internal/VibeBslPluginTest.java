/*
 * Starts and stops the activator named in the manifest through a real OSGi framework's bundle
 * context, as a host would. It checks that VibeBslPlugin's static instance and bundle context are
 * set on start and cleared on stop.
 */
package com.example.vibe.bsl.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class VibeBslPluginTest {

    @Test
    void hostStartsAndStopsTheActivatorNamedByTheManifest(@TempDir Path storage) throws Exception {
        Manifest manifest;
        // The manifest path is relative, so the test must run from the project folder.
        try (InputStream in = Files.newInputStream(Path.of("META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        assertEquals(VibeBslPlugin.PLUGIN_ID, manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME));
        String activatorName = manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);

        // ServiceLoader needs a FrameworkFactory on the test class path; without one, next()
        // throws.
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Framework framework = factory.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        // After init the framework already has a bundle context, so it need not be started.
        framework.init();
        try {
            BundleContext context = framework.getBundleContext();
            BundleActivator activator = (BundleActivator) Class.forName(activatorName)
                    .getDeclaredConstructor().newInstance();

            activator.start(context);
            assertSame(activator, VibeBslPlugin.getInstance());
            assertSame(context, VibeBslPlugin.getInstance().getBundleContext());

            activator.stop(context);
            assertNull(VibeBslPlugin.getInstance());
            assertNull(((VibeBslPlugin) activator).getBundleContext());
        } finally {
            framework.stop();
            framework.waitForStop(10_000);
        }
    }
}
