/*
 * Runs the updater end to end through OkPressingMain in a child JVM, then checks the files it
 * leaves behind and the text it prints. setUp builds a program folder of old files and an
 * extraction folder holding the update. Each test starts the child with its arguments, waits in
 * finish for the expected exit code, then reads files back. The third argument names the program
 * to restart, here a shell script.
 */
package RensaNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the updater in a JVM of its own, as the main program starts it, with stubs/ first on PATH. */
public class MainFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File programDir;
    private File extractionDir;
    private File programExe;

    @Before
    public void setUp() throws IOException {
        // The space in the folder name makes every test pass a path containing a space.
        programDir = tmp.newFolder("program dir");
        extractionDir = tmp.newFolder("extraction");
        write(new File(programDir, "data.txt"), "alt");
        // keep.txt has no counterpart in the extraction folder, so it must survive the update
        // untouched.
        write(new File(programDir, "keep.txt"), "bleibt");
        programExe = write(new File(programDir, "start.sh"), "#!/bin/sh\n");
        write(new File(extractionDir, "data.txt"), "neu");
        write(new File(extractionDir, "sub/more.txt"), "neu");
        // The updated start script touches a file named restarted beside itself, which is how the
        // restart is detected.
        write(new File(extractionDir, "start.sh"), "#!/bin/sh\ntouch \"$(dirname \"$0\")/restarted\"\n");
    }

    @Test
    public void installsUpdateAndRestartsProgram() throws Exception {
        finish(start(programDir.getPath(), extractionDir.getPath(), programExe.getPath()));
        assertEquals("neu", read(new File(programDir, "data.txt")));
        assertEquals("bleibt", read(new File(programDir, "keep.txt")));
        assertEquals("neu", read(new File(programDir, "sub/more.txt")));
        // Every file must have left the extraction folder; empty directories may remain, since
        // only regular files are matched.
        try (Stream<Path> left = Files.walk(extractionDir.toPath())) {
            assertFalse(left.anyMatch(Files::isRegularFile));
        }
        File marker = new File(programDir, "restarted");
        // The restarted script may run after the updater has exited, so poll up to 50 times at 100
        // ms, about five seconds in all.
        for (int i = 0; i < 50 && !marker.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(marker.exists());
    }

    @Test
    public void replacesFilesFromExtractionFolderOnAnotherDrive() throws Exception {
        Path shm = Paths.get("/dev/shm");
        // Skipped unless /dev/shm exists on a different file store than the temporary folder,
        // since only then do the moved files cross file systems.
        Assume.assumeTrue(Files.isDirectory(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(programDir.toPath())));
        File otherDrive = Files.createTempDirectory(shm, "extraction").toFile();
        File update = write(new File(otherDrive, "data.txt"), "neu");
        try {
            finish(start(programDir.getPath(), otherDrive.getPath(), programExe.getPath()));
            assertEquals("neu", read(new File(programDir, "data.txt")));
        } finally {
            update.delete();
            otherDrive.delete();
        }
    }

    @Test
    public void debugModeShowsEachStep() throws Exception {
        String out = finish(start(programDir.getPath(), extractionDir.getPath(), programExe.getPath(), "debug"));
        assertTrue(out.contains("Debug: true"));
        assertTrue(out.contains("Prog: " + programDir + "\nExtr: " + extractionDir + "\nExe: " + programExe));
        assertTrue(out.contains("Move: " + new File(extractionDir, "data.txt") + "\nTo: " + new File(programDir, "data.txt") + "\nStatus: true"));
        // Splitting with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces;
        // three are expected, for data.txt, sub/more.txt and start.sh.
        assertEquals(3, out.split("Status: true", -1).length - 1);
        assertTrue(out.contains("cmd /c \"" + programExe + "\""));
    }

    @Test
    public void refusesToRunWithFewerThanThreeArguments() throws Exception {
        assertTrue(finish(start(programDir.getPath(), extractionDir.getPath())).contains("Diese Anwendung ist nicht allein lauffähig..."));
    }

    @Test
    public void invalidPathMovesNothingAndSaysSo() throws Exception {
        File missing = new File(programDir, "missing.sh");
        // A missing program file must end the updater with exit code 1 before anything is moved.
        assertTrue(finish(start(programDir.getPath(), extractionDir.getPath(), missing.getPath()), 1).contains("Datei nicht gefunden: " + missing));
        assertEquals("alt", read(new File(programDir, "data.txt")));
        assertTrue(new File(extractionDir, "data.txt").exists());
    }

    private static Process start(String... args) throws IOException {
        // Uses the running JVM's java binary and classpaths relative to the working directory, so
        // the tests assume they run from the project root.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=UTF-8", "-cp", "target/classes" + File.pathSeparator + "target/test-classes", OkPressingMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the output so finish sees everything the child printed.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Putting stubs first on PATH makes commands the updater launches resolve there before the
        // system ones.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        return pb.start();
    }

    private static String finish(Process p) throws Exception {
        return finish(p, 0);
    }

    /** Waits for the updater to exit with the given code and returns what it printed. */
    private static String finish(Process p, int exitCode) throws Exception {
        // Fails rather than hanging when the child does not exit within 30 seconds.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(exitCode, p.exitValue());
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Marks every written file executable so the start scripts can run.
        file.setExecutable(true);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
