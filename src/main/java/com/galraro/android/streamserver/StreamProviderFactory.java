package com.galraro.android.streamserver;

/**
 * Factory for gettting a stream provider
 */
public class StreamProviderFactory {
	/**
	 * Local is plain on disk, remote is not yet downloaded, cache is stored as encrypted chunks.
	 */
	public enum ProviderType {
		PROVIDER_LOCAL,
		PROVIDER_REMOTE,
		PROVIDER_CACHE
	};

	/**
	 * A simple factory to get different types of stream providers
	 */
	public static StreamProvider getStreamProvider(ProviderType type, String uri, String trackId, StreamBufferListener buffer) {
		StreamProvider provider = null;

		switch(type) {
		//Local (already downloaded/decrypted)
		case PROVIDER_LOCAL:
			provider = new LocalStreamProvider(uri);
			break;
			//Remote (not downloaded/decrypted yet)
		case PROVIDER_REMOTE:
			provider = new RemoteStreamProvider(uri, trackId);
			break;
			//Cache (already downloaded/encrypted)
		case PROVIDER_CACHE:
			provider = new CachedStreamProvider(uri);
			break;
		}

		// A null type throws in the switch before this line is reached.
		provider.setBufferListener(buffer);

		return provider;
	}
}
