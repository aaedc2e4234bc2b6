/*
 * Boots Equinox through EclipseStarter with the built config.ini and plugins, plus manifest-only
 * bundles appended to osgi.bundles, and checks how the starter treats them. Each bundle's expected
 * state and start level shows one rule: Esa-AutoStart, Eclipse-AutoStart and Esa-StartLevel get a
 * bundle started, a platform filter that does not match or does not parse keeps it stopped, and
 * only the highest version of a name is started. A handler on the starter's logger collects
 * records for the warning check, and a second test checks that every Messages field found its
 * text.
 */
package com.ibm.esa.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Starts Equinox with the project's config.ini and bundle jar, plus manifest-only bundles.
 */
class StarterActivatorTest {

    @TempDir
    Path temp;

    /**
     * CopyOnWriteArrayList lets framework threads add records while the test thread streams over
     * them.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();

    @Test
    void startsTheBundlesThatAskForItInEquinox() throws Exception {
        StringBuilder bundles = new StringBuilder();
        bundles.append(bundle("esa.auto", "1.0.0", "Esa-AutoStart", "true"));
        bundles.append(bundle("eclipse.auto", "1.0.0", "Eclipse-AutoStart", "true"));
        bundles.append(bundle("esa.level", "1.0.0", "Esa-StartLevel", "7"));
        // A start level that is not a number still gets the bundle started but leaves its level at
        // 4, the level untouched bundles show here.
        bundles.append(bundle("esa.badlevel", "1.0.0", "Esa-StartLevel", "seven"));
        bundles.append(bundle("esa.filter.match", "1.0.0", "Esa-AutoStart", "true", "Esa-PlatformFilter", "(osgi.os=*)"));
        bundles.append(bundle("esa.filter.other", "1.0.0", "Esa-AutoStart", "true", "Esa-PlatformFilter", "(osgi.os=no-such-os)"));
        bundles.append(bundle("esa.filter.bad", "1.0.0", "Esa-AutoStart", "true", "Esa-PlatformFilter", "(osgi.os=linux"));
        // Installed in the order 1.0.0, 3.0.0, 2.0.0, so the expected result shows the highest
        // version wins, not the first or last installed.
        bundles.append(bundle("esa.versioned", "1.0.0", "Esa-AutoStart", "true"));
        bundles.append(bundle("esa.versioned", "3.0.0", "Esa-AutoStart", "true"));
        bundles.append(bundle("esa.versioned", "2.0.0", "Esa-AutoStart", "true"));
        // The missing import keeps this bundle from resolving; the starter is expected to set its
        // level to 10, fail to start it and log a warning.
        bundles.append(bundle("esa.unresolvable", "1.0.0", "Esa-AutoStart", "true", "Import-Package", "no.such.pkg"));
        bundles.append(bundle("plain", "1.0.0"));

        Path configuration = Files.createDirectories(temp.resolve("configuration"));
        Properties ini = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("target/configuration/config.ini"))) {
            ini.load(in);
        }
        // Each entry from bundle() begins with a comma, so it can be appended straight to the
        // existing list; the entries carry no start level or start flag of their own.
        ini.setProperty("osgi.bundles", ini.getProperty("osgi.bundles") + bundles);
        try (OutputStream out = Files.newOutputStream(configuration.resolve("config.ini"))) {
            ini.store(out, null);
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.configuration.area", configuration.toString());
        properties.put("osgi.install.area", temp.toString());
        properties.put("osgi.syspath", Paths.get("target/plugins").toAbsolutePath().toString());
        // Keeps the Gogo shell from running an interactive console during the test.
        properties.put("gosh.args", "--nointeractive");
        EclipseStarter.setInitialProperties(properties);

        Logger logger = Logger.getLogger(StarterActivator.class.getName());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        logger.addHandler(handler);
        try {
            BundleContext context = EclipseStarter.startup(new String[0], null);
            Bundle starter = find(context, "com.ibm.esa.starter", "1.0.0");
            assertEquals(Bundle.ACTIVE, starter.getState());

            // Bundles the starter starts without an Esa-StartLevel are expected at level 10;
            // bundles it leaves alone keep level 4.
            assertBundle(context, "esa.auto", "1.0.0", Bundle.ACTIVE, 10);
            assertBundle(context, "eclipse.auto", "1.0.0", Bundle.ACTIVE, 4);
            assertBundle(context, "esa.level", "1.0.0", Bundle.ACTIVE, 7);
            assertBundle(context, "esa.badlevel", "1.0.0", Bundle.ACTIVE, 4);
            assertBundle(context, "esa.filter.match", "1.0.0", Bundle.ACTIVE, 10);
            assertBundle(context, "esa.filter.other", "1.0.0", Bundle.RESOLVED, 4);
            assertBundle(context, "esa.filter.bad", "1.0.0", Bundle.RESOLVED, 4);
            assertBundle(context, "esa.versioned", "3.0.0", Bundle.ACTIVE, 10);
            assertBundle(context, "esa.versioned", "2.0.0", Bundle.RESOLVED, 4);
            assertBundle(context, "esa.versioned", "1.0.0", Bundle.RESOLVED, 4);
            assertBundle(context, "esa.unresolvable", "1.0.0", Bundle.INSTALLED, 10);
            assertBundle(context, "plain", "1.0.0", Bundle.RESOLVED, 4);
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                    && r.getMessage().startsWith("Error starting bundle esa.unresolvable: ")), "warning logged");

            // stopping the starter is clean; at its next start it scans the bundles again
            // and starts them in order of start level, then bundle id
            starter.stop();
            assertEquals(Bundle.RESOLVED, starter.getState());
            // esa.badlevel, esa.filter.match and esa.versioned 3.0.0 stay active, so they send no
            // STARTED event on the restart and are absent from the list below.
            for (String name : new String[] { "esa.auto", "esa.level", "eclipse.auto" }) {
                find(context, name, "1.0.0").stop();
            }
            // substring(1) drops the leading comma, leaving the reference: location to install
            // from.
            context.installBundle(bundle("esa.added", "1.0.0", "Esa-AutoStart", "true").substring(1));
            List<String> started = new CopyOnWriteArrayList<>();
            // A synchronous listener is called on the thread that starts the bundle, so events are
            // recorded in start order.
            context.addBundleListener((SynchronousBundleListener) event -> {
                if (event.getType() == BundleEvent.STARTED) {
                    started.add(event.getBundle().getSymbolicName());
                }
            });
            starter.start();
            // Start levels 4, 7 and 10 give the order, and bundle id puts esa.auto before the
            // later-installed esa.added; the starter comes last because its STARTED event fires
            // only after its start returns, and esa.unresolvable fails again without an event.
            assertEquals(List.of("eclipse.auto", "esa.level", "esa.auto", "esa.added", "com.ibm.esa.starter"), started);
            assertBundle(context, "esa.added", "1.0.0", Bundle.ACTIVE, 10);
        } finally {
            logger.removeHandler(handler);
            // Removing the handler and shutting down in finally keeps neither from outliving the
            // test when an assertion fails.
            EclipseStarter.shutdown();
        }
    }

    @Test
    void everyMessageHasItsText() throws Exception {
        for (Field field : Messages.class.getFields()) {
            // Eclipse NLS fills a field that has no entry in the messages file with text starting
            // "NLS missing message".
            assertFalse(((String) field.get(null)).startsWith("NLS missing message"), field.getName());
        }
    }

    // Writes a manifest-only bundle and returns its osgi.bundles entry
    private String bundle(String name, String version, String... headers) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", name);
        attributes.putValue("Bundle-Version", version);
        // headers holds name, value pairs; an odd count would index past the end.
        for (int i = 0; i < headers.length; i += 2) {
            attributes.putValue(headers[i], headers[i + 1]);
        }
        // The file name holds name and version so the three esa.versioned jars do not overwrite
        // each other.
        Path jar = temp.resolve(name + "_" + version + ".jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        // reference: makes Equinox use the jar where it lies instead of copying it.
        return ",reference:" + jar.toUri();
    }

    private static Bundle find(BundleContext context, String name, String version) {
        for (Bundle bundle : context.getBundles()) {
            if (name.equals(bundle.getSymbolicName()) && version.equals(bundle.getVersion().toString())) {
                return bundle;
            }
        }
        // Failing with AssertionError makes a missing bundle fail the test with its name and
        // version.
        throw new AssertionError(name + " " + version + " is not installed");
    }

    private static void assertBundle(BundleContext context, String name, String version, int state, int startLevel) {
        Bundle bundle = find(context, name, version);
        assertEquals(state, bundle.getState(), name + " " + version + " state");
        assertEquals(startLevel, bundle.adapt(BundleStartLevel.class).getStartLevel(), name + " " + version + " start level");
    }
}
