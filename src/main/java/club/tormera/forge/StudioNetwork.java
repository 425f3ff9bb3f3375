package club.tormera.forge;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one request to the studio server, whose address is the system property studio.server,
 * read at each call (https://studio.example by default). The caller closes the response.
 */
final class StudioNetwork {
	private static final OkHttpClient client = new OkHttpClient();

	private StudioNetwork() {
	}

	static Response open(String path, String body, String authorization, int timeoutSeconds) throws IOException {
		Request.Builder request = new Request.Builder()
				.url(System.getProperty("studio.server", "https://studio.example") + path);
		// No body (null or empty) is a GET; a body is a POST of JSON. The Authorization header is
		// sent only when the value is not empty.
		if (body != null && !body.isEmpty())
			request.post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")));
		if (authorization != null && !authorization.isEmpty()) request.header("Authorization", authorization);
		// timeoutSeconds bounds the whole call, connection and body included.
		return client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
				.newCall(request.build()).execute();
	}
}
