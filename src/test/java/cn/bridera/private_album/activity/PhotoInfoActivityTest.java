/*
 * Checks the photo details screen opened from the browse screen's info button. The test seeds one
 * photo's time, two dimensions and byte size, then reads each displayed field. It then types
 * remarks and checks that pressing complete stores them in the database and closes the screen.
 */
package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.PhotoBrowseActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoInfoActivityTest {

	/**
	 * Casts the view to TextView, so the id must name a TextView in the activity's layout.
	 */
	String text(PhotoInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void infoShowsDetailsAndSavesRemarks() throws Exception {
		ArrayList<Photo> list = addPhotos(2, 1);
		db.updatePhotoTHWS(list.get(0).getId(), 1400000000000L, 30, 41, 204800);
		PhotoBrowseActivity browse = open(list, 0);
		v(R.id.popup_button_info).performClick();
		// The info screen is built from the exact intent the browse screen started, so it receives
		// whatever extras browse passed.
		PhotoInfoActivity a = Robolectric.buildActivity(PhotoInfoActivity.class, shadowOf(browse).getNextStartedActivity()).setup().get();
		assertEquals("家庭", text(a, R.id.photo_info_album));
		assertEquals(Utils.yMdHms.format(new Date(1400000000000L)), text(a, R.id.photo_info_createtime));
		// The values are seeded as 30 then 41, and the screen shows the second one first.
		assertEquals("41x30", text(a, R.id.photo_info_resolution));
		// 204800 bytes / 1024 = 200, shown with a Kb suffix.
		assertEquals("200Kb", text(a, R.id.photo_info_size));
		((EditText) a.findViewById(R.id.photo_info_remarks_edittext)).setText("海边");
		a.findViewById(R.id.button_complete).performClick();
		assertEquals("海边", db.findPhotoById(list.get(0).getId()).getRemarks());
		assertTrue(a.isFinishing());
	}
}
