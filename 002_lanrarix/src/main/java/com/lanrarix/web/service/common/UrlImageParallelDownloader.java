package com.lanrarix.web.service.common;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.usage.UsageMetric;
import com.lanrarix.service.usage.UsageRecorder;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorApplicator;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.CountingInputStream;
import com.lanrarix.web.service.util.UserAgentSupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parallel URL Image downloader.<br>
 * <br>
 * Image URL markup found in a data provider is downloaded through a thread pool and the downloaded images are
 * stored in the provider.<br>
 * <br>
 * Images will not be fetched when the following conditions are met:<br>
 * <ul>
 *   <li>The account does not have 'External URL Resources' enabled</li>
 *   <li>The maximum number of images has been exceeded</li>
 *   <li>The maximum size of all images exceeds a configurable limit</li>
 * </ul>
 */
public class UrlImageParallelDownloader {

	private static final Logger logger = LogManager.getLogger(UrlImageParallelDownloader.class);

	private static final String[] imagePrefixes = new String[] { "[imageUrl:", "[imageURL:" };
	private static final String closingBracket = "]";

	public static final String EXTERNAL_RESOURCES_COMPARE_CASE_INSENSITIVE = "urlResource.compare.caseInsensitive";
	public static final String EXTERNAL_RESOURCES_COMPARE_DECODE_URLS = "urlResource.compare.decodeUrls";

	private static final long defaultMaxDataSizeBytes = 100 * 1024 * 1024;
	private static final int defaultMaxImages = 10000;

	private static final String userAgentHeader = "User-Agent";

	private static UrlImageParallelDownloader instance;

	private final ThreadPoolExecutor executor;
	private final long timeoutMillis;
	private String storagePath;

	/**
	 * Construct a default thread pool to manage async image downloads.
	 *
	 * @param corePoolSize
	 *            - core number of threads, also the capacity of the work queue
	 * @param timeoutMillis
	 *            - maximum time to wait for each download
	 */
	private UrlImageParallelDownloader(int corePoolSize, int maxPoolSize, int keepAliveTimeSeconds, long timeoutMillis, String storagePath) {

		// Submissions never get rejected. The queue holds corePoolSize tasks, and once the queue
		// is full and maxPoolSize threads are busy, CallerRunsPolicy runs the download on the
		// submitting thread. For example, with core 4 and max 8, up to 8 downloads run and 4 wait
		// in the queue; the 13th submission runs on the caller.
		this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeSeconds, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(corePoolSize, false), new ThreadPoolExecutor.CallerRunsPolicy());

