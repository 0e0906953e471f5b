/*
 * Holds one album row as a read-only value that travels between activities as a Serializable
 * intent extra. Changes go through AlbumDatabase, followed by a fresh read.
 */
package cn.bridera.private_album.domian;

import java.io.Serializable;

/**
 * 相册实体
 */
public class Album implements Serializable {

	private int id;
	private String name;
	private int password;
	private String cover;
	private String music;
	/**
	 * Stored as the animation array row minus one, so -1 selects the first row.
	 */
	private int animation;
	private int isloop;

	public Album(int id, String name, int password, String cover, String music, int animation, int isloop) {
		this.id = id;
		this.name = name;
		this.password = password;
		this.cover = cover;
		this.music = music;
		this.animation = animation;
		this.isloop = isloop;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPassword() {
		return password;
	}

	public String getCover() {
		return cover;
	}

	public String getMusic() {
		return music;
	}

	public int getAnimation() {
		return animation;
	}

	public int getIsloop() {
		return isloop;
	}
}
