/*
 * Sends the account's requests to the Seafile api2 over HttpURLConnection and turns the answers
 * into strings, files or new file ids. Each call builds its connection with prepare, checks the
 * status with checkResponse, reads the body, and disconnects in a finally block. Failures come out
 * as SeafException: a non-2xx answer carries the HTTP code and the server's text, an IOException
 * becomes NETWORK_ERROR or the shared SSL exception, and a body that is not the expected JSON
 * becomes BAD_RESPONSE. Every call except doLogin sends account.token, which doLogin sets.
 * Downloads and uploads take two round trips: first an API call returns a link as a JSON string,
 * then the transfer goes to that link.
 */
package com.obrenor.seadroid2;

import android.util.Log;
import android.util.Pair;

import com.obrenor.seadroid2.data.ProgressMonitor;
import com.pelvarix.familycloudseafile.account.Account;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Seafile web API (api2) of the account's server, over HTTP(S).
 * Calls go to the account's WAN address when it has one, else to its server address.
 */
public class SeafConnection {
    private static final String DEBUG_TAG = "SeafConnection";
    /**
     * Milliseconds: 15 s to open the connection and 30 s for any single read to block.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * One buffer size for both readString and copy.
     */
    private static final int BUFFER_SIZE = 8192;

    private Account account;

    public SeafConnection(Account act) {
        account = act;
    }

    /**
     * The result is put directly in front of paths such as "api2/repos/", so the stored URL must
     * end in '/'; a null or empty wanIP falls back to the server address.
     */
    private String getBaseUrl() {
        String wanIP = account.getWanIP();
        if (wanIP != null && wanIP.length() > 0)
            return wanIP;
        return account.getServer();
    }

    /**
     * openConnection does not contact the server, so every setting here takes effect; the request
     * goes out at the first getResponseCode or getOutputStream.
     */
    private HttpURLConnection prepare(String url, String method, boolean withToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        if (withToken)
            conn.setRequestProperty("Authorization", "Token " + account.token);
        return conn;
    }

    private HttpURLConnection prepareApiGet(String apiPath) throws IOException {
        return prepare(getBaseUrl() + apiPath, "GET", true);
    }

    /** throws a SeafException with the server's code and message unless the answer is 2xx */
    private void checkResponse(HttpURLConnection conn) throws IOException, SeafException {
        // Asking for the code is what sends the request and waits for the answer.
        int code = conn.getResponseCode();
        if (code >= 200 && code < 300)
            return;
        String msg = null;
        // The error stream is null when the server sent no body; the HTTP reason phrase is then
        // used instead.
        InputStream err = conn.getErrorStream();
        if (err != null)
            msg = readString(err);
        if (msg == null || msg.length() == 0)
            msg = conn.getResponseMessage();
        Log.d(DEBUG_TAG, conn.getURL() + " -> " + code + " " + msg);
        throw new SeafException(code, msg);
    }

