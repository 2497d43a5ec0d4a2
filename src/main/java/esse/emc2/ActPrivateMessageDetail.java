/*
 * Shows private messages one per page in a ViewPager, reading a shared list that the application
 * keeps in subActData under the integer "key" intent extra, and opening at the "pos" extra. Paging
 * near the end of the list asks the service for the next page of received or sent messages.
 * Results and deletions return through onGetData and onDataError, which change the list on the UI
 * thread. Avatars are requested after the pager settles, and onBitmapReceived matches each result
 * to a page by position. The field idx holds the current position and is shared by the buttons,
 * the scroll listener and the callbacks.
 */
package esse.emc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvano.mimovn.MimoApplication;
import com.welvano.mimovn.R;

import esse.emc2.mimo.data.MessageDetailAdapter;
import esse.emc2.mimo.data.TimeLineDetailHolder;
import esse.emc2.mimo.data.dataitem.UserMessage;
import esse.emc2.mimo.data.dataitem.UserMessages;
import esse.emc2.mimo.services.MimoServiceConnection;
import esse.emc2.services.OnServiceListener;
import esse.emc2.services.ResultObject;
import esse.emc2.util.ArrayListObservable;
import esse.emc2.util.AsyncImageStackLoader;
import esse.emc2.util.ImageDataManager;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class ActPrivateMessageDetail extends Activity implements
		OnServiceListener, AsyncImageStackLoader.AsyncImageStackLoaderCallback {

	/**
	 * Position of the message on screen; set while scrolling, read by reply and delete, and
	 * stepped back when the last item is removed.
	 */
	private int idx;
	private MessageDetailAdapter adapter;
	private ViewPager vPager;
	private ImageButton ibtnSearch, ibtnNewUpdate;
	private Button btnBack;
	private MimoApplication mApp;
	private int sIdx;
	private ImageDataManager idmUser;
	/**
	 * Lookup key into mApp.subActData; -1 when the intent carries none.
	 */
	private int key;
	private ArrayListObservable<UserMessage> updateReplies;
	private ImageButton ibtnReply, ibtnQuote, ibtnLike, ibtnDel;

	private AsyncImageStackLoader imageLoader;
	private int scrollState;
	private Handler mHandler;
	/**
	 * Keeps page loads to one request at a time; cleared when a load result arrives or when a
	 * non-delete error arrives with a code other than -1.
	 */
	private boolean isLoadData = false;
	private MimoServiceConnection service;
	private boolean isInbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_detail_upate);
		mHandler = new Handler();
		// Stays cancelled unless onGetData appends a page, which switches the result to RESULT_OK.
		setResult(RESULT_CANCELED);
		service = new MimoServiceConnection(this, this);
		imageLoader = new AsyncImageStackLoader(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		ibtnSearch = (ImageButton) findViewById(R.id.ibtnSearch);
		ibtnNewUpdate = (ImageButton) findViewById(R.id.ibtnNewUpdate);
		ibtnLike = (ImageButton) findViewById(R.id.ibtnLike);
		ibtnReply = (ImageButton) findViewById(R.id.ibtnReply);
		ibtnQuote = (ImageButton) findViewById(R.id.ibtnQuote);
		ibtnDel = (ImageButton) findViewById(R.id.ibtnDel);
		ibtnNewUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActPrivateMessageDetail.this,
						ActNewUpdate.class);
				startActivity(it);
			}
		});
		ibtnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserMessage data = adapter.data.get(idx);
				Intent it = new Intent(ActPrivateMessageDetail.this,
						ActSendPrivateMessage.class);
				// Inbox replies go to the sender; sent replies go to the recipient object, or to
				// recipient_screen_name when that object is null.
				if (isInbox) {
					it.putExtra("name", data.sender.screen_name);
				} else {
					if (data.recipient != null) {
						it.putExtra("name", data.recipient.screen_name);
					} else
						it.putExtra("name", data.recipient_screen_name);
				}

				startActivity(it);

			}
		});

		vPager = (ViewPager) findViewById(R.id.vPager);
		mApp = (MimoApplication) getApplication();
		idmUser = mApp.idmUser;
		idx = getIntent().getIntExtra("pos", 0);
		key = getIntent().getIntExtra("key", -1);
		isInbox = getIntent().getBooleanExtra("isInbox", true);
		ibtnQuote.setVisibility(View.GONE);
		ibtnLike.setVisibility(View.GONE);
		ibtnReply.setVisibility(View.VISIBLE);
		ibtnDel.setVisibility(View.VISIBLE);
		if (isInbox) {
			btnBack.setText(getString(R.string.title_inbox));
			ibtnReply.setVisibility(View.VISIBLE);
		} else {
			btnBack.setText(getString(R.string.title_sent));
			ibtnReply.setVisibility(View.VISIBLE);
		}
		adapter = new MessageDetailAdapter(this, idmUser, mApp, isInbox);

		// The cast is unchecked, and any exception leaves updateReplies null, so the check below
		// closes the screen.
		try {
			updateReplies = (ArrayListObservable<UserMessage>) mApp.subActData.get(key);
		} catch (Exception e) {

		}
		// Closing here keeps the later adapter.data.get(idx) from running on an empty or missing
		// list.
		if (updateReplies == null || updateReplies.size() == 0) {
			finish();
			return;
		}
		adapter.data = updateReplies;
		// plus is 1 while more pages can load. Pager position size is then the extra page on which
		// onPageScrolled hides every action button.
		if (adapter.data.isLoadMore() == false) {
			adapter.plus = 0;
		} else
			adapter.plus = 1;
		vPager.setAdapter(adapter);
		vPager.setCurrentItem(idx);
		vPager.setOffscreenPageLimit(1);
		UserMessage utl = adapter.data.get(idx);
		// isDown makes sure each avatar is requested once. Sent messages with several recipients
		// get no request. idx travels as info so onBitmapReceived can find the page.
		if (utl.isDown == false) {
			utl.isDown = true;
			if (isInbox)
				imageLoader
						.startDownLoadImage(utl.sender_id + "", utl.url,
								idmUser.getImagePath(utl.sender_id + ""), idx);
			else {
				if (utl.isMultipleRecipients == false) {
					imageLoader
							.startDownLoadImage(
									utl.recipient_id + "",
									utl.url,
									idmUser.getImagePath(utl.recipient_id + ""),
									idx);
				}
			}
		}
		ibtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is flagged and the button disabled until a callback answers; idx goes
				// as info so the callback removes the right item.
				final UserMessage utl = adapter.data.get(idx);
				utl.isDeleting = true;
				ibtnDel.setEnabled(!utl.isDeleting);
				if (isInbox)
					service.deleteInbox(utl.id, idx);
				else
					service.deleteOutbox(utl.id, idx);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActPrivateMessageDetail.this.finish();
			}
		});
		ibtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActPrivateMessageDetail.this,
						ActSearch.class);
				startActivity(it);
			}
		});
		vPager.setOffscreenPageLimit(1);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				idx = position;
				// Example: with 20 messages loaded, reaching position 18 requests page getPage()+1
				// and passes size 20 as info, which onGetData compares against.
				if (idx >= updateReplies.size() - 2 && isLoadData == false
						&& adapter.data.isLoadMore()) {
					isLoadData = true;
					if (isInbox)
						service.getReceivedMessage(adapter.data.getPage() + 1,
								adapter.data.size());
					else
						service.getSentMessage(adapter.data.getPage() + 1,
								adapter.data.size());
				}
				// A position at or past the list size is the extra loading page, which has no
				// message to act on.
				if (idx >= updateReplies.size()) {
					ibtnQuote.setVisibility(View.GONE);
					ibtnReply.setVisibility(View.GONE);
					ibtnLike.setVisibility(View.GONE);
					ibtnDel.setVisibility(View.GONE);
				} else {
					ibtnQuote.setVisibility(View.GONE);
					ibtnLike.setVisibility(View.GONE);
					ibtnReply.setVisibility(View.VISIBLE);
					ibtnDel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				scrollState = state;
				// The 400 ms delay, together with the recheck inside run, skips the download if
				// scrolling starts again or the pager rests on the extra page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// load the avatar only once the pager has settled on a page
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (scrollState == ViewPager.SCROLL_STATE_IDLE
									&& updateReplies.size() > idx) {
								UserMessage utl = updateReplies.get(idx);
								if (utl.isDown == false) {
									utl.isDown = true;
									if (isInbox)
										imageLoader
												.startDownLoadImage(
														utl.sender_id + "",
														utl.url,
														idmUser.getImagePath(utl.sender_id
																+ ""), idx);
									else {
										if (utl.isMultipleRecipients == false) {
											imageLoader
													.startDownLoadImage(
															utl.recipient_id
																	+ "",
															utl.url,
															idmUser.getImagePath(utl.recipient_id
																	+ ""), idx);
										}
									}
								}
							}
						}
					}, 400);
				}
			}
		});
		// The index returned here is handed back to the application in finish.
		sIdx = mApp.regActivity(this, getIntent());
	}

	@Override
	public void finish() {
		mApp.onDestroyCurrentActivity(sIdx);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mnHome) {
			mApp.showHome();
			return true;
		} else
			return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// Writes the last position and key back into the launching intent.
		getIntent().putExtra("pos", idx);
		getIntent().putExtra("key", key);
		service.destroy();
		imageLoader.destroy();
		vPager.removeAllViewsInLayout();
		super.onDestroy();
	}

	@Override
	public void onDataError(final int responseCode, final String message,
			MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_INBOX_MESSAGE
				|| methodType == MimoServiceConnection.ApiMethod.API_DELETE_OUTBOX_MESSAGE) {
			// info is the list index sent by the delete click.
			final int i = (int) info;
			// A 404 means the message is already gone, so it is removed just as on success.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When the last item is shown, idx steps back first so it stays valid
						// after removal. Example: size 3, idx 2 becomes 1.
						if (idx == adapter.data.size() - 1) {
							idx--;
							vPager.setCurrentItem(idx);
						}
						adapter.data.remove(i);
						// notifyObservers tells other holders of the shared list about the
						// removal; notifyDataSetChanged only refreshes this pager.
						adapter.data.notifyObservers();
						if (adapter.data.size() == 0) {
							finish();
							return;
						}
						adapter.notifyDataSetChanged();
						UserMessage utl = adapter.data.get(idx);
						ibtnDel.setEnabled(!utl.isDeleting);
						Toast.makeText(ActPrivateMessageDetail.this,
								R.string.txt_deleted, Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On any other failure the item becomes deletable again, but the button is
						// re-enabled only if that item is still on screen.
						adapter.data.get(i).isDeleting = false;
						if (i == idx)
							ibtnDel.setEnabled(true);
						Toast.makeText(ActPrivateMessageDetail.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (responseCode != -1) {
			isLoadData = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ActPrivateMessageDetail.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onGetData(final ResultObject data, final int responseCode,
			final String message, MimoServiceConnection.ApiMethod methodType, Object info) {
		if (methodType == MimoServiceConnection.ApiMethod.API_DELETE_INBOX_MESSAGE
				|| methodType == MimoServiceConnection.ApiMethod.API_DELETE_OUTBOX_MESSAGE) {
			// A successful delete removes the item the same way as the 404 case in onDataError.
			final int i = (int) info;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (idx == adapter.data.size() - 1) {
						idx--;
						vPager.setCurrentItem(idx);
					}
					adapter.data.remove(i);
					adapter.data.notifyObservers();
					if (adapter.data.size() == 0) {
						finish();
						return;
					}
					adapter.notifyDataSetChanged();
					UserMessage utl = adapter.data.get(idx);
					ibtnDel.setEnabled(!utl.isDeleting);
					Toast.makeText(ActPrivateMessageDetail.this,
							R.string.txt_deleted, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			isLoadData = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_OK);
					UserMessage[] arr = ((UserMessages) data).objData;
					// i is the list size when the request was sent, so j counts the items added
					// since then.
					int i = (int) info;
					int j = (adapter.data.size() - i);
					// Example: requested at size 20 and the list now holds 25, so j is 5. No more
					// pages are loaded and the reply is not appended. At 40, j is 20 and nothing
					// changes.
					if (j > 0) {
						if (j < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (j == 0)
								idx--;
						}
					} else {
						// A reply with fewer than 20 messages is the last page. Example: 7
						// returned stops further loads and appends 7. With 0 returned, idx leaves
						// the removed extra page.
						if (arr.length < 20) {
							adapter.data.setIsLoadMore(false);
							adapter.plus = 0;
							if (arr.length == 0 && idx >= adapter.data.size())
								idx--;
						}
						adapter.data.addAll(Arrays.asList(arr));
					}
					// The page counter advances for every load result, even when nothing was
					// appended.
					adapter.data.nextPage();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onBitmapReceived(String imgName, String url, String Path,
			Object info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only pages the pager has built (the current one plus one on each side) are
				// children, so a bitmap for a page not among them is ignored.
				if (info != null) {
					int pos = (int) info;
					for (int i = 0; i < vPager.getChildCount(); i++) {
						TimeLineDetailHolder holder = (TimeLineDetailHolder) vPager
								.getChildAt(i).getTag();
						if (holder.pos == pos) {
							// The bitmap is read from the image manager's store by name rather
							// than passed in, so nothing is shown if the file is missing.
							if (idmUser.isImageExist(imgName)) {
								holder.imgvAvatar.setImageBitmap(idmUser
										.loadImage(imgName));
							}
						}
					}
				}
			}
		});
	}

}
