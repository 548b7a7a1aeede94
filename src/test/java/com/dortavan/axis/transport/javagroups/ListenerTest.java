/*
 * Checks a listener built on the example engine in four ways: a SOAP envelope handed straight to
 * it, which transport it answers for, the placeholder replacement in JavaGroupsListener, and the
 * usage text and exit status of AxisServer run as a program with no arguments.
 */
package com.dortavan.axis.transport.javagroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * A listener's in-process calls, its placeholder replacement and its command line.
 */
public class ListenerTest {

    /**
     * Asks encode for the bytes whose base64 is aGk=, so the answer must carry the same text aGk=.
     */
    private static final String REQUEST =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
        + "<ns:encode xmlns:ns=\"urn:Base64\"><in0 xsi:type=\"xsd:base64Binary\">aGk=</in0></ns:encode>"
        + "</soapenv:Body></soapenv:Envelope>";

    @Test
    public void callWrappedRequestRunsTheEngine() throws Exception {
        String response = new AxisServer(ExampleService.engine()).callWrappedRequest(REQUEST);
        assertTrue(response, response.indexOf(">aGk=<") != -1);
    }

    @Test
    public void isWSServiceAnswersForItsOwnTransportOnly() {
        AxisServer listener = new AxisServer(ExampleService.engine(), "CH", "localhost", 7800, 1);
        // Built with a host and port, the listener answers TRUE for jgtcp and FALSE for jgudp.
        assertEquals(Boolean.TRUE, listener.isWSService("jgtcp", null, null));
        assertEquals(Boolean.FALSE, listener.isWSService("jgudp", null, null));
    }

    @Test
    public void replaceFillsEveryMatch() {
        // Each "$P$" becomes "80"; the trailing "$P" lacks its closing "$" and stays as it is.
        assertEquals("80:80/$P", JavaGroupsListener.replace("$P$:$P$/$P", "$P$", "80"));
    }

    @Test
    public void startedWithoutArgumentsPrintsUsageAndExits1() throws Exception {
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dbind.address=127.0.0.1", "-cp", System.getProperty("java.class.path"),
                AxisServer.class.getName()).start();
        InputStream err = process.getErrorStream();
        // Stderr is read to its end before waitFor, so the child process cannot stall on a full
        // pipe.
        String usage = new String(readAll(err));
        assertEquals(1, process.waitFor());
        assertTrue(usage, usage.startsWith("Usage: JavaGroupsListener"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
