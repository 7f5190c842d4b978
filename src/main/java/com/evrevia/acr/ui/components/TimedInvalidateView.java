/*
 * Redraws the view from a background thread for as long as tokens remain. onUserInteraction adds a
 * two-second token and acquireToken one that lasts until releaseToken. Each call then runs
 * ensureLoop, which starts a loop thread if none is alive. While not paused and tokens remain, the
 * thread posts invalidateTask to the UI queue, and invalidatePosted keeps at most one such post
 * waiting. The token list is shared between the callers and the loop thread under its own lock.
 * Below Android N no tokens are kept, so the loop never starts.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * View that keeps requesting redraws on the UI thread while at least one token is held. A token
 * either expires at a set time or lasts until it is released.
 */
public class TimedInvalidateView extends View
{
	private static class Token
	{
		public final int id;
		/**
		 * Absolute wall-clock time in ms, or -1 for a token that never expires.
		 */
		public final long expiresAt;

		Token(int id, long expiresAt)
		{
			this.id = id;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Only ever increases, so ids are not reused while the view lives.
	 */
	private int nextTokenId = 0;
	private Thread loopThread;
	/**
	 * Allows at most one invalidateTask in the UI queue at a time. It is cleared only after
	 * invalidate() has run.
	 */
	private volatile boolean invalidatePosted = false;
	/**
	 * The loop thread reads this on every pass; pausing ends the loop but keeps the tokens, so
	 * resume can start it again.
	 */
	private volatile boolean paused = false;
	/**
	 * Holds Token objects and is guarded by its own monitor, because callers and the loop thread
	 * both change it.
	 */
	private final ArrayList tokens = new ArrayList();
	private final Runnable invalidateTask = new Runnable()
	{
		@Override
		public void run()
		{
			invalidate();
			// Cleared only after the redraw ran, so the loop cannot queue a second task in the
			// meantime.
			invalidatePosted = false;
		}
	};

	public TimedInvalidateView(Context context)
	{
		super(context);
	}

	private int addToken(long durationMillis)
	{
		// Below Android N no token is created and -1 is returned. Ids start at 0, so releasing -1
		// matches nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return -1;
		synchronized (tokens)
		{
			long exp = -1;
			// Passing -1 gives a token with no expiry. Passing 2000 at now=10,000 gives
			// expiresAt=12,000.
			if (durationMillis != -1)
				exp = System.currentTimeMillis() + durationMillis;
			Token token = new Token(nextTokenId++, exp);
			tokens.add(token);
			return token.id;
		}
	}

	private void removeToken(int id)
	{
		synchronized (tokens)
		{
			int index = 0;

			// There is a break right after the remove. Advancing this for-each iterator after a
			// removal may throw ConcurrentModificationException.
			for (Object obj : tokens)
			{
				Token token = (Token) obj;
				if (token.id == id)
				{
					tokens.remove(index);
					break;
				}

				index++;
			}
		}
	}

	/**
	 * Also prunes tokens as a side effect. A token counts as expired only once its time is
	 * strictly in the past.
	 */
	private synchronized boolean hasActiveTokens()
	{
		long now = System.currentTimeMillis();
		boolean has;
		synchronized (tokens)
		{
			// drops expired tokens and reports whether any token is left
			int i = 0;
			has = false;
			// After a removal the index is not advanced, because the following items shift down
			// into slot i.
			while (i < tokens.size())
			{
				long exp = ((Token) tokens.get(i)).expiresAt;
				// A token that expires at 12,000 is kept at now=12,000 and removed at now=12,001.
				if (exp != -1 && exp < now)
				{
					tokens.remove(i);
					continue;
				}
				i++;
				has = true;
			}
		}
		return has;
	}

	private void ensureLoop()
	{
		// Without active tokens no thread starts; this also drops expired tokens.
		if (!hasActiveTokens()) return;
		// Only one loop thread runs at a time. A new one starts only after the previous thread
		// ended because of a pause or because no tokens were left.
		if (loopThread == null || !loopThread.isAlive())
		{
			loopThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Stops on pause or once every token has expired or been released. resume() or
					// a new token restarts it.
					while (!paused && hasActiveTokens())
					{
						if (!invalidatePosted)
						{
							invalidatePosted = true;
							// View.post runs the task on the UI thread, where invalidate belongs.
							post(invalidateTask);
						}
					}
				}
			});
			loopThread.start();
		}
	}

	public void detachFromParent()
	{
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void resume()
	{
		paused = false;
		ensureLoop();
	}

	public void pause()
	{
		paused = true;
	}

	/**
	 * The id is discarded, so only expiry ends this token; each interaction extends redrawing by
	 * another two seconds.
	 */
	public void onUserInteraction()
	{
		addToken(2000);
		ensureLoop();
	}

	/**
	 * Keeps redraw-loop active until {@link #releaseToken(int)} call
	 */
	public int acquireToken()
	{
		int id = addToken(-1);
		ensureLoop();
		return id;
	}

	/**
	 * The loop is not stopped here; it ends at its next check once no token is left.
	 */
	public void releaseToken(int id)
	{
		removeToken(id);
	}
}
