/*
 * Headless fragment that relays its host's resume, pause and destroy-view events to the Life
 * object it was created with. The callback is stored in the argument Bundle under the key loader
 * and read back when the activity is created.
 */
package com.belnoro.chat.imageloadtask;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lc.commonlib.AppUtil;

/**
 * 绑定Activity生命周期
 */
public class RequestFragment extends Fragment {

    private Life lifecycle;

    public static RequestFragment newInstance(Life lifecycle) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("loader", lifecycle);
        RequestFragment fragment = new RequestFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the callback only while none is held; each event handler below does nothing while
        // it is still null.
        if (AppUtil.checkNull(lifecycle)) {
            lifecycle = getArguments().getParcelable("loader");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!AppUtil.checkNull(lifecycle)) {
            lifecycle.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!AppUtil.checkNull(lifecycle)) {
            lifecycle.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!AppUtil.checkNull(lifecycle)) {
            lifecycle.destroyView();
        }
    }
}
