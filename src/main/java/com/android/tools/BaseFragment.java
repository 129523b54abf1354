/*
 * Base fragment that reports page start and end to PageTracker after resume and pause. On destroy
 * it cancels requests tagged with the runtime class name, before the superclass tears down.
 */
package com.android.tools;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        RequestHelper.cancelRequests(this.getClass().getName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        PageTracker.onPageStart(this.getClass().getName());
    }
}
