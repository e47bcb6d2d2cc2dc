/*
 * Does only what DescribeInstances needs: one signed POST with no retries and a hand-written
 * reader for a few instance fields, where the SDK client retries failed calls and unmarshals the
 * whole response.
 */
package com.amazonaws.services.ec2;

import android.util.Xml;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Stand-in for the AWS EC2 SDK's client: sends a SigV4-signed DescribeInstances query and reads the XML answer.
public class AmazonEC2Client {

    private static final String SERVICE_NAME = "ec2";
    private static final String API_VERSION = "2016-11-15";

    private final AWSCredentials credentials;
    private String regionName = "us-east-1";
    private String endpoint = "ec2.us-east-1.amazonaws.com";

    public AmazonEC2Client(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public void setRegion(Region region) {
        regionName = region.getName();
        String serviceEndpoint = region.getServiceEndpoint(SERVICE_NAME);
        endpoint = serviceEndpoint != null ? serviceEndpoint : SERVICE_NAME + "." + regionName + ".amazonaws.com";
    }

    /**
     * The region's endpoint; the system property "aws.ec2.endpoint" (a URL) replaces it (tests:
     * 127.0.0.1).
     */
    private String endpointUrl() {
        return System.getProperty("aws.ec2.endpoint", "https://" + endpoint);
    }

    public DescribeInstancesResult describeInstances(DescribeInstancesRequest describeInstancesRequest) {
        DefaultRequest<DescribeInstancesRequest> request = new DefaultRequest<>(describeInstancesRequest, "AmazonEC2");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create(endpointUrl()));
        request.setResourcePath("/");
        // Only Action and Version are added here: filters, instance ids and paging values set on
        // describeInstancesRequest are not sent, unlike the SDK client, and the result never gets
        // a NextToken.
        request.addParameter("Action", "DescribeInstances");
        request.addParameter("Version", API_VERSION);
        byte[] body = encodeParameters(request.getParameters()).getBytes();
        request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        request.setContent(new ByteArrayInputStream(body));

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SERVICE_NAME);
        signer.setRegionName(regionName);
        signer.sign(request, credentials);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpointUrl() + "/").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] response = readAll(in);
            if (status >= 400) {
                // Keeps only the message text and HTTP status; the SDK's exception also carries
                // the error code, request id and error type from the response.
                AmazonServiceException error = new AmazonServiceException(readErrorMessage(response));
                error.setStatusCode(status);
                error.setServiceName("AmazonEC2");
                throw error;
            }
            return parseResult(response);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute DescribeInstances: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encodeParameters(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to encode parameters", e);
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static String readErrorMessage(byte[] response) {
        String text = new String(response);
        int start = text.indexOf("<Message>");
        int end = text.indexOf("</Message>");
        if (start >= 0 && end > start) {
            return text.substring(start + "<Message>".length(), end);
        }
        return text;
    }

    /**
     * Reads reservationSet/item/instancesSet/item elements; fields are matched by their path
     * below the instance item.
     */
    private static DescribeInstancesResult parseResult(byte[] response) throws IOException {
        DescribeInstancesResult result = new DescribeInstancesResult();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(response), null);
            List<String> path = new ArrayList<>();
            Reservation reservation = null;
            Instance instance = null;
            Tag tag = null;
            int instanceDepth = -1;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    path.add(parser.getName());
                    String joined = join(path);
                    if (joined.endsWith("reservationSet/item") && instance == null) {
                        reservation = new Reservation();
                        result.getReservations().add(reservation);
                    } else if (joined.endsWith("instancesSet/item") && reservation != null && instance == null) {
                        instance = new Instance();
                        reservation.getInstances().add(instance);
                        instanceDepth = path.size();
                    } else if (instance != null && relative(path, instanceDepth).equals("tagSet/item")) {
                        tag = new Tag();
                        instance.getTags().add(tag);
                    }
                } else if (event == XmlPullParser.TEXT && instance != null) {
                    String field = relative(path, instanceDepth);
                    String text = parser.getText().trim();
                    // Only these fields are read; instance id, state, launch time, public IP and
                    // the reservation id stay unset, though the SDK fills them.
                    switch (field) {
                        case "instanceType":
                            instance.setInstanceType(text);
                            break;
                        case "placement/availabilityZone":
                            instance.getPlacement().setAvailabilityZone(text);
                            break;
                        case "platform":
                            instance.setPlatform(text);
                            break;
                        case "architecture":
                            instance.setArchitecture(text);
                            break;
                        case "privateIpAddress":
                            instance.setPrivateIpAddress(text);
                            break;
                        case "dnsName":
                            instance.setPublicDnsName(text);
                            break;
                        case "tagSet/item/key":
                            if (tag != null) {
                                tag.setKey(text);
                            }
                            break;
                        case "tagSet/item/value":
                            if (tag != null) {
                                tag.setValue(text);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (instance != null && path.size() == instanceDepth) {
                        instance = null;
                        instanceDepth = -1;
                    }
                    path.remove(path.size() - 1);
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException("Malformed DescribeInstances response", e);
        }
        return result;
    }

    private static String join(List<String> path) {
        StringBuilder builder = new StringBuilder();
        for (String element : path) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(element);
        }
        return builder.toString();
    }

    private static String relative(List<String> path, int depth) {
        if (depth < 0 || path.size() <= depth) {
            return "";
        }
        return join(path.subList(depth, path.size()));
    }
}
