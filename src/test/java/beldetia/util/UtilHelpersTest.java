/*
 * Tests three helpers. CLQ pulls named options and leftover arguments out of a command line.
 * UploadThread parses a multipart form body into parameters and a saved file. An asynchronous
 * ServiceHandler call sends a runtime error to the callback's onFailure.
 */
package beldetia.util;

import beldetia.marvin.services.AsyncCallback;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilHelpersTest {

    @Test
    public void clqFindsOptionsAndLeavesTheRest() {
        CLQ clq = new CLQ(new String[] {"-i", "train1", "--tag=LOGP", "-g", "in.sdf"}, null);
        // Arity 2 reads the option together with its value, and both the separate form and the
        // --tag=LOGP form are found.
        assertEquals("train1", clq.lookup("-i", "--training-id", "", 2, false, false).getString());
        assertEquals("LOGP", clq.lookup("-t", "--tag", "", 2, false, false).getString());
        // Arity 1 matches a bare flag, and a flag that is absent gives null.
        assertEquals("-g", clq.lookup("-g", "--ignore-error", "", 1, false, false).name());
        assertNull(clq.lookup("-l", "--list", "", 1, false, false));
        assertEquals("in.sdf", clq.notUsed());
        // The positional lookup takes the leftover argument, so notUsed then returns null.
        assertEquals("in.sdf", clq.lookup(0, 1, "", true, false).name());
        assertNull(clq.notUsed());
    }

    @Test
    public void multipartUploadIsSaved() throws Exception {
        String body = "--XX\r\nContent-Disposition: form-data; name=\"fmt\"\r\n\r\nmol\r\n"
            + "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\tmp\\a.mol\"\r\n"
            + "Content-Type: text/plain\r\n\r\nCCO\n\r\n--XX--\r\n";
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        java.io.File dir = Files.createTempDirectory("upl").toFile();
        UploadThread t = new UploadThread();
        // The boundary XX comes from the content type, and the body length and a target directory
        // are passed in.
        t.setParams("multipart/form-data; boundary=XX", b.length, new ByteArrayInputStream(b), dir.getPath());
        // run is called directly, so the upload completes on the test thread before the
        // assertions.
        t.run();
        assertEquals(true, t.getSuccess());
        assertEquals(100, t.getPercent());
        assertEquals("mol", t.getParameter("fmt"));
        assertEquals("C:\\tmp\\a.mol", t.getDefaultFileName());
        // The default name keeps the client's full Windows path, while the file name is cut down
        // to a.mol.
        assertEquals("a.mol", t.getFileName());
        // The CRLF before the closing boundary is not part of the saved content.
        assertEquals("CCO\n", new String(Files.readAllBytes(t.getFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void asynchronousServiceCallReportsARuntimeError() throws Exception {
        ServiceHandler<ServiceDescriptor> handler = new ServiceHandler<ServiceDescriptor>() {
            public Object callService(ServiceDescriptor descriptor, Object... arguments) {
                throw new NullPointerException("no input");
            }
        };
        final BlockingQueue<Object> reported = new LinkedBlockingQueue<Object>();
        // Without an explicit descriptor and callback overload, this call passes null and the
        // callback as the varargs.
        handler.callService(null, new AsyncCallback<Object>() {
            public void onSuccess(Object result) {
                reported.add("success");
            }

            public void onFailure(ServiceException exception) {
                reported.add(exception.getCause());
            }
        });
        // poll waits up to 10 seconds and returns null if nothing was reported, which fails the
        // assertion below.
        Object r = reported.poll(10, TimeUnit.SECONDS);
        // The NullPointerException from the handler must arrive as the cause of the
        // ServiceException given to onFailure.
        assertTrue(String.valueOf(r), r instanceof NullPointerException);
    }
}
