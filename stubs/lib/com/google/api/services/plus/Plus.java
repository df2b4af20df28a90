// Stand-in for the Google+ API client (part of the Google sign-in service these machines lack):
// the members Login_google calls. people().get(id).execute() answers an empty Person.
package com.google.api.services.plus;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.plus.model.Person;

import java.io.IOException;

public class Plus {
	/**
	 * The transport and JSON factory are ignored here, whereas the library's builder keeps them
	 * for its requests.
	 */
	public static Builder builder(HttpTransport transport, JsonFactory jsonFactory) {
		return new Builder();
	}

	public People people() {
		return new People();
	}

	public static class Builder {
		public Builder setApplicationName(String applicationName) {
			return this;
		}

		public Builder setHttpRequestInitializer(HttpRequestInitializer initializer) {
			return this;
		}

		public Plus build() {
			return new Plus();
		}
	}

	public static class People {
		public Get get(String userId) {
			return new Get();
		}

		public static class Get {
			public Person execute() throws IOException {
				return new Person();
			}
		}
	}
}
