/*
 * Shows one full-screen guide image, with the start button hidden.
 */
package com.galdavio.ing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdavio.ing.R;

public class GuideFragment extends Fragment {
    int mImg;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // The image resource id is stored here and used in onCreateView, so the arguments must be
        // set before the view is created.
        mImg = bundle.getInt("intent_key_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_guide, null);

        assert v != null;
        ImageView img = (ImageView) v.findViewById(R.id.bg);

        img.setImageResource(mImg);
        // The start button in the shared layout is hidden for this page.
        v.findViewById(R.id.startup_btn).setVisibility(View.GONE);
        return v;
    }
}