		this.timeoutMillis = timeoutMillis;
		this.storagePath = storagePath;
	}

	/**
	 * Initialise the default downloader with the supplied parameters
	 *
	 * @param corePoolSize
	 *            - core number of concurrent downloads
	 * @param maxPoolSize
	 *            - maximum number of concurrent downloads
	 * @param keepAliveSeconds
	 *            - amount of time an idle thread above the core size is kept
	 * @param timeoutMillis
	 *            - maximum time to wait for each download
	 * @param storagePath
	 *            - passed on when looking up the user agent
	 */
	public static synchronized void init(int corePoolSize, int maxPoolSize, int keepAliveSeconds, long timeoutMillis, String storagePath) {

		// Only the first call takes effect. Later calls are ignored, with their parameters, until
		// shutdown() clears the instance.
		if (instance == null) {

			instance = new UrlImageParallelDownloader(corePoolSize, maxPoolSize, keepAliveSeconds, timeoutMillis, storagePath);

		}

	}

	/**
	 * Shut down the default downloader
	 */
	public static synchronized void shutdown() {

		if (instance != null) {
			if (instance.executor != null) {
				// Queued downloads still run after shutdown. Clearing the instance makes later
				// submit() calls throw IllegalStateException.
				instance.executor.shutdown();
			}
			instance = null;
		}
	}

	/**
	 * @return - true if the default instance is initialised and can be used
	 */
	public static synchronized boolean isInitialised() {
		return instance != null;
	}

	/**
	 * Static method to submit a task to the executor pool for download
	 *
	 * @param task
	 *            - task to execute
	 * @return - same task but as a future - the task contains an exception if the execution failed.
	 */
	public static Future<ImageFetchTask> submit(final ImageFetchTask task) {

		if (instance == null) {
			throw new IllegalStateException("Not initialised");
		}

		Callable<ImageFetchTask> callable = new Callable<ImageFetchTask>() {

			@Override
			public ImageFetchTask call() throws Exception {
				task.download();
				return task;
			}

		};

		// download() records IOExceptions in the task instead of throwing them. Only other
		// exceptions reach the future as an ExecutionException.
		return instance.executor.submit(callable);

	}

	/**
	 * Find image URL markup in the provider, download the images in parallel and store them in the provider under
	 * the matching field names. If processing fails, a Cleanable provider is cleaned up.
	 *
	 * @param environment
	 *            - environment deciding whether external image URLs may be used
	 * @param provider
	 *            - provider to parse looking for matching imageUrls which will be downloaded asynchronously in the
	 *            thread pool
	 * @return - same provider instance with images populated
	 * @throws IOException
	 *             if an image cannot be fetched or is not permitted
	 */
	public static DataProvider processImageUrls(AccountEnvironment environment, DataProvider provider, boolean strict, Map<String, String> requestHeaders) throws IOException {

		// The flag is set only after processing returns, so any exception, runtime ones included,
		// triggers cleanup in the finally block.
		boolean processed = false;

		try {
			DataProvider processedProvider = instance.processImageUrlsInternal(environment, provider, strict, requestHeaders);
			processed = true;
			return processedProvider;
		}
		finally {
			// if an Exception occurs then ensure anything already added to the
			// provider is cleaned
			if (!processed && (provider instanceof Cleanable)) {
				((Cleanable) provider).cleanup();
			}
		}

	}

	private DataProvider processImageUrlsInternal(AccountEnvironment environment, DataProvider provider, boolean strict, Map<String, String> headers) throws IOException {

		long startTime = System.currentTimeMillis();

		// Store tasks and their futures
		List<Future<ImageFetchTask>> taskFutures = new ArrayList<Future<ImageFetchTask>>();
		final List<ImageFetchTask> tasks = new ArrayList<UrlImageParallelDownloader.ImageFetchTask>();

		String userAgent = UserAgentSupport.UserAgentResolver.getUserAgent(environment, storagePath);
		// This counter is shared by every task of this call, so the size limit applies to all
		// images of one request combined.
		final AtomicLong totalBytes = new AtomicLong();

		final boolean missingImageFatal = ServiceProperties.getBoolean("urlImage.parallelFetch.devMode.missingImageFatal",
				true);

		// A value of -1 disables the combined size limit (see reachedMaximumAllowedSize).
		final long maxSizeBytes = ServiceProperties.getLong("urlImage.parallelFetch.maximumDataSizeBytes",
				defaultMaxDataSizeBytes);

		final int maxImages = ServiceProperties.getInt("urlImage.parallelFetch.maxImages", defaultMaxImages);

		// parse all references in the provider and fetch them in parallel
		StringInterceptor imageUrlInterceptor = new StringInterceptor() {

			@Override
			public boolean process(String name, String data, MutableDataProvider provider) throws StringInterceptorException {

				// Null data matches no prefix, so it is left untouched.
				String dataTrim = data == null ? null : data.trim();

				String prefix = matchPrefix(dataTrim, imagePrefixes);

				// After trimming, the value must both start with a prefix and end with "]".
				// Matching is case-sensitive and accepts only the two listed spellings.
				if ((prefix == null) || !dataTrim.endsWith(closingBracket)) {
					// prefix does not start with markup - no match found
					return false;
				}

				// This is checked only once markup is found, so environments without external URL
				// resources can still render data with no image markup.
				if (!environment.isAllowedExternalUrlResources()) {
					throw new StringInterceptorException("You are not authorised to use external image URLs", true);
				}

				// remove prefix and remove final bracket
				String imageUrl = dataTrim.substring(prefix.length(), dataTrim.length() - 1).trim();

				boolean caseInsensitive = ServiceProperties.getBoolean(EXTERNAL_RESOURCES_COMPARE_CASE_INSENSITIVE, true);
				boolean decode = ServiceProperties.getBoolean(EXTERNAL_RESOURCES_COMPARE_DECODE_URLS, true);

				// A URL that the environment does not permit fails the whole request.
				if (!environment.isAllowedExternalUrlResource(imageUrl, caseInsensitive, decode)) {
					if (strict) {
						throw new StringInterceptorException("Not permitted to load resource:" + imageUrl, true);
					}

					throw new StringInterceptorException("Not permitted to load resource:" + imageUrl, true);


				}

				// File has passed validation

				if (tasks.size() >= maxImages) {
					throw new StringInterceptorException("Not permitted to render with over " + maxImages + " images", true);
				}

				if (reachedMaximumAllowedSize(totalBytes.get(), maxSizeBytes)) {
					return true;
				}

				// The task writes into the provider handed to the interceptor, under the field
				// name being processed.
				final ImageFetchTask task = new ImageFetchTask(imageUrl, provider, name, userAgent, totalBytes, maxSizeBytes, headers, timeoutMillis);
				tasks.add(task);

				return true;
			}

		};

		try {
			// All markup is parsed before any download starts. Interceptor failures are rethrown
			// as IOException so that callers see a single exception type.
			StringInterceptorApplicator.apply(provider, imageUrlInterceptor);
		}
		catch (StringInterceptorException e) {
			throw new IOException(e.getMessage(), e);
		}


		logger.info("Url Images download starting max parallel=" + executor.getMaximumPoolSize() + " imageCount=" + tasks.size() + " maxAllowed=" + maxImages + " maxCombinedSize=" + bytesToMegaBytes(maxSizeBytes) + "Mb");

		// Proceed with asynchronous download
		for (ImageFetchTask task : tasks) {
			// Because of CallerRunsPolicy, this loop may run a download itself and block until it
			// finishes.
			taskFutures.add(submit(task));
		}

		// check error statuses and throw IOException when error or Timeout
		// occurs.
		if (!taskFutures.isEmpty()) {

			// Holds the 1-based position of the future being checked. It feeds the "n of total"
			// error text and the final log.
			AtomicInteger count = new AtomicInteger();

			boolean success = false;

			try {
				// this throws an IOException immediately for the first image
				// fetch error
				for (Future<ImageFetchTask> taskFuture : taskFutures) {
					count.incrementAndGet();

					try {
						// The timeout applies to each wait, not to the whole batch. With 5000 ms
						// and 3 images, the waiting here can total up to 15 s.
						ImageFetchTask task = taskFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);

						String message;

						if (!task.isSuccess()) {

							if (strict) {
								message = "Error reading image " + count.get() + " of " + tasks.size() + ": " + task.getErrorMessage() + " while reading [" + task.imageUrl + ']';
								throw new IOException(message, task.error);
							}

							// otherwise only fail when missing images are configured as fatal

							if (missingImageFatal) {

								message = "Error reading image " + count.get() + " of " + tasks.size() + ": " + task.getErrorMessage() + " while reading [" + task.imageUrl + ']';
								throw new IOException(message, task.error);

							}

						}
					}
					catch (InterruptedException ex) {
						throw new IOException("Interrupted trying to get image", ex);
					}
					catch (ExecutionException ex) {
						// ExecutionException wraps exceptions from download() other than
						// IOException, which the task records itself.
						if (ex.getCause() != null) {
							String message = "Error reading image " + count.get() + " of " + tasks.size() + ": " + ex.getCause().getMessage();
							throw new IOException(message, ex);
						} else {
							throw new IOException("Timed out trying to get image", ex);
						}
					}
					catch (TimeoutException ex) {
						throw new IOException("Timed out trying to get image", ex);
					}
				}

				success = true;
			}
			finally {

				// cancel any remaining tasks; cancelled tasks return
				// without downloading

				String message;
				// cancel all working tasks set cancelled flags
				for (ImageFetchTask task : tasks) {
					// The flag only stops tasks that have not yet started downloading. Downloads
					// already running carry on to completion.
					task.cancel();
				}

				// ensure all tasks have finished - allow them to cancel before
				// resources are collected
				long sleepStart = System.currentTimeMillis();
				// Exceptions are ignored here because the outcome has already been decided above.
				// This loop only waits until no task is still writing to the provider.
				for (Future<ImageFetchTask> taskFuture : taskFutures) {
					try {
						taskFuture.get();
					}
					catch (Exception e) {

					}
				}

				long sleepTime = System.currentTimeMillis() - sleepStart;

				logger.info("Wait for image download jobs took:" + sleepTime);

				// Rounded to the nearest megabyte, so a total under 0.5 MB records 0.
				long totalMegabytes = bytesToMegaBytes(totalBytes.get());

				message = new StringBuilder()
						.append("Url Images Download ")
						.append(success ? "succeeded" : "failed")
						.append(':')
						.append(count.get()).append('/')
						.append(tasks.size())
						.append(" images took millis:")
						.append(System.currentTimeMillis() - startTime)
						.append(" total size: ")
						.append(totalMegabytes)
						.append("Mb")
						.toString();

				logger.info(message);

				// Usage is recorded on both success and failure. The count is the number of tasks
				// created, not the number of images fetched.
				UsageRecorder.record(environment, UsageMetric.URL_IMAGE_MEGABYTES, totalMegabytes);
				UsageRecorder.record(environment, UsageMetric.URL_IMAGE_COUNT, tasks.size());

			}

		}

		// The provider is filled in place and returned as the same instance.
		return provider;
	}

	private static synchronized boolean reachedMaximumAllowedSize(long totalBytes, long maxSizeBytes) {
		// -1 means no limit. The limit counts as reached only when the total is strictly greater,
		// so exactly 100 MB against a 100 MB limit still passes.
		return maxSizeBytes == -1 ? false : totalBytes > maxSizeBytes;
	}

	private static long bytesToMegaBytes(long totalBytes) {
		// For example, 3,670,016 bytes / 1,048,576 = 3.5, which rounds to 4.
		return Math.round(totalBytes / (1024. * 1024.));
	}

	// returns the first prefix matched if any otherwise null
	private static String matchPrefix(String data, String[] prefixes) {
		String prefix = null;

		// The first match in array order wins.
		for (String prefixLoop : prefixes) {
			if (data != null && data.startsWith(prefixLoop)) {
				prefix = prefixLoop;
				break;
			}
		}

		return prefix;
	}

	/**
	 * Task that fetches an Image from the internet using an HttpURLConnection.
	 */
	public static class ImageFetchTask {

		private final String imageUrl;
		private final MutableDataProvider provider;
		private final String imageName;

		private Exception error;
		private String errorMessage;

		private volatile boolean cancelled;

		private String userAgent;

		/**
		 * Shared with every other task of the same request.
		 */
		final AtomicLong totalBytes;
		final long sizeLimitBytes;

		Map<String, String> requestHeaders;

		/**
		 * Connect and read timeout of the download, so a stalled server cannot hold the task (and
		 * the cleanup that waits for it) for ever.
		 */
		final long timeoutMillis;

		/**
		 * Construct task to download external image into the provider on the key imageName.
		 *
		 * @param imageUrl
		 *            - the URL of the remote resource to be fetched
		 * @param provider
		 *            - provider to receive the downloaded image
		 * @param imageName
		 *            - field name where image will be stored
		 * @param userAgent
		 *            - user agent to use
		 */
		public ImageFetchTask(String imageUrl, MutableDataProvider provider, String imageName, String userAgent, AtomicLong totalBytes, long sizeLimitBytes, Map<String, String> requestHeaders, long timeoutMillis) {
			super();
			this.imageUrl = imageUrl;
			this.provider = provider;
			this.imageName = imageName;
			this.userAgent = userAgent;

			this.totalBytes = totalBytes;
			this.sizeLimitBytes = sizeLimitBytes;
			this.requestHeaders = requestHeaders;
			this.timeoutMillis = timeoutMillis;
		}

		public Exception getError() {
			return error;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public boolean isSuccess() {
			return error == null;
		}

		public void cancel() {
			cancelled = true;
		}

		public void download() {

			// A cancelled task returns without setting an error, so isSuccess() still reports
			// true.
			if (cancelled) {
				return;
			}

			// If other tasks have already passed the combined limit, this image is skipped without
			// an error, leaving its field unset.
			if (reachedMaximumAllowedSize(totalBytes.get(), sizeLimitBytes)) {
				return;
			}


			InputStream urlIn = null;
			HttpURLConnection httpUrlConnection = null;

			try {
				URL url = new URL(imageUrl);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.setConnectTimeout((int) timeoutMillis);
				httpUrlConnection.setReadTimeout((int) timeoutMillis);

				if (!StringUtilities.isEmpty(this.userAgent)) {
					httpUrlConnection.setRequestProperty(userAgentHeader, this.userAgent);
				}

				if (requestHeaders != null && requestHeaders.size() > 0) {
					for (Map.Entry<String, String> headerLoop : requestHeaders.entrySet()) {
						// Applied after the user agent, so a "User-Agent" entry here replaces the
						// resolved value.
						httpUrlConnection.setRequestProperty(headerLoop.getKey(), headerLoop.getValue());
					}
				}

				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.connect();

				urlIn = httpUrlConnection.getInputStream();

				// Use a wrapper stream that reports the amount of data read.

				CountingInputStream input = new CountingInputStream(urlIn);
				try {

					// All tasks of a request share one provider, so setImage calls are serialised
					// on it.
					synchronized (provider) {
						provider.setImage(imageName, input);
					}


					// Counted after setImage so the figure covers what setImage read from the
					// stream. An image that crosses the limit is therefore already stored when the
					// error is recorded.
					totalBytes.addAndGet(input.getBytesRead());

					if (reachedMaximumAllowedSize(totalBytes.get(), sizeLimitBytes)) {
						String message = "Reached combined limit of " + bytesToMegaBytes(sizeLimitBytes) + "Mb";
						error = new IOException(message);
						errorMessage = message;
						return;
					}

				}
				finally {
					input.close();
				}
			}
			catch (IOException e) {

				String message = "Error downloading imageUrl [" + imageUrl + "]";
				logger.error(message, e);
				error = e;
				errorMessage = e.getMessage();
				return;
			}
			finally {
				// Close the connections
				FileUtilities.close(urlIn);

				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}


			}

		}

	}
}
