/*
 * MicroEmuRunner - JUnit 4 runner that runs a test class *inside* MicroEmulator 2.0.4, headless.
 * Once per JVM it boots the emulator (default J2SE device, no UI, in-memory RMS) and creates a
 * MIDletClassLoader over the project's class directories (target/classes, target/test-classes).
 * The test class is re-loaded through that loader, so it and the game classes it uses are
 * instrumented like a real MIDlet (e.g. "".getClass().getResourceAsStream("/x") finds MIDlet
 * resources). JDK, javax.microedition, org.microemu, JUnit and this runner come from the parent.
 * Before every test method RMS is wiped; the MIDlet the tests start stays until a test ends it.
 * Usage: @RunWith(MicroEmuRunner.class). Avoid lambdas in test/game classes (MicroEmu's ASM 3).
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One runner per test class, but the emulator and the loader are statics, so every class run in
 * the same JVM shares one emulator, one RMS and one copy of the game's static state.
 */
public class MicroEmuRunner extends BlockJUnit4ClassRunner {

    private static Common emulator;
    private static MIDletClassLoader loader;

    public MicroEmuRunner(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
    }

    /**
     * Synchronized so that runners created in parallel still boot only once. Every test class goes
     * through the same loader, so the game classes it sees are the ones the other test classes
     * see.
     */
    private static synchronized Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                boot();
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Same as org.microemu.app.Headless.main, minus starting a MIDlet/launcher. */
    private static void boot() throws Exception {
        // Set before the emulator is created, so AWT initialises headless for the J2SE device
        // classes.
        System.setProperty("java.awt.headless", "true");
        emulator = new Common(new HeadlessContext()); // also does MIDletBridge.setMicroEmulator(this)
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class); // creates the device + DeviceFactory.setDevice, sets MemoryRecordStoreManager

        loader = new MIDletClassLoader(MicroEmuRunner.class.getClassLoader()) {
            @Override // child-first (and instrumented) only for classes found in the project's class dirs
            public boolean classLoadByParent(String name) {
                // Classes go to the parent if the base rule sends them there, if they are this
                // runner or its nested classes (name prefix), or if the project directories lack
                // them. Without the prefix check the runner in test-classes would be loaded a
                // second time, with its own empty statics.
                return super.classLoadByParent(name) || name.startsWith(MicroEmuRunner.class.getName())
                        || findResource(getClassResourceName(name)) == null;
            }
        };
        // Only directories are added; jars on the class path stay with the parent loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(entry).isDirectory()) {
                loader.addURL(new File(entry).toURI().toURL());
            }
        }
        MIDletResourceLoader.classLoader = loader; // target of the rewritten Class.getResourceAsStream calls
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        super.runChild(method, notifier);
    }

    /** Equivalent of the anonymous EmulatorContext in org.microemu.app.Headless. */
    private static class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }

        public InputStream getResourceAsStream(String name) {
            // ClassLoader resource names have no leading slash, so "/x" and "x" find the same
            // resource.
            return loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        }

        public boolean platformRequest(String url) {
            return false; // never open browsers etc. from tests
        }
    }
}
