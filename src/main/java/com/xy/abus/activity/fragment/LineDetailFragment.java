package com.xy.abus.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xy.abus.R;

public class LineDetailFragment extends Fragment {

    private View rootView;

    /**
     * The title is stored in the arguments under "title", so it is kept when the fragment is
     * recreated.
     */
    public static LineDetailFragment getInstance(String title){
        LineDetailFragment fragment=new LineDetailFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("title",title);
        fragment.setArguments(bundle);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused. On reuse it is detached from its previous parent,
        // if it still has one, before it is returned.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_line_detail,null);
        } else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
