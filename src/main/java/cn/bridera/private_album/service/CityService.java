/*
 * Fills in location text for photos. Each start runs updateCity on a new thread: the thread takes
 * the photos returned by findPhotoCityIsNull, skips those without coordinates, and
 * reverse-geocodes the rest one at a time, writing the first Address back through updatePhotoCity.
 * The service then stops itself for that start id.
 */
package cn.bridera.private_album.service;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;

import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * 按照片的经纬度补全省、市、区和地址（导入后启动，完成后自行停止）
 */
public class CityService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Geocoder lookups block, so the loop runs off the main thread; each start command spawns
		// its own thread.
		new Thread() {
			@Override
			public void run() {
				updateCity();
				// stopSelf(startId) stops the service only if no later start has arrived, so an
				// overlapping second run is not cut short.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 逐张反查地址，没有经纬度的照片保持原样
	 */
	void updateCity() {
		PhotoDatabase photoDatabase = new PhotoDatabase(this);
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		for (Photo photo : photoDatabase.findPhotoCityIsNull()) {
			// Latitude and longitude both 0 count as "no location", so such rows are left as they
			// are.
			if (photo.getLatitude() == 0 && photo.getLongitude() == 0)
				continue;
			// The try sits inside the loop, so one failed lookup is logged and the remaining
			// photos are still processed.
			try {
				List<Address> addresses = geocoder.getFromLocation(photo.getLatitude(), photo.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					photoDatabase.updatePhotoCity(photo.getId(), address.getAdminArea(), address.getLocality(),
							address.getSubLocality(), address.getAddressLine(0));
				}
			} catch (Exception e) {
				Utils.e("出错啦  " + e.toString());
			}
		}
	}
}
