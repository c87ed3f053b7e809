/*
 * Sends each chunk as a raw octet-stream POST to serverUrl, with query parameters giving the
 * session, byte length, part index and hash. A chunk counts as accepted only when the status is
 * 200 and the JSON body passes JsonParserUtil.isResponseOk. Every instance shares one HttpClient,
 * built in a static block with a thread-safe connection manager. configure must run before
 * uploadChunk, because both the URL and the session come from it. reportProgress does nothing.
 */
package com.telmebex.upload;

import com.telmebex.apihelper.JsonParserUtil;
import com.telmebex.apihelper.NetworkUtil;
import com.telmebex.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpUploader implements ChunkUploader {
    private static final String LOG_TAG = HttpUploader.class.getSimpleName();
    /**
     * Created once at class load and shared by all instances; ThreadSafeClientConnManager lets
     * several upload threads use it at once.
     */
    private static HttpClient httpClient;

    private String serverUrl;
    private String sessionId;

    static {
        httpClient = createHttpClient();
    }

    @Override
    public void configure(String sessionId, String serverUrl) {
        this.sessionId = sessionId;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean uploadChunk(UploadChunk chunk) {
        // Before configure has run, serverUrl is null and this string begins with "null?".
        String urlStr = serverUrl + "?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "upload");
        params.put("sid", sessionId);
        // len is the byte length of this chunk, smaller than the chunk size only for the last
        // part.
        params.put("len", chunk.getData().length + "");
        params.put("part", chunk.getIndex() + "");
        params.put("hash", chunk.getHash());

        // The parameters come from a HashMap, so their order in the query string is not fixed.
        urlStr += NetworkUtil.getParams(params);
        Log.debug(LOG_TAG, "part: "+chunk.getIndex()+", hash: "+chunk.getHash());

        return postChunk(urlStr, chunk.getFileName(), chunk.getData());
    }

    @Override
    public void reportProgress(String taskid, long progress) {
    }

    private boolean postChunk(String urlStr, String filename, byte[] data) {
        HttpPost post = new HttpPost(urlStr);
        post.setHeader("Content-Type", "application/octet-stream");
        // A length of -1 together with setChunked(true) sends the body with chunked transfer
        // encoding and no Content-Length header.
        InputStreamEntity entity = new InputStreamEntity(new java.io.ByteArrayInputStream(data), -1);
        entity.setContentType("application/octet-stream");
        entity.setChunked(true);
        post.setEntity(entity);

        try {
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status counts as a rejected chunk; its body is read all the same, which
            // hands the pooled connection back.
            if (statusCode != HttpStatus.SC_OK) {
                Log.error(LOG_TAG, "upload " + filename + " failed, status code=" + statusCode);
                readEntity(response.getEntity());
                return false;
            }
            HttpEntity responseEntity = response.getEntity();
            String responseString = readEntity(responseEntity);
            JSONObject json = JsonParserUtil.getJsonObject(responseString);
            // A 200 status alone is not enough: the JSON body decides whether the part was
            // accepted.
            if (JsonParserUtil.isResponseOk(json)) {
                return true;
            }
            Log.error(LOG_TAG, "upload " + filename + "failed, Err info: " + JsonParserUtil.getResultValue(json));
            return false;
        } catch (Exception e) {
            // abort releases the connection. The error is rethrown unchecked, so callers of
            // uploadChunk get a RuntimeException instead of false.
            post.abort();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "" for a null entity. Lines are joined with no separators. Read errors are printed,
     * and whatever was read before the error is returned. Closing the reader closes the entity
     * stream, which hands the connection back to the pool.
     */
    private String readEntity(HttpEntity entity) {
        if (entity == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;
        try {
            // InputStreamReader uses the platform default charset, not the response's declared
            // one.
            rd = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Registers http on port 80 and https on port 443. Allows 10 seconds to connect and
     * UploadConfig.SOCKET_TIMEOUT_MS (120000 by default) between reads; the latter is read only
     * once, at class load.
     */
    private static HttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        BasicHttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, UploadConfig.SOCKET_TIMEOUT_MS);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(cm, params);
    }
}
