package cyralix.servo;

import com.google.api.client.http.HttpRequestInitializer;

public class RequestInitializers {
	/**
	 * The initializer's initialize method does nothing, so requests keep their defaults.
	 */
	public static HttpRequestInitializer createInitializer()
	{
		return new HttpRequestInitializer() {
			@Override
			public void initialize(com.google.api.client.http.HttpRequest request) {
			}

		};
	}
}
