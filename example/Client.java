/*
 * Registers the jgudp and jgtcp transport classes with Axis and deploys a JavaGroupsSender chain
 * under each protocol name in an in-memory configuration. The Service is built from that
 * configuration. For each argument after the first, a new Call to the endpoint in args[0] invokes
 * urn:Base64 encode with the argument's UTF-8 bytes and prints the answer. The first exception
 * ends the loop and sets exit status 1.
 */
import javax.xml.namespace.QName;

import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;

import com.dortavan.axis.transport.javagroups.JavaGroupsSender;

/**
 * Calls the Base64 service of example/server.wsdd over jgudp or jgtcp, once for each argument
 * after the endpoint, and prints each answer.
 */
public class Client {

    public static void main(String[] args) throws Exception {
        Call.setTransportForProtocol("jgudp",
                com.dortavan.axis.transport.javagroups.jgudp.JavaGroupsTransport.class);
        Call.setTransportForProtocol("jgtcp",
                com.dortavan.axis.transport.javagroups.jgtcp.JavaGroupsTransport.class);
        // Puts the transport package on the URL handler search path, so new java.net.URL can parse
        // the jgudp and jgtcp schemes below.
        Call.addTransportPackage("com.dortavan.axis.transport.javagroups");

        SimpleProvider config = new SimpleProvider();
        config.deployTransport("jgudp", new SimpleTargetedChain(new JavaGroupsSender()));
        config.deployTransport("jgtcp", new SimpleTargetedChain(new JavaGroupsSender()));
        Service service = new Service(config);

        int status = 0;
        try {
            // Starts at 1 because args[0] is the endpoint; with only an endpoint, nothing is
            // called and the status stays 0.
            for (int i = 1; i < args.length; i++) {
                Call call = (Call) service.createCall();
                call.setTargetEndpointAddress(new java.net.URL(args[0]));
                call.setOperationName(new QName("urn:Base64", "encode"));
                // For "hello" this prints "hello -> aGVsbG8=", the answer the tests expect.
                System.out.println(args[i] + " -> " + call.invoke(new Object[] {args[i].getBytes("UTF-8")}));
            }
        } catch (Exception e) {
            System.err.println("fault: " + e);
            status = 1;
        }
        // The channel's threads would keep the program running.
        System.exit(status);
    }
}
