/*
 * Checks that CityService fills the location fields of stored photos from Geocoder. FixedGeocoder
 * is installed as a Robolectric shadow, so the Geocoder the service creates always answers with
 * one fixed address whose line echoes the coordinates it was given. The test inserts two rows,
 * starts the service, waits for it to stop itself and reads the rows back.
 */
package cn.bridera.private_album.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityServiceTest.FixedGeocoder.class)
public class CityServiceTest {
	/** 服务自己 new 的 Geocoder：任何坐标都有结果，地址行为收到的坐标 */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Ignores max and always returns exactly one address, so every coordinate resolves.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.getDefault());
			address.setAdminArea("上海市");
			address.setLocality("上海");
			address.setSubLocality("黄浦区");
			// Joining the doubles gives "31.2,121.5" for the first photo, which lets the assertion
			// confirm which coordinates reached the geocoder.
			address.setAddressLine(0, latitude + "," + longitude);
			return Collections.singletonList(address);
		}
	}

	/** 有经纬度的照片填上反查结果，没有经纬度的保持原样 */
	@Test
	public void fillsCityFromGeocoder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PhotoDatabase db = new PhotoDatabase(context);
		// a.jpg carries latitude 31.2 and longitude 121.5; b.jpg is inserted without coordinates.
		db.insertPhoto("/p/a.jpg", "/o/a.jpg", 1, 1L, 1L, 1L, 10, 10, 1L, 0, 31.2, 121.5, null, 1);
		db.insertPhoto("/p/b.jpg", "/o/b.jpg", 1, 2L, 2L, 2L, 10, 10, 1L, 0, null, 2);

		ServiceController<CityService> controller = Robolectric.buildService(CityService.class).create().startCommand(0, 1);
		// The service works in the background. Polling up to 100 times at 50 ms gives it about 5 s
		// to call stopSelf, and the assertions run either way.
		for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++)
			Thread.sleep(50);

		Photo a = db.findPhotoByPath("/p/a.jpg");
		assertEquals("上海市|上海|黄浦区|31.2,121.5", a.getProvince() + "|" + a.getCity() + "|" + a.getDistrict() + "|" + a.getAddress());
		// The row without coordinates keeps a null city.
		assertNull(db.findPhotoByPath("/p/b.jpg").getCity());
	}
}