    /**
     * Reads to the end and closes in even when a read fails; the bytes are decoded once at the end
     * so a UTF-8 character split across two buffers stays whole.
     */
    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        try {
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * The status is checked first because HttpURLConnection's getInputStream throws an IOException
     * on an error code, which would show up as a network error instead of the server's code and
     * message.
     */
    private String readResponse(HttpURLConnection conn) throws IOException, SeafException {
        checkResponse(conn);
        return readString(conn.getInputStream());
    }

    /** the text of the answer to a GET of the API path */
    private String apiGet(String apiPath) throws SeafException {
        // conn stays null when prepare throws, hence the null check before disconnect.
        HttpURLConnection conn = null;
        try {
            conn = prepareApiGet(apiPath);
            return readResponse(conn);
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** copies in to out, telling the monitor how much is done */
    private static void copy(InputStream in, OutputStream out, ProgressMonitor monitor) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (monitor != null)
                monitor.onProgressNotify(done);
        }
    }

    /**
     * Any SSLException maps to the one shared sslException instance, while every other IOException
     * gets a new NETWORK_ERROR carrying its text.
     */
    private static SeafException networkError(IOException e) {
        Log.d(DEBUG_TAG, "network error: " + e);
        if (e instanceof SSLException)
            return SeafException.sslException;
        return new SeafException(SeafException.NETWORK_ERROR, e.toString());
    }

    /** the answer is a JSON string, e.g. a download or upload link */
    private static String parseJsonString(String json) throws SeafException {
        // The catch is empty so a parse error and a value that is not a string, such as an object
        // or a number, both end in the same BAD_RESPONSE.
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof String)
                return (String) value;
        } catch (JSONException e) {
        }
        throw new SeafException(SeafException.BAD_RESPONSE, "not a JSON string: " + json);
    }

    /**
     * Form encoding, so a space becomes '+' and '/' becomes %2F.
     */
    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** gets a token for the account's email and password and keeps it in the account */
    public boolean doLogin() throws SeafException {
        HttpURLConnection conn = null;
        try {
            conn = prepare(getBaseUrl() + "api2/auth-token/", "POST", false);
            byte[] body = ("username=" + encode(account.email) + "&password=" + encode(account.passwd))
                    .getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Sets Content-Length and streams without buffering; it has to come before
            // getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            JSONObject obj = new JSONObject(readResponse(conn));
            account.token = obj.getString("token");
            return true;
        } catch (JSONException e) {
            Log.w(DEBUG_TAG, "login: no token in the answer");
            return false;
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** true when the server answers "pong" to the account's token */
    public boolean ping() throws SeafException {
        // Accepts both a bare pong and the JSON-quoted "pong".
        String result = apiGet("api2/auth/ping/").trim();
        return result.equals("pong") || result.equals("\"pong\"");
    }

    /** the libraries of the account, as the server's JSON text */
    public String getRepos() throws SeafException {
        return apiGet("api2/repos/");
    }

    /**
     * The entries of a directory.
     * @return the directory's object id (the "oid" header) and the JSON text of the entries
     */
    public Pair<String, String> getDirents(String repoID, String path, String cachedDirID) throws SeafException {
        HttpURLConnection conn = null;
        try {
            // The path goes in the query string, so it is encoded; "/My Photos" is sent as
            // %2FMy+Photos.
            conn = prepareApiGet("api2/repos/" + repoID + "/dir/?p=" + encode(path));
            String json = readResponse(conn);
            // Headers are available once the body has been read. dirID is null when the server
            // sent no oid header.
            String dirID = conn.getHeaderField("oid");
            return new Pair<String, String>(dirID, json);
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private String getDownloadLink(String repoID, String path) throws SeafException {
        try {
            return parseJsonString(apiGet("api2/repos/" + repoID + "/file/?p=" + encode(path)));
        } catch (IOException e) {
            throw networkError(e);
        }
    }

    /** downloads the file at path in the repo into localPath */
    public File getFile(String repoID, String path, String localPath, String fileID, ProgressMonitor monitor)
            throws SeafException {
        String link = getDownloadLink(repoID, path);
        File file = new File(localPath);
        HttpURLConnection conn = null;
        try {
            conn = prepare(link, "GET", true);
            // An error status throws a SeafException here, before the local file is opened, so no
            // file is created in that case.
            checkResponse(conn);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out, monitor);
            } finally {
                out.close();
                in.close();
            }
            Log.d(DEBUG_TAG, "downloaded " + path + " to " + localPath);
            return file;
        } catch (IOException e) {
            // no half-written file is left behind
            file.delete();
            throw networkError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private String getUploadLink(String repoID) throws SeafException {
        return parseJsonString(apiGet("api2/repos/" + repoID + "/upload-link/"));
    }

    /**
     * Uploads the local file into dir of the repo, named nameOnServer there.
     * @return the id of the new file
     */
    public String uploadFile(String repoID, String dir, String localPath, String nameOnServer,
            int changedFileType, ProgressMonitor monitor) throws SeafException {
        // The body is multipart/form-data with a parent_dir field followed by a file part holding
        // the raw bytes.
        String link = getUploadLink(repoID);
        File file = new File(localPath);
        // A new boundary for each upload, 32 hex digits from the UUID without dashes.
        String boundary = "----FamilyCloud" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"parent_dir\"\r\n\r\n"
                    + dir + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + nameOnServer + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            // The CRLF ends the file bytes, and the boundary with a trailing "--" closes the form.
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            conn = prepare(link, "POST", true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The length is head, plus the file size taken now, plus tail. The file must not
            // change size before copy runs, since the connection expects exactly this many bytes.
            conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

            InputStream in = new FileInputStream(file);
            OutputStream out = null;
            try {
                out = conn.getOutputStream();
                out.write(head);
                copy(in, out, monitor);
                out.write(tail);
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }

            // The trimmed body of the answer is taken as the new file's id.
            String newFileID = readResponse(conn).trim();
            Log.d(DEBUG_TAG, "uploaded " + localPath + " to " + dir + "/" + nameOnServer + ", id " + newFileID);
            return newFileID;
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
