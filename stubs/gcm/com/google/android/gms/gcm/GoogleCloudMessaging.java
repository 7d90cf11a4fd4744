package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

/**
 * Stand-in for Google's push client, which no registry here serves. register() hands back a
 * fresh random registration code; no push message ever arrives.
 */
public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instancia;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instancia == null) {
			instancia = new GoogleCloudMessaging();
		}
		return instancia;
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
