/*
 * Runs one blocking HTTP GET or POST on the calling thread and reports the outcome through a
 * ResponseListener. Builder collects the url, method, headers, body, cancel check and optional
 * file path and md5, and build copies them into final fields. execute picks a mode. With a file
 * path, the reply streams into a temp file that replaces the destination after an optional MD5
 * check. Otherwise the reply is collected in memory and handed to onResponse. Both modes share
 * performRequest, which checks for cancellation between steps and reports headers and progress as
 * bytes arrive.
 */
package org.egret.runtime.net;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import org.egret.android.util.FileUtil;
import org.egret.android.util.Md5Util;
import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.Lifecycle;

public class HttpRequest {
	/**
	 * Shared by every request in the process; each connection uses it as both the connect and the
	 * read timeout.
	 */
	public static int timeoutMillis = 30000;
	private final String url;
	private final String filePath;
	private final String md5;
	private final String method;
	private final ResponseListener callback;
	private final Lifecycle cancelCheck;
	private final byte[] body;
	private final HashMap headers;

	private MessageDigest digest;

	public static class Builder {
		private final String url;
		private String filePath;
		private String md5;
		private String method;
		private Lifecycle cancelCheck;
		private ResponseListener callback;
		private byte[] body;
		private HashMap headers;



		/**
		 * Defaults to GET and, above API level 13, a Connection: close header; a later addHeaders
		 * entry with the same key replaces it because putAll overwrites.
		 */
		public Builder(String url) {
			this.url = url;
			this.method = "GET";
			this.cancelCheck = new CancelFlag(this);
			this.headers = new HashMap();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				headers.put("Connection","close");
			}
		}

		public Builder setFilePath(String path) {
			this.filePath = path;
			return this;
		}

		public Builder addHeaders(HashMap hs) {
			if(hs != null) {
				headers.putAll(hs);
			}
			return this;
		}

		public Builder setMd5(String md5) {
			this.md5 = md5;
			return this;
		}

		/**
		 * Any value other than GET in any letter case, including null, becomes POST.
		 */
		public Builder setMethod(String method) {
			this.method = "GET".equalsIgnoreCase(method) ? "GET" : "POST";
			return this;
		}

		public Builder setCancelCheck(Lifecycle check) {
			this.cancelCheck = check;
			return this;
		}

		public Builder setCallback(ResponseListener callback) {
			this.callback = callback;
			return this;
		}

		public Builder setBody(byte[] body) {
			this.body = body;

			return this;
		}

