package cyralix.servo;

public class RequestHelper {
	public static <B extends com.google.api.client.googleapis.services.AbstractGoogleClient.Builder> B configureRequest(final B requestBuilder) {
		// setDisableGZipContent(true) is applied to each request only when getRootUrl() does not start with "https:".
		final boolean isHttps = requestBuilder.getRootUrl().startsWith("https:");
		requestBuilder.setGoogleClientRequestInitializer(new com.google.api.client.googleapis.services.GoogleClientRequestInitializer() { public void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) {
          if (!isHttps) { request.setDisableGZipContent(true); } } });
		return requestBuilder;
	}
}
