/*
 * Checks how the client finds the qdmxsv program through a saved settings file. Each test points
 * the user.home property at a fresh temporary folder and restores it afterwards, and savePath
 * writes a one-line qdmxsv=<path> entry under that folder, which settingsQdmxsvPath and findQdmxSv
 * are expected to read.
 */
package net.lanravan.qdmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QDmxClientSettingsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private String userHome;
    private final QDmxClient client = new QDmxClient();

    @Before
    public void useTemporaryHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        // The property is JVM-wide, so later tests would otherwise see a folder that
        // TemporaryFolder has deleted.
        System.setProperty("user.home", userHome);
    }

    private void savePath(String path) throws IOException {
        File conf = new File(home.getRoot(), ".config/lanravan.net/qdmx.conf");
        conf.getParentFile().mkdirs();
        FileWriter w = new FileWriter(conf);
        w.write("qdmxsv=" + path + "\n");
        w.close();
    }

    @Test
    public void savedPathIsReadAndFound() throws IOException {
        File exe = home.newFile("qdmxsv");
        savePath(exe.getPath());
        assertEquals(exe.getPath(), client.settingsQdmxsvPath());

        // The second check runs only when no QDMXSV environment variable is set; otherwise JUnit
        // skips it.
        assumeTrue(System.getenv("QDMXSV") == null);
        assertEquals(exe.getAbsolutePath(), client.findQdmxSv());
    }

    @Test
    public void missingConfigOrSavedFolderFindsNothingSaved() throws IOException {
        assertNull(client.settingsQdmxsvPath());

        savePath(home.getRoot().getPath());
        // A saved path that names a folder must not come back as the program; null or another path
        // passes.
        assertNotEquals(home.getRoot().getAbsolutePath(), client.findQdmxSv());
    }
}
