/*
 * Fragment base that requires each subclass to implement notifyDataSetChanged.
 */
package com.galraro.android.nada.activity;

import android.app.Fragment;

public abstract class VolatileFragment extends Fragment {
    protected abstract void notifyDataSetChanged();
}
