/*
 * Shows one image full screen. The medium-size version appears at once in a thumbnail view while
 * the large version loads, then the large bitmap replaces it in a zoomable PhotoView. The image
 * record arrives through the arguments bundle or setUrl, and updatePhoto needs the views injected
 * first.
 */
package com.galdavio.ing.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.VolleyError;
import com.talderex.volley.OkImageLoader;
import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.utils.ImageUtils;

import uk.co.senab.photoview.PhotoView;

public class PhotoFragment extends BaseFragment {

	@InjectView(R.id.photo)
	PhotoView photoView;
	
	@InjectView(R.id.thumb)
	OkNetworkImageView thumbView;
	
	Images mImage;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// A bundle without this parcelable leaves mImage null, and updatePhoto then draws nothing.
		mImage = args.getParcelable("intent_key_images");
	}

	public static PhotoFragment getInstance() {
		return new PhotoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_photo, null);
		Views.inject(this, v);
		updatePhoto();
		return v;
	}
	
	public void setUrl(Images imageInfo) {
		mImage = imageInfo;
		updatePhoto();
	}
	
	private void updatePhoto() {
		if (mImage != null) {
			thumbView.setImageUrl(mImage.medium, ImageUtils.getLoader());
			ImageUtils.getLoader().get(mImage.large, new OkImageLoader.ImageListener() {
				
				@Override
				public void onResponse(OkImageLoader.ImageContainer response, boolean isImmediate) {
					// The callback can arrive after the fragment has left its activity, and
					// getResources below needs an attached fragment.
					if (getActivity() == null) return;
					// keep the thumbnail visible until the large image is loaded
					if (isImmediate && response.getBitmap() == null) {
						thumbView.setVisibility(View.VISIBLE);
					} else {
						// Reached with a bitmap either at once from the loader's cache or later
						// from the network, so the thumbnail is hidden only once the large image
						// is set.
						photoView.setImageDrawable(new BitmapDrawable(getResources(), response.getBitmap()));
						thumbView.setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					
				}
			});
		}
	}

}
