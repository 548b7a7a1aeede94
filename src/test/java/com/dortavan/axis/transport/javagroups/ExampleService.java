/*
 * Builds what the tests share: a server engine read from example/server.wsdd, a client Service
 * with a JavaGroupsSender chain for jgudp and jgtcp, and Calls to a urn:Base64 operation at a
 * given endpoint. Each call to engine() makes a new server.
 */
package com.dortavan.axis.transport.javagroups;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.configuration.SimpleProvider;

/**
 * The example's Base64 service, served by an engine built from example/server.wsdd and called
 * through a client that registers the jgudp and jgtcp transports as example/Client.java does.
 */
class ExampleService {

    static AxisEngine engine() {
        return new org.apache.axis.server.AxisServer(new FileProvider("example/server.wsdd"));
    }

    /**
     * The Call registrations are static, so each call repeats them; call() can parse a jgudp or
     * jgtcp endpoint only once this has run.
     */
    static Service client() {
        Call.setTransportForProtocol("jgudp",
                com.dortavan.axis.transport.javagroups.jgudp.JavaGroupsTransport.class);
        Call.setTransportForProtocol("jgtcp",
                com.dortavan.axis.transport.javagroups.jgtcp.JavaGroupsTransport.class);
        Call.addTransportPackage("com.dortavan.axis.transport.javagroups");
        SimpleProvider config = new SimpleProvider();
        config.deployTransport("jgudp", new SimpleTargetedChain(new JavaGroupsSender()));
        config.deployTransport("jgtcp", new SimpleTargetedChain(new JavaGroupsSender()));
        return new Service(config);
    }

    /**
     * Only the endpoint and the operation are set; the caller invokes with the arguments it needs,
     * such as "encode" with bytes or "decode" with a string.
     */
    static Call call(Service client, String endpoint, String operation) throws Exception {
        Call call = (Call) client.createCall();
        call.setTargetEndpointAddress(new URL(endpoint));
        call.setOperationName(new QName("urn:Base64", operation));
        return call;
    }
}
