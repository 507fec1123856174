package compat;

import android.os.Build;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

import androidx.core.view.AccessibilityDelegateCompat;

import codec.DefaultCodec;
import kotlin.collections.builders.MapBuilder;
import viewsupport.AccessibilityHelper;

/**
 * Base with two unrelated roles: a cursor over a MapBuilder, and a typed view-tag setter. The
 * same four fields mean different things in each role, so list is cast per method.
 */
public abstract class TagIterator {
	public int cursor;
	public int lastRet;
	public int expectedModCount;
	public Object list;

	public TagIterator() {
		// Installs the shared codec on first use
		if (DefaultCodec.instance == null) {
			DefaultCodec.instance = new DefaultCodec(13);
		}
	}

	// Reads a short relative to the start offset, or 0 when out of range
	public int readShortAt(int offset) {
		// Here lastRet is the buffer start and expectedModCount the readable length. For example,
		// start 8 and offset 2 read the short at 10.
		if (offset < expectedModCount) {
			return ((ByteBuffer) list).getShort(lastRet + offset);
		}
		return 0;
	}

	public void checkForComodification() {
		// Throws when the store changed other than through this iterator since the last snapshot.
		if (((MapBuilder) list).modCount != expectedModCount) throw new ConcurrentModificationException();
	}
	public boolean hasNext() {
		return cursor < ((MapBuilder) list).length;
	}
	public void skipInvalid() {
		// Moves cursor past slots whose presence value is negative. It never passes length.
		for (int i = cursor; i < ((MapBuilder) list).length && ((MapBuilder) list).presenceArray[i] < 0; i++) ++cursor;
	}

	// Stores a value on the view, through the framework on new SDKs or as a tag otherwise
	public void setValue(View view, Object value) {
		if (Build.VERSION.SDK_INT >= lastRet) {
			frameworkSet(view, value);
			return;
		}
		Object current;
		if (Build.VERSION.SDK_INT >= lastRet) {
			current = frameworkGet(view);
		} else {
			current = view.getTag(cursor);
			// A tag of another type counts as no value.
			if (!((Class) list).isInstance(current)) {
				current = null;
			}
		}
		if (shouldUpdate(current, value)) {
			View.AccessibilityDelegate delegate = AccessibilityHelper.getDelegate(view);
			AccessibilityDelegateCompat wrapper;
			if (delegate == null) {
				wrapper = null;
			} else if (delegate instanceof AccessibilityDelegateCompat.AccessibilityDelegateAdapter) {
				wrapper = ((AccessibilityDelegateCompat.AccessibilityDelegateAdapter) delegate).wrapper;
			} else {
				wrapper = new AccessibilityDelegateCompat(delegate);
			}
			// A view with no delegate gets a fresh wrapper, so a delegate is always installed
			// before the tag is set.
			AccessibilityHelper.setDelegate(view, wrapper == null ? new AccessibilityDelegateCompat() : wrapper);
			view.setTag(cursor, value);
			AccessibilityHelper.notifyStateChanged(view, expectedModCount);
		}
	}

	public void remove() {
		final MapBuilder map = ((MapBuilder) list);
		checkForComodification();
		// lastRet is -1 until next() runs and again after each removal, so a second remove() in a
		// row throws.
		if (lastRet == -1) throw new IllegalStateException("Call next() before removing element from the iterator.");
		map.checkIsMutable();
		map.removeEntryAt(lastRet);
		lastRet = -1;
		// Refreshes the snapshot so this iterator's own removal does not trip
		// checkForComodification.
		expectedModCount = map.modCount;
	}

	public abstract Object frameworkGet(View view);

	public abstract void frameworkSet(View view, Object value);

	public abstract boolean shouldUpdate(Object current, Object value);

	public TagIterator(int i) {}
}
