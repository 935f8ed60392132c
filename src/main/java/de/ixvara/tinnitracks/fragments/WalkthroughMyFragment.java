/*
 * Presents a four-page introduction in a ViewPager, where each page is a WebView built from asset
 * HTML. Each page is a shared wrapper into which the page's localized body is substituted for
 * %CONTENT%, with the "de" folder as the fallback. A page-change listener, attached in onResume
 * and removed in onPause, moves the bullet indicator and shows the next button only on the last
 * page. Pressing next there calls Delegate.closeAction. Links inside the pages that use the app's
 * custom scheme open either an alert dialog or an external browser.
 */
package de.ixvara.tinnitracks.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.io.CharStreams;
import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.BulletIndicatorView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WalkthroughMyFragment extends ProcessMyFragment
{
	public static final String TAG = "WalkthroughFragment";
	/**
	 * Shared by the adapter, the bullet indicator and the last-page checks.
	 */
	private static final int PAGE_COUNT = 4;

	public interface Delegate
	{
		void closeAction();
	}

	private Delegate mDelegate;
	private ActionbarView mActionbar;
	private ViewPager mPagerView;
	private BulletIndicatorView mBulletView;
	/**
	 * Created together with the fragment; its pages are built lazily in instantiateItem.
	 */
	private final MyPagerAdapter myAdapter = new MyPagerAdapter();
	private final ActionbarView.MyActionBarRegisterHandler mActionbarListener = new ActionbarView.MyActionBarRegisterHandler()
	{
		@Override
		public void onPrevClicked(View view)
		{
			prev();
		}

		@Override
		public void onNextClicked(View view)
		{
			next();
		}
	};
	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels)
		{}

		@Override
		public void onPageSelected(int position)
		{
			mBulletView.setPosition(position);
			// Positions are zero-based, so with 4 pages the last one is position 3 (3 + 1 == 4).
			if (position + 1 == PAGE_COUNT)
			{
				mActionbar.setNextIcon(R.drawable.icon_next_cyan);
				mActionbar.setNext(i18nNextButton);
			}
			else
			{
				mActionbar.setNextIcon(null);
				mActionbar.setNext(null);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{}
	};
	private String i18nNextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_walktrough, container, false);

		mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
		mActionbar.setListener(mActionbarListener);
		mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
		// No prev icon is shown, since prev() does nothing.
		mActionbar.setPrevIcon(null);
		mPagerView = (ViewPager) view.findViewById(R.id.pager);
		mPagerView.setAdapter(myAdapter);
		// Starts on the first page, which matches bullet position 0 set below.
		mPagerView.setCurrentItem(0); // Default page (left most)

		mBulletView = (BulletIndicatorView) view.findViewById(R.id.bullets);
		mBulletView.setCount(PAGE_COUNT);
		mBulletView.setPosition(0);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		// Read by the page listener, and set here before onResume attaches that listener.
		i18nNextButton = LanguageUtils.getLocalizedString(activity, R.string.BUTTON_NEXT);

		int bulletActiveColor = ContextCompat.getColor(activity, R.color.colorBullet1);
		int bulletPassiveColor = ContextCompat.getColor(activity, R.color.colorBullet2);

		mBulletView.setActiveColor(bulletActiveColor);
		mBulletView.setPassiveColor(bulletPassiveColor);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The listener is attached only while the fragment is resumed; onPause removes it.
		mPagerView.addOnPageChangeListener(mPageChangeListener);

		updateUI();
	}

	@Override
	public void onPause()
	{
		mPagerView.removeOnPageChangeListener(mPageChangeListener);

		super.onPause();
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public boolean isPrevValid()
	{
		return true;
	}

	@Override
	public boolean isNextValid()
	{
		// The same last-page test as the listener uses: current item 2 gives 3, which is not 4, so
		// next is ignored.
		int position = mPagerView.getCurrentItem() + 1;
		int pageCount = myAdapter.getCount();

		return position == pageCount;
	}

	@Override
	public void next()
	{
		// Nothing happens without a delegate or before the last page is reached.
		if (mDelegate != null)
		{
			if (isNextValid())
			{
				mDelegate.closeAction();
			}
		}
	}

	@Override
	public void prev()
	{
		// nothing to do
	}

	private boolean handleBrowserAction(Uri url)
	{
		boolean success = false;

		String param;

		if ((param = url.getQueryParameter("link")) != null)
		{
			if (!param.startsWith("http://") && !param.startsWith("https://"))
			{
				param = "http://" + param;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));

			startActivity(intent);

			success = true;
		}

		return success;
	}

	/**
	 * Shows a non-cancelable dialog built from the title and text query parameters, and returns
	 * true in every case.
	 */
	private boolean handleAlertAction(Uri url)
	{
		boolean success = false;

		String title = url.getQueryParameter("title");
		String message = url.getQueryParameter("text");

		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok", null)
				.show();

		success = true;

		return success;
	}

	/**
	 * Handles only URLs with the app's custom scheme whose host is alert or browser; any other URL
	 * returns false.
	 */
	private boolean handleLinkAction(Uri url)
	{
		Log.i(TAG, "doLinkAction: " + url);

		boolean success = false;

		if ("tinnitracks".equals(url.getScheme()))
		{
			String action = url.getHost();

			if ("alert".equals(action))
			{
				success = handleAlertAction(url);
			}
			else if ("browser".equals(action))
			{
				success = handleBrowserAction(url);
			}
		}

		return success;
	}

	protected void updateActionbar()
	{
	}

	@Override
	public void updateUI()
	{
		updateActionbar();
	}

	/**
	 * Reads an asset below html/walktrough/, optionally from a language subfolder, as UTF-8 text.
	 * It returns null on an IOException such as a missing file, and createWebView relies on that
	 * null to fall back.
	 */
	private String getContentFromAsset(String fileName, String language)
	{
		String contents = null;
		AssetManager assetManager = getActivity().getAssets();

		try
		{
			InputStream stream = null;

			if (language != null)
			{
				stream = assetManager.open("html/walktrough/" + language + "/" + fileName);
			}
			else
			{
				stream = assetManager.open("html/walktrough/" + fileName);
			}

			if (stream != null)
			{
				try
				{
					contents = CharStreams.toString(new InputStreamReader(stream, "UTF-8"));
				}
				finally
				{
					// The stream is closed even when reading it fails.
					stream.close();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return contents;
	}

	private WebView createWebView(int position)
	{
		// Device language, with "de" passed as the default.
		final String language = DeviceUtils.getDeviceLanguage("de");
		// Asset files are numbered from 1 while pager positions start at 0, so position 0 loads
		// walkthrough_page1.html.
		int requestedPosition = position + 1;
		String master = getContentFromAsset("walk_html_wrapper.html", null);
		String page = getContentFromAsset("walkthrough_page" + requestedPosition + ".html", language);

		// A missing localized page falls back to the "de" folder.
		if (page == null)
		{
			page = getContentFromAsset("walkthrough_page" + requestedPosition + ".html", "de");
		}

		WebView view = new WebView(getActivity());

		view.clearCache(true);
		view.clearHistory();
		// JavaScript is enabled so the page scripts can run.
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView context, String urlToLoad)
			{
				Uri uri = Uri.parse(urlToLoad);

				// A handled custom link consumes the navigation; any other URL gets the default
				// WebViewClient behavior.
				return handleLinkAction(uri) || super.shouldOverrideUrlLoading(context, urlToLoad);
			}
		});

		if (master != null)
		{
			master = master.replace("%CONTENT%", page);

			// The base URL is the walkthrough asset folder, so relative resources in the pages
			// resolve there.
			view.loadDataWithBaseURL("file:///android_asset/html/walktrough/", master, "text/html", "utf-8", null);
		}

		return view;
	}

	private class MyPagerAdapter extends PagerAdapter
	{
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = createWebView(position);

			// The view itself serves as the page key: isViewFromObject matches it by identity and
			// destroyItem removes it.
			container.addView(view, 0);

			return view;
		}

		@Override
		public int getCount()
		{
			return PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	}
}
