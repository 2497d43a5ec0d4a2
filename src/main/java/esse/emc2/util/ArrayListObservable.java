/*
 * Holds a growable list plus paging state for content that is loaded page by page.
 */
package esse.emc2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;

/**
 * Wraps a list with paging state: page starts at 1 and isLoadMore at true. Changes reach the
 * observers when notifyObservers is called.
 */
public class ArrayListObservable<Type> extends Observable {
	private ArrayList<Type> data;
	private int page = 1;
	private boolean isLoadMore = true;

	public ArrayListObservable() {
		data = new ArrayList<Type>();
	}

	public ArrayListObservable(Collection<Type> arr) {
		data = new ArrayList<Type>(arr);
	}

	/**
	 * Returns the backing list itself, so edits made through it change this object.
	 */
	public ArrayList<Type> getAll() {
		return data;
	}

	public void remove(int i) {
		data.remove(i);
	}

	public int getPage() {
		return page;
	}

	public boolean isLoadMore() {
		return isLoadMore;
	}

	public void setPage(int page) {
		if (this.page != page) {
			this.page = page;
		}
	}
	public void nextPage() {
		page++;
	}

	public void setIsLoadMore(boolean isLoadMore) {
		if (this.isLoadMore != isLoadMore) {
			this.isLoadMore = isLoadMore;
		}
	}

	public int size() {
		return data.size();
	}

	public Type get(int i) {
		return data.get(i);
	}

	/**
	 * Resets paging as well, so the next load starts again at page 1.
	 */
	public void clear() {
		this.page = 1;
		this.isLoadMore = true;
		data.clear();
	}

	public void addAll(Collection<Type> arr) {
		data.addAll(arr);
	}

	public void add(Type item) {
		data.add(item);
	}

	public void add(Type item, int idx) {
		data.add(idx, item);
	}

	@Override
	public void notifyObservers(Object arg) {
		// Marking the object changed first makes every call reach the observers; Observable skips
		// notification otherwise, and none of the mutators here mark it. The no-argument
		// notifyObservers also lands here, through notifyObservers(null).
		setChanged();
		super.notifyObservers(arg);
	}

}
