/*
 * Downloads images from URLs to local files on a bounded thread pool and reports each finished
 * file through a callback. startDownLoadImage wraps each request in a task. That task first checks
 * a shared map keyed by URL so that only one download per URL runs; later requests for the same
 * URL wait in that URL's list and are notified when it finishes. The callback runs on the pool
 * thread, not the caller's. Stop, destroy and clearStack control the pool and its pending queue.
 */
package esse.emc2.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncImageStackLoader {
	private final int MAX_DOWN_THREAD = 4;
	private final int MAX_LENGTH = 50;
	private final AsyncImageStackLoaderCallback mCallback;
	private ThreadPoolExecutor pool;
	private HashMap<String, ArrayList<DownloadItem>> cacheLink;

	public AsyncImageStackLoader(AsyncImageStackLoaderCallback cb) {
		cacheLink = new HashMap<String, ArrayList<DownloadItem>>();
		// Keeps 4 threads and grows toward 50 only once the 50-slot queue is full; extra threads
		// idle for 15 seconds exit. With 50 running and 50 queued, a further task is rejected.
		pool = new ThreadPoolExecutor(MAX_DOWN_THREAD, MAX_LENGTH, 15,
				TimeUnit.SECONDS, queue = new ArrayBlockingQueue<Runnable>(
						MAX_LENGTH), new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setPriority(Thread.NORM_PRIORITY - 1);
						return t;
					}
				});
		this.mCallback = cb;
	}

	public void destroy() {
		try {
			// Interrupts running downloads. Afterwards startDownLoadImage only prints the failure,
			// and clearStack throws because queue is null.
			pool.shutdownNow();
			queue.clear();
		} catch (Exception ex) {
		} finally {
			queue = null;
			pool = null;

		}
	}

	public void Stop() {
		try {
			pool.shutdown();
		} catch (Exception ex) {
		}

	}

	public boolean startDownLoadImage(String imageName, String url,
			String path, Object info) {
		if (imageName == null || imageName.length() == 0) {
			return false;
		}
		ThreadDown td = new ThreadDown(new DownloadItem(imageName, url, path,
				info));
		try {
			pool.execute(td);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns true even when the pool rejected the task.
		return true;
	}

	private ArrayBlockingQueue<Runnable> queue;

	class DownloadItem {
		String url;
		String imageName;
		String path;
		Object info;

		public DownloadItem(String imageName, String url, String path,
				Object info) {
			this.url = url;
			this.imageName = imageName;
			this.path = path == null ? "" : path;
			this.info = info;
		}

		@Override
		public DownloadItem clone() {
			return new DownloadItem(this.imageName, this.url, this.path,
					this.info);
		}
	}

	public void clearStack() {
		queue.clear();
	}

	class ThreadDown implements Runnable {
		private DownloadItem item;

		public ThreadDown(DownloadItem item) {
			if (item != null) {
				this.item = item.clone();
			}

		}

		public void run() {
			if (item != null) {
				String mURL = item.url;
				String imgName = item.imageName;
				String path = item.path;
				Object info = item.info;
				try {
					// A download of this URL already started: queue this item
					// so it is notified when that download finishes.
					synchronized (cacheLink) {
						// A present key means a download is running or already finished. A null
						// list means it finished, so the request returns with no callback.
						// Otherwise the request waits only if no one waits yet or its imageName
						// matches the first waiter's.
						if (cacheLink.containsKey(mURL)) {
							ArrayList<AsyncImageStackLoader.DownloadItem> waiters = cacheLink
									.get(mURL);
							if (waiters != null) {
								if (waiters.size() == 0
										|| (waiters.size() > 0 && waiters.get(0).imageName
												.equals(item.imageName))) {
									waiters.add(item);
								}
							}
							return;

						} else {
							cacheLink.put(mURL, new ArrayList<DownloadItem>());
						}
					}

					URL url = new URL(mURL);
					final File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
					URLConnection ucon = url.openConnection();
					ucon.setConnectTimeout(10 * 1000);
					InputStream is = ucon.getInputStream();
					if (path.length() > 0) {
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(baf.toByteArray());
						fos.close();
						mCallback.onBitmapReceived(imgName, mURL, path, info);

						synchronized (cacheLink) {
							ArrayList<AsyncImageStackLoader.DownloadItem> waiters = cacheLink
									.get(mURL);
							// The key stays with a null value, marking the URL as done for later
							// requests.
							cacheLink.put(mURL, null);
							if (waiters != null) {
								for (AsyncImageStackLoader.DownloadItem di : waiters) {
									mCallback.onBitmapReceived(di.imageName,
											di.url, di.path, di.info);
								}
							}
						}

						baf.clear();
						bis.close();
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					synchronized (cacheLink) {
						// Removes only an in-progress entry so the URL can be retried; waiters in
						// its list get no callback.
						if (cacheLink.get(mURL) != null) {
							cacheLink.remove(mURL);
						}
					}
				}
			}
		}
	}

	public interface AsyncImageStackLoaderCallback {
		void onBitmapReceived(String imageName, String url, String path,
				Object info);
	}
}
