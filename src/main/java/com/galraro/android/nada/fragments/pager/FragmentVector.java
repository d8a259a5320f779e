/*
 * A Vector of fragment and string pairs that also stores a current index, read and written under
 * the vector's own lock; the index is not checked against the size.
 */
package com.galraro.android.nada.fragments.pager;

import android.app.Fragment;
import android.util.Pair;

import java.util.Vector;

public class FragmentVector extends Vector<Pair<Fragment, String>> 
{
	private static final long serialVersionUID = 6053373489563250851L;
	private int currentIndex = 0;
	
	public synchronized int getCurrentIndex() 
	{
		return currentIndex;
	}
	
	public synchronized void setCurrentIndex(int newIndex) 
	{
		currentIndex = newIndex;
	}
}
