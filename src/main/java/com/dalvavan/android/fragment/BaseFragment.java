/*
 * Base for the fragments BaseActivity shows by class name. The host reads shouldHideToolbar before
 * committing the fragment, and fragments report back through OnFragmentInteractionListener while
 * attached.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected Bundle bundle;
    protected OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        /** @param what 1: value is the new action bar title */
        void onFragmentInteraction(int what, String value);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After attach, bundle is never null; it is an empty Bundle when no arguments were set.
        bundle = getArguments() == null ? new Bundle() : getArguments();
        // The listener is only set when the host implements it, so subclasses must expect
        // mListener to be null. It is cleared again in onDetach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    public abstract boolean shouldHideToolbar();
}
