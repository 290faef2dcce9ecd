package cyralix.servo;

import com.google.api.client.http.p_2;

public class RequestInitializers {
	/**
	 * The initializer's b method does nothing, so requests keep their defaults.
	 */
	public static p_2 createInitializer()
	{
		return new p_2() {
			@Override
			public void b(com.google.api.client.http.n_2 request) {
			}

		};
	}
}
