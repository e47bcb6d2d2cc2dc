// Stands in for Amazon S3 on 127.0.0.1 for tests and the start: path-style buckets in their regions and objects in memory (list buckets, bucket location, list, get, head, put, delete, copy with storage class), for requests signed with its access key; the app's key-check bucket, another owner's, is listable with that key.
package com.valmenex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackS3Server implements Closeable {

    /** The bucket BucketLoader lists to check the keys: another owner's, which any valid key may list, empty here. */
    private static final String CHECK_BUCKET = "termius-android-s3-test";
    private static final Pattern CREDENTIAL =
            Pattern.compile("^(?:AWS4-HMAC-SHA256 Credential=([^/]+)/|AWS ([^:]+):)");

    /** An object's bytes and storage class. */
    public static final class S3Object {
        public final byte[] data;
        public final String storageClass;
        final Date lastModified = new Date();

        S3Object(byte[] data, String storageClass) {
            this.data = data;
            this.storageClass = storageClass;
        }
    }

    private final HttpServer server;
    private final String accessKey;
    private final Map<String, Map<String, S3Object>> buckets = new TreeMap<>();
    private final Map<String, String> regions = new TreeMap<>();

    /** Starts on a free port; the account's access key ID is accessKey. */
    public LoopbackS3Server(String accessKey) throws IOException {
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The value for the app's system property "aws.s3.endpoint". */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addBucket(String name) {
        addBucket(name, "us-east-1");
    }

    public synchronized void addBucket(String name, String region) {
        buckets.put(name, new TreeMap<>());
        regions.put(name, region);
    }

    public synchronized void putObject(String bucket, String key, byte[] data) {
        buckets.get(bucket).put(key, new S3Object(data, "STANDARD"));
    }

    /** The object under key, or null. */
    public synchronized S3Object getObject(String bucket, String key) {
        return buckets.get(bucket).get(key);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> parameters = LoopbackHttp.parameters(query);
        int slash = path.indexOf('/', 1);
        String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, S3Object> bucket = buckets.get(bucketName);
        String method = exchange.getRequestMethod();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = LoopbackHttp.readAll(in);
        }
        // Only the access key ID is compared, and neither the SigV4 nor the older signature is
        // verified. The signing region is not checked against the bucket's region either, whereas
        // S3 rejects a bad signature and refuses a request signed for a region other than the
        // bucket's.
        if (!credential.find() || !accessKey.equals(credential.group(1) != null ? credential.group(1) : credential.group(2))) {
            send(exchange, 403, error("InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records."));
        } else if (bucketName.isEmpty()) {
            StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>loopback</ID><DisplayName>loopback</DisplayName></Owner><Buckets>");
            for (String name : buckets.keySet()) {
                xml.append("<Bucket><Name>").append(LoopbackHttp.escape(name)).append("</Name><CreationDate>")
                        .append(iso(new Date())).append("</CreationDate></Bucket>");
            }
            send(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
        } else if (CHECK_BUCKET.equals(bucketName)) {
            if (key.isEmpty() && "GET".equals(method) && !parameters.containsKey("location")) {
                send(exchange, 200, listObjects(bucketName, new TreeMap<>(), parameters.getOrDefault("prefix", "")));
            } else {
                send(exchange, 403, error("AccessDenied", "Access Denied"));
            }
        } else if (bucket == null) {
            send(exchange, 404, error("NoSuchBucket", "The specified bucket does not exist"));
        } else if (key.isEmpty() && parameters.containsKey("location")) {
            // S3 gives no location for a bucket in us-east-1
            String region = regions.get(bucketName);
            send(exchange, 200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                    + ("us-east-1".equals(region) ? "" : region) + "</LocationConstraint>");
        } else if (key.isEmpty()) {
            send(exchange, 200, listObjects(bucketName, bucket, parameters.getOrDefault("prefix", "")));
        } else if ("PUT".equals(method)) {
            String copySource = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
            String storageClass = exchange.getRequestHeaders().getFirst("x-amz-storage-class");
            if (copySource != null) {
                String source = URLDecoder.decode(copySource, "UTF-8").replaceFirst("^/", "");
                int sourceSlash = source.indexOf('/');
                Map<String, S3Object> sourceBucket = buckets.get(source.substring(0, sourceSlash));
                S3Object object = sourceBucket == null ? null : sourceBucket.get(source.substring(sourceSlash + 1));
                if (object == null) {
                    send(exchange, 404, error("NoSuchKey", "The specified key does not exist."));
                    return;
                }
                // Without an x-amz-storage-class header, the copy keeps the source's storage
                // class. S3 stores a copy as STANDARD unless the header names another class.
                S3Object copy = new S3Object(object.data, storageClass != null ? storageClass : object.storageClass);
                bucket.put(key, copy);
                send(exchange, 200, "<CopyObjectResult><LastModified>" + iso(copy.lastModified)
                        + "</LastModified><ETag>&quot;" + md5(copy.data) + "&quot;</ETag></CopyObjectResult>");
            } else {
                String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                byte[] data = contentSha != null && contentSha.startsWith("STREAMING-") ? unchunk(body) : body;
                bucket.put(key, new S3Object(data, storageClass != null ? storageClass : "STANDARD"));
                exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        } else if ("DELETE".equals(method)) {
            bucket.remove(key);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (!bucket.containsKey(key)) {
            send(exchange, 404, error("NoSuchKey", "The specified key does not exist."));
        } else {
            S3Object object = bucket.get(key);
            byte[] data = object.data;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", -1);
                int from = Integer.parseInt(bounds[0]);
                int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                data = java.util.Arrays.copyOfRange(data, from, to + 1);
                status = 206;
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5(object.data) + "\"");
            exchange.getResponseHeaders().set("Last-Modified", rfc1123(object.lastModified));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (!"STANDARD".equals(object.storageClass)) {
                exchange.getResponseHeaders().set("x-amz-storage-class", object.storageClass);
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            } else {
                exchange.sendResponseHeaders(status, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }
    }

    /**
     * Only prefix is honoured, and delimiter, max-keys, markers and continuation tokens are
     * ignored. So there are never CommonPrefixes, and IsTruncated stays false even past the 1000
     * keys that S3 returns per page.
     */
    private static String listObjects(String bucketName, Map<String, S3Object> bucket, String prefix) {
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(LoopbackHttp.escape(bucketName))
                .append("</Name><Prefix>").append(LoopbackHttp.escape(prefix)).append("</Prefix><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, S3Object> entry : bucket.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                S3Object object = entry.getValue();
                xml.append("<Contents><Key>").append(LoopbackHttp.escape(entry.getKey())).append("</Key><LastModified>")
                        .append(iso(object.lastModified)).append("</LastModified><ETag>&quot;").append(md5(object.data))
                        .append("&quot;</ETag><Size>").append(object.data.length).append("</Size><StorageClass>")
                        .append(object.storageClass).append("</StorageClass></Contents>");
            }
        }
        return xml.append("</ListBucketResult>").toString();
    }

    /** The payload of an aws-chunked body: "size;chunk-signature=...\r\n" then size bytes and "\r\n", to a zero size. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            // Each chunk's signature is skipped rather than checked in a chain from the seed
            // signature as S3 does, so only the sizes and payload bytes matter.
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String rfc1123(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String error(String code, String message) {
        return "<Error><Code>" + code + "</Code><Message>"
                + LoopbackHttp.escape(message) + "</Message></Error>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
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
