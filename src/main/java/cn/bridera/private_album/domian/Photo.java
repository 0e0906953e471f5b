/*
 * Holds one row of the photo table as a plain value object. The constructor takes every column in
 * field order, and the getters expose them read-only. Only thumbnail can be changed after
 * construction, through setThumbnail. CityService reads id, latitude and longitude from it to
 * decide which rows to geocode and which row to update.
 */
package cn.bridera.private_album.domian;

import java.io.Serializable;

/**
 * 照片（视频）实体，字段顺序同 photo 表
 */
public class Photo implements Serializable {

	/**
	 * Row key: CityService passes it to PhotoDatabase.updatePhotoCity to pick the row it updates.
	 */
	private int id;
	private String path;
	private String oldPath;
	private int album;
	private long addTime;
	private long createtime;
	private long modifytime;
	private int height;
	private int width;
	private long size;
	private int favorite;
	private String remarks;
	private int type;
	/**
	 * Province, city, district and address come from CityService: the Geocoder admin area,
	 * locality, sub-locality and first address line, in that order.
	 */
	private String province;
	private String city;
	private String district;
	private String address;
	/**
	 * CityService treats latitude and longitude both equal to 0 as "no location" and never
	 * geocodes that photo.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The only field with a setter, so it is the one value that can change after the object is
	 * built.
	 */
	private String thumbnail;
	private int number;

	/**
	 * All 21 arguments are positional and several neighbours share a type (createtime and
	 * modifytime are long, height and width are int), so swapping two of them still compiles and
	 * silently stores the wrong column.
	 */
	public Photo(int id, String path, String oldPath, int album, long addTime, long createtime, long modifytime, int height, int width, long size, int favorite, String remarks, int type, String province, String city, String district, String address, double latitude, double longitude, String thumbnail, int number) {
		this.id = id;
		this.path = path;
		this.oldPath = oldPath;
		this.album = album;
		this.addTime = addTime;
		this.createtime = createtime;
		this.modifytime = modifytime;
		this.height = height;
		this.width = width;
		this.size = size;
		this.favorite = favorite;
		this.remarks = remarks;
		this.type = type;
		this.province = province;
		this.city = city;
		this.district = district;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.thumbnail = thumbnail;
		this.number = number;
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getOldPath() {
		return oldPath;
	}

	public int getAlbum() {
		return album;
	}

	public long getAddTime() {
		return addTime;
	}

	public long getCreatetime() {
		return createtime;
	}

	public long getModifytime() {
		return modifytime;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public long getSize() {
		return size;
	}

	public int getFavorite() {
		return favorite;
	}

	public String getRemarks() {
		return remarks;
	}

	public int getType() {
		return type;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * Replaces the thumbnail in this object only; nothing here writes it back to the table.
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getNumber() {
		return number;
	}
}
