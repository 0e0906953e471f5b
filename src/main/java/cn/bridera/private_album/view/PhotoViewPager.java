/*
 * A ViewPager subclass used for photo browsing, with only the two standard constructors.
 */
package cn.bridera.private_album.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 照片浏览的 ViewPager
 */
public class PhotoViewPager extends ViewPager {

	public PhotoViewPager(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one used when the view is inflated from XML.
	 */
	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
