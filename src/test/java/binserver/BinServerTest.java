package binserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinServer server;
    private String base;

    @Before
    public void start() throws IOException {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("GDB.bin1"), "C1CC1N GDB17_1001\nOC1CCC1 GDB17_1002\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(dir.resolve("GDB.bin2.gz")))) {
            os.write("CCO GDB17_7\n".getBytes(StandardCharsets.UTF_8));
        }
        server = new BinServer(dir, 0);
        server.start();
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        in.close();
        return bos.toString("UTF-8");
    }

    @Test
    public void plainBinIsSentGzip() throws IOException {
        String text = read(new GZIPInputStream(new URL(base + BinServer.BIN_PATH + "GDB.bin1").openStream()));
        assertEquals("C1CC1N GDB17_1001\nOC1CCC1 GDB17_1002\n", text);
    }

    @Test
    public void gzBinIsSentAsItIs() throws IOException {
        assertEquals("CCO GDB17_7\n", read(new GZIPInputStream(new URL(base + BinServer.BIN_PATH + "GDB.bin2.gz").openStream())));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingBinIsNotFound() throws IOException {
        new URL(base + BinServer.BIN_PATH + "none.bin").openStream();
    }

    @Test(expected = FileNotFoundException.class)
    public void nothingOutsideTheFolderIsServed() throws IOException {
        new URL(base + BinServer.BIN_PATH + "%2E%2E/" + tmp.getRoot().getName() + "/../x").openStream();
    }

    @Test
    public void mqnSearchPageNamesTheQuery() throws IOException {
        String page = read(new URL(base + BinServer.MQN_PATH + "?CCTriBondN").openStream());
        assertTrue(page.contains("Query: CCTriBondN"));
    }
}
