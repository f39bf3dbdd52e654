package com.ibm.ts.deployment;

import com.ibm.ts.deployment.application.Deployment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets its own copy of the sample installation (stubs/home) as RFIDIC_HOME, and runs
 * the tool there as a user does, in a child JVM.
 */
public abstract class DeploymentTestCase {

    /**
     * JUnit deletes this folder after each test, so every test starts from a fresh installation.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The installation (RFIDIC_HOME) and the tool's temp folder. */
    protected File home;
    protected File tmp;

    /** Options of the child JVM besides its temp folder. */
    protected final List<String> jvmOptions = new ArrayList<String>();

    /** What the last run printed. */
    protected String output;

    /**
     * Shared by tsar() and export() so every TSAR in the temp root gets a distinct name, e.g. in1,
     * out2, in3.
     */
    private int tsars = 0;

    @Before
    public void install() throws IOException {
        home = temp.newFolder("home");
        // The path is relative to the working directory, so tests must run from the project root.
        FileUtils.copyDirectory(new File("stubs/home"), home);
        // Handed to the child as java.io.tmpdir, which is where the tests look for
        // TS_artifacts_backup.tsar.
        tmp = temp.newFolder("tmp");
        // For the tests that call the plugins themselves
        System.setProperty("RFIDIC_HOME", home.getPath());
    }

    /** Runs DeployCommand with the arguments and returns its exit code. */
    protected int run(String... args) throws Exception {
        return start(DeployCommand.class, args);
    }

    protected int start(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmp.getPath()));
        // Placed before -cp and the class name so they act as JVM options, not program arguments.
        command.addAll(jvmOptions);
        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise this
        // JVM's own class path is used.
        command.addAll(Arrays.asList(
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                mainClass.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("RFIDIC_HOME", home.getPath());
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /** A new folder holding each path with the content that follows it. */
    protected File folder(String... pathsAndContents) throws Exception {
        File dir = temp.newFolder();
        // Arguments come in path and content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndContents.length; i += 2)
            write(new File(dir, pathsAndContents[i]), pathsAndContents[i + 1]);
        return dir;
    }

    /** A TSAR of the given version holding each path with the content that follows it. */
    protected File tsar(String version, String... pathsAndContents) throws Exception {
        File dir = folder(pathsAndContents);
        // Written after the pairs, so it overrides any versionInfo.properties passed in them.
        write(new File(dir, "info/versionInfo.properties"), "Product Name: TS Server " + version + "\n");
        File tsar = new File(temp.getRoot(), "in" + (++tsars) + ".tsar");
        Deployment.createTsarFile(dir, tsar);
        return tsar;
    }

    /** Exports the installation and returns the TSAR. */
    protected File export() throws Exception {
        File tsar = new File(temp.getRoot(), "out" + (++tsars) + ".tsar");
        int rc = run("-export", "-file", tsar.getPath());
        if (rc != 0)
            throw new AssertionError("export exited " + rc + ": " + output);
        return tsar;
    }

    /** The content of an entry of a TSAR, or null when it has none. */
    protected static String entry(File tsar, String path) throws IOException {
        try (ZipFile zip = new ZipFile(tsar)) {
            ZipEntry entry = zip.getEntry(path);
            return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file of the installation's TSAR folder. */
    protected File tsarDir(String path) {
        return new File(home, "tsar/" + path);
    }

    protected static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    protected static void write(File file, String content) throws IOException {
        // Creates missing parent folders. Files.writeString writes UTF-8.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
