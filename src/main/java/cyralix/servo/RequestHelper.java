package cyralix.servo;

public class RequestHelper {
	public static <B extends w6.a_2.a_3> B configureRequest(final B requestBuilder) {
		// p(true) is applied to each request only when a() does not start with "https:".
		final boolean isHttpsLayer = requestBuilder.a().startsWith("https:");
		requestBuilder.d(new w6.c_2() { public void a(w6.b_2<?> request) {
          if (!isHttpsLayer) { request.p(true); } } });
		return requestBuilder;
	}
}
