package com.example.vibe.bsl.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator for Vibe BSL plugin.
 *
 * To obtain BundleContext at any time,
 * use {@link VibeBslPlugin#getInstance()}.getBundleContext().
 */
public class VibeBslPlugin implements BundleActivator {

    /** Plugin identifier. */
    public static final String PLUGIN_ID = "com.example.vibe.bsl";

    private static VibeBslPlugin instance;
    private BundleContext bundleContext;

    @Override
    public void start(BundleContext context) throws Exception {
        // The static instance is set here and cleared in stop, so getInstance() returns null
        // before start and after stop.
        instance = this;
        this.bundleContext = context;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Callers of getBundleContext() get null once the bundle is stopped and must not keep
        // using an earlier context.
        this.bundleContext = null;
        instance = null;
    }

    /**
     * Returns the singleton instance of the plugin activator.
     *
     * @return the VibeBslPlugin instance, or null if the plugin is not started
     */
    public static VibeBslPlugin getInstance() {
        return instance;
    }

    /**
     * Returns the bundle context of this plugin.
     *
     * @return the BundleContext, or null if the plugin is not started
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }
}
