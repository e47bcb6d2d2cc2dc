// Stands in for the AWS EC2 API on 127.0.0.1 for tests and the start: answers DescribeInstances with the instances it was given in the signed region, when the SigV4 signature names its access key.
package com.valmenex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackEc2Server implements Closeable {

    private static final Pattern CREDENTIAL =
            Pattern.compile("^AWS4-HMAC-SHA256 Credential=([^/]+)/[^/]+/([^/]+)/ec2/aws4_request,");

    private final HttpServer server;
    private final String accessKey;
    private final List<String[]> instances = new ArrayList<>();

    /** Starts on a free port; the account's access key ID is accessKey. */
    public LoopbackEc2Server(String accessKey) throws IOException {
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The value for the app's system property "aws.ec2.endpoint". */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a running instance whose "Name" tag is name; it belongs to its zone's region. */
    public synchronized void addInstance(String name, String instanceType, String availabilityZone,
                                         String privateIp, String publicDnsName) {
        instances.add(new String[]{name, instanceType, availabilityZone, privateIp, publicDnsName});
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Only the form body is read, unlike EC2, which also takes Query API parameters from a GET
        // query string. Every parameter but Action is ignored, so filters, instance IDs and paging
        // never narrow the answer: each instance whose zone starts with the signed region is
        // returned.
        Map<String, String> parameters = LoopbackHttp.parameters(new String(LoopbackHttp.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        // Only the access key ID in the Credential scope is compared, and the signature itself is
        // never computed. AWS rejects a request whose HMAC signature does not match.
        if (!credential.find() || !credential.group(1).equals(accessKey)) {
            send(exchange, 401, error("AuthFailure", "AWS was not able to validate the provided access credentials"));
        } else if (!"DescribeInstances".equals(parameters.get("Action"))) {
            send(exchange, 400, error("InvalidAction", "The action " + parameters.get("Action") + " is not valid for this web service."));
        } else {
            send(exchange, 200, describeInstances(credential.group(2)));
        }
    }

    /** One reservation per instance, as separate launches give. */
    private synchronized String describeInstances(String region) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">")
                .append("<requestId>").append(java.util.UUID.randomUUID()).append("</requestId><reservationSet>");
        for (int i = 0; i < instances.size(); i++) {
            String[] instance = instances.get(i);
            if (!instance[2].startsWith(region)) {
                continue;
            }
            xml.append("<item><reservationId>r-").append(String.format("%017x", i + 1)).append("</reservationId>")
                    .append("<instancesSet><item><instanceId>i-").append(String.format("%017x", i + 1)).append("</instanceId>")
                    .append("<instanceState><code>16</code><name>running</name></instanceState>")
                    .append("<privateIpAddress>").append(LoopbackHttp.escape(instance[3])).append("</privateIpAddress>")
                    .append("<dnsName>").append(LoopbackHttp.escape(instance[4])).append("</dnsName>")
                    .append("<instanceType>").append(LoopbackHttp.escape(instance[1])).append("</instanceType>")
                    .append("<placement><availabilityZone>").append(LoopbackHttp.escape(instance[2])).append("</availabilityZone></placement>")
                    .append("<architecture>x86_64</architecture>")
                    .append("<tagSet><item><key>Name</key><value>").append(LoopbackHttp.escape(instance[0])).append("</value></item></tagSet>")
                    .append("</item></instancesSet></item>");
        }
        return xml.append("</reservationSet></DescribeInstancesResponse>").toString();
    }

    private static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + code
                + "</Code><Message>" + LoopbackHttp.escape(message) + "</Message></Error></Errors></Response>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
