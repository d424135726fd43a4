// Stand-in for the Google Drive v2 service, which no machine here reaches: a small server on
// 127.0.0.1 that keeps files and permissions in memory and answers the calls this app makes:
// files get, list by title, insert and update with a resumable upload, download through the
// file's downloadUrl, and permissions list, insert and delete. The signed-in user is the bearer
// token that the sign-in stand-in sends, the account's e-mail address: it owns what it inserts
// and sees the files it owns or that are shared with its address.
package drivestub;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
	private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
	private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'([^']*)'");

	private final HttpServer server;
	private final Map<String, StoredFile> files = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private int nextId = 1;

	private static class StoredFile {
		File file;
		byte[] content = new byte[0];
		String owner;
		final List<Permission> permissions = new ArrayList<>();
	}

	private static class Upload {
		String fileId;
		File body;
		String user;
	}

	/**
	 * Port 0 takes a free one; rootUrl() tells which.
	 */
	public DriveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-empty bearer token is accepted as the user's address, whereas Drive checks
			// an OAuth access token and answers 401 for one it does not know.
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
				error(exchange, 401, "Login Required");
				return;
			}
			route(exchange, auth.substring(7), exchange.getRequestMethod(),
					exchange.getRequestURI().getPath().substring(1).split("/"));
		} catch (RuntimeException e) {
			error(exchange, 400, String.valueOf(e.getMessage()));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String user, String method, String[] path) throws IOException {
		String joined = String.join("/", path);
		if (joined.equals("drive/v2/files") && method.equals("GET")) {
			send(exchange, list(user, exchange.getRequestURI().getQuery()));
		} else if (joined.startsWith("drive/v2/files/") && path.length >= 4) {
			StoredFile stored = visible(path[3], user);
			if (stored == null)
				error(exchange, 404, "File not found: " + path[3]);
			else if (path.length == 4 && method.equals("GET"))
				send(exchange, view(stored, user));
			else if (path.length == 5 && path[4].equals("permissions") && method.equals("GET"))
				send(exchange, new PermissionList().setItems(stored.permissions));
			else if (path.length == 5 && path[4].equals("permissions") && method.equals("POST"))
				send(exchange, share(stored, JSON.fromString(body(exchange), Permission.class)));
			else if (path.length == 6 && path[4].equals("permissions") && method.equals("DELETE"))
				revoke(exchange, stored, path[5]);
			else
				error(exchange, 404, "Not found");
		} else if (joined.startsWith("upload/drive/v2/files")) {
			Upload upload = new Upload();
			upload.fileId = path.length > 4 ? path[4] : null;
			if (upload.fileId != null && visible(upload.fileId, user) == null) {
				error(exchange, 404, "File not found: " + upload.fileId);
				return;
			}
			String metadata = body(exchange);
			upload.body = metadata.isEmpty() ? new File() : JSON.fromString(metadata, File.class);
			upload.user = user;
			String session = String.valueOf(nextId++);
			uploads.put(session, upload);
			exchange.getResponseHeaders().set("Location", rootUrl() + "session/" + session);
			exchange.sendResponseHeaders(200, -1);
		} else if (path.length == 2 && path[0].equals("session") && uploads.containsKey(path[1])) {
			// Drive's resumable upload can also take the content in chunks with Content-Range,
			// answering 308 until the last; here one request, whatever its method, carries all of
			// the content.
			send(exchange, finishUpload(uploads.remove(path[1]), bytes(exchange)));
		} else if (path.length == 2 && path[0].equals("download") && visible(path[1], user) != null) {
			byte[] content = visible(path[1], user).content;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			exchange.getResponseBody().write(content);
		} else {
			error(exchange, 404, "Not found");
		}
	}

	private FileList list(String user, String query) {
		// Only a title='…' term of q is used and any other term, such as trashed = false, is
		// ignored, unlike Drive, which applies the whole query; with no title term every visible
		// file is listed.
		Matcher title = TITLE.matcher(query == null ? "" : java.net.URLDecoder.decode(query, StandardCharsets.UTF_8));
		List<File> items = new ArrayList<>();
		for (StoredFile stored : files.values())
			if (visible(stored.file.getId(), user) != null
					&& (!title.find(0) || title.group(1).equals(stored.file.getTitle())))
				items.add(view(stored, user));
		return new FileList().setItems(items);
	}

	private File finishUpload(Upload upload, byte[] content) {
		StoredFile stored = upload.fileId == null ? null : files.get(upload.fileId);
		if (stored == null) {
			stored = new StoredFile();
			String id = "file" + nextId++;
			stored.owner = upload.user;
			stored.file = new File().setId(id).setDownloadUrl(rootUrl() + "download/" + id)
					.setLabels(new File.Labels().setTrashed(false));
			stored.permissions.add(new Permission().setId("owner" + id).setRole("owner").setType("user")
					.setEmailAddress(upload.user).setName(name(upload.user)));
			files.put(id, stored);
		}
		if (upload.body.getTitle() != null)
			stored.file.setTitle(upload.body.getTitle());
		if (upload.body.getMimeType() != null)
			stored.file.setMimeType(upload.body.getMimeType());
		stored.file.setModifiedDate(new DateTime(System.currentTimeMillis()));
		stored.content = content;
		return view(stored, upload.user);
	}

	private Permission share(StoredFile stored, Permission asked) {
		Permission permission = new Permission().setId("perm" + nextId++).setRole(asked.getRole())
				.setType(asked.getType()).setEmailAddress(asked.getValue()).setName(name(asked.getValue()));
		stored.permissions.add(permission);
		return permission;
	}

	private void revoke(HttpExchange exchange, StoredFile stored, String permissionId) throws IOException {
		for (Permission permission : stored.permissions)
			if (permission.getId().equals(permissionId) && !"owner".equals(permission.getRole())) {
				stored.permissions.remove(permission);
				exchange.sendResponseHeaders(204, -1);
				return;
			}
		error(exchange, 404, "Permission not found: " + permissionId);
	}

	/**
	 * Access comes only from a permission whose address matches the user, case ignored; Drive also
	 * grants it through domain and anyone permissions.
	 */
	private StoredFile visible(String id, String user) {
		StoredFile stored = files.get(id);
		if (stored != null)
			for (Permission permission : stored.permissions)
				if (user.equalsIgnoreCase(permission.getEmailAddress()))
					return stored;
		return null;
	}

	private File view(StoredFile stored, String user) {
		User owner = new User().setEmailAddress(stored.owner).setDisplayName(name(stored.owner))
				.setIsAuthenticatedUser(stored.owner.equalsIgnoreCase(user));
		return stored.file.clone().setOwners(Collections.singletonList(owner));
	}

	private static String name(String email) {
		return email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
	}

	private static byte[] bytes(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(bytes(exchange), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, Object json) throws IOException {
		byte[] body = JSON.toString(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		byte[] body = ("{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message) + "}}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