		public HttpRequest build() {
			return new HttpRequest(this);
		}
	}

	private HttpRequest(Builder builder) {
		this.url = builder.url;
		this.body = builder.body;
		this.method = builder.method;
		this.headers = builder.headers;
		this.callback = builder.callback;
		this.filePath = builder.filePath;
		this.md5 = builder.md5;
		this.cancelCheck = builder.cancelCheck;
	}

	private String join(List list, String separator) {
		if (list == null || list.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append((String) list.get(0));
		for (int i = 1; i < list.size(); i++) {
			sb.append(separator).append((String) list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Maps each header name to its values joined with ", ", e.g. Set-Cookie with [a=1, b=2]
	 * becomes "a=1, b=2"; entries with a null key are skipped.
	 */
	private String headersToJson(Map headers) throws JSONException {
		JSONObject object = new JSONObject();
		if (headers == null)
			return object.toString();
		for (Object entry : headers.entrySet()) {
			Map.Entry pair = (Map.Entry) entry;
			if (pair.getKey() != null) {
				object.put((String) pair.getKey(), join((List) pair.getValue(), ", "));
			}
		}
		return object.toString();
	}

	/**
	 * onProgress receives position first and total second; total is -1 when the server sends no
	 * Content-Length.
	 */
	private void reportProgress(int length, int position) {
		if (callback != null) {
			callback.onProgress(position, length);
		}
	}
	
	/**
	 * Static and synchronized, so directory creation is serialized across all requests; if mkdirs
	 * fails the folder is checked again, because another request may have just created it, and
	 * only a still-missing folder is an error.
	 */
	private static synchronized void ensureDirectory(File dir) throws Exception {
		if (dir.exists() == false) {
			if(dir.mkdirs() == false) {
				if (dir.exists() == false) {
					throw new Exception("fails to make dir " + dir.getAbsolutePath());
				}
			}
		}
	}

    /**
     * Timeouts, headers and the POST body must be set before checkResponse, whose header and
     * status reads send the request. Each loop pass checks for cancellation before writing, so a
     * cancel ends the transfer with an exception. Example: with Content-Length 20000 and full
     * reads, progress reports 8192, 16384 and 20000, each against 20000. The MD5 check runs only
     * after the stream ends.
     */
    private void performRequest(OutputStream stream) throws Exception {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(this.url);
            if (u.getProtocol().toUpperCase().equals("HTTPS")) {
                connection = (HttpsURLConnection) u.openConnection();
            } else {
                connection = (HttpURLConnection) u.openConnection();
            }
            checkCancelled();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            applyHeaders(connection);
            writePostBody(connection);
            checkResponse(connection);
            int length = connection.getContentLength();
            int position = 0;
            in = connection.getInputStream();
            checkCancelled();
            byte[] buf = new byte[8192];
            for (int ret = 0; (ret = in.read(buf)) > 0;) {
                checkCancelled();
                stream.write(buf, 0, ret);
                updateDigest(buf, ret);
                position += ret;
                reportProgress(length, position);
            }
            verifyMd5();
        } finally {
            if (connection != null)
                connection.disconnect();
            FileUtil.closeQuietly(in);
        }
    }

	private void applyHeaders(HttpURLConnection conn) {
		if (headers == null)
			return;
		for (Object item : headers.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
		}
	}

	/**
	 * Logs the url, the request body as text (or "null") and the method, adds the file path in
	 * file mode, then calls onResponse; for /runtimeStat.php only a short line is logged.
	 */
	private void reportSuccess(byte[] response) {
		String content = this.body != null ? new String(this.body) : "null";
		String info = String.format("success:%s data= \"%s\", method = %s ",
                this.url,content ,this.method);
		if (filePath != null) {
			info = String.format("%s -> %s", info, filePath);
		}
		if(info.indexOf("/runtimeStat.php") != -1){
			EgretContext.info("HttpRequest", "http test success");
		} else {
			EgretContext.info("HttpRequest", info);
		}
		if (callback != null)
			callback.onResponse(response);
	}

	/**
	 * cause is an exception message and may be null, giving "error:null"; the listener receives
	 * the same text prefixed with "HttpRequest:".
	 */
	private void reportError(String cause) {
		String info = String.format("error:%s expected: request %s", cause, this.url);
		if (filePath != null) {
			info = String.format("%s -> %s", info, filePath);
		}
		if(info.indexOf("/runtimeStat.php") != -1){
			EgretContext.info("HttpRequest", "http test error");
		} else {
			EgretContext.error("HttpRequest", info);
		}
		if (callback != null) {
			callback.onFailure("HttpRequest:" + info);
		}
	}

	private void updateDigest(byte[] buf, int length) {
		if (md5 == null)
			return;

		digest.update(buf, 0, length);
	}

	/**
	 * A random name in the destination's own folder keeps the temp file beside dest for the final
	 * rename.
	 */
	private File createTempFile(File parentDir) {
		return new File(parentDir, UUID.randomUUID().toString());
	}

	/**
	 * Every failure goes to reportError; the stack trace is printed unless the message contains
	 * /runtimeStat.php.
	 */
	private void executeInMemory() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			performRequest(out);
			out.close();

			reportSuccess(out.toByteArray());
		} catch (Exception e) {
			if(String.valueOf(e.getMessage()).indexOf("/runtimeStat.php") != -1){
				EgretContext.info("HttpRequest", "no network");
			} else {
				e.printStackTrace();
			}
			reportError(e.getMessage());
		}
	}

	/**
	 * Only a POST with a non-null body opens the output stream; a POST without a body sends no
	 * payload.
	 */
	private void writePostBody(HttpURLConnection connection) throws Exception {
		if (!method.equalsIgnoreCase("POST"))
			return;
		if (body == null)
			return;
		OutputStream out = null;
		try {
			connection.setDoOutput(true);
			out = connection.getOutputStream();
			checkCancelled();
			out.write(body);
		} finally {
			FileUtil.closeQuietly(out);
		}
	}

	/**
	 * The destination is replaced only after the transfer and md5 check pass. onResponse receives
	 * null because the data is in the file.
	 */
	private void executeToFile() {
		File temp = null;
		FileOutputStream out = null;
		try {
			// The digest must exist before performRequest calls updateDigest; an empty md5 still
			// creates it, but verifyMd5 skips the comparison.
			if (md5 != null) {
				this.digest = MessageDigest.getInstance("MD5");
			}
			File dest = new File(filePath);
			File parentDir = dest.getParentFile();
			// A filePath with no parent folder gives a null parentDir, and the resulting exception
			// is reported like any other failure.
			ensureDirectory(parentDir);
			temp = createTempFile(parentDir);
			out = new FileOutputStream(temp);
			performRequest(out);
			out.close();
			if (FileUtil.renameFile(temp, dest) == false) {
				throw new Exception("fails to save " + dest.getAbsolutePath());
			}
			reportSuccess(null);
		} catch (Exception e) {
			// Removes the partial temp file on any failure; closing out again in finally has no
			// effect if it is already closed.
			if (temp != null)
				temp.delete();
			reportError(e.getMessage());
		} finally {
			FileUtil.closeQuietly(out);
		}
	}

	/**
	 * Headers are reported before the status check, so the listener gets onResponseHeader even for error
	 * replies. A code of 0 or 400 and above fails with the code as the message, for example "404".
	 * 3xx codes pass.
	 */
	private void checkResponse(HttpURLConnection connection) throws Exception {
		if (callback != null) {
			String headers = headersToJson(connection.getHeaderFields());
			callback.onResponseHeader(headers);
		}
		if (connection.getResponseCode() == 0 || connection.getResponseCode() >= 400)
			throw new Exception(String.valueOf(connection.getResponseCode()));
	}

	/**
	 * A null or empty md5 disables the check; otherwise the hex digests are compared
	 * case-insensitively.
	 */
	private void verifyMd5() throws Exception {
		if (md5 == null)
			return;

		if (md5.isEmpty())
			return;

		if (md5.equalsIgnoreCase(Md5Util.toHex(digest.digest())) == false)
			throw new Exception("md5 does not match");
	}

	/**
	 * The exception ends performRequest and reaches reportError with this message.
	 */
	private void checkCancelled() throws Exception {
		if (cancelCheck.isCancelled()) {
			throw new Exception("User cancells to request");
		}
	}

	/**
	 * Blocks the calling thread; every listener call happens on it before execute returns.
	 */
	public void execute() {
		if (filePath != null) {
			executeToFile();
		} else {
			executeInMemory();
		}
	}

}
